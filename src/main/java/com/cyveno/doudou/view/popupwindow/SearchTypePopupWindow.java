/*
 * A popup with two choices, text_goods and text_user, that sends "1" or "2" respectively to the
 * listener set through setClickListener. It is built in the constructor at a fixed size, and a
 * touch outside closes it because of the background drawable set with setOutsideTouchable. The
 * handlers call the listener without a null check, so one must be set before the popup can be
 * tapped.
 */
package com.cyveno.doudou.view.popupwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.utils.DPUtil;

/**
 * 搜索类型 选择弹框
 * 在搜索的地方
 */
public class SearchTypePopupWindow extends PopupWindow{

	private Context context = null;
	/**
	 * Holds the code of the last tap, despite its name also set to "2" for the user choice.
	 */
	private String goods_type = ""; //按钮点击状态
	private OnClickListener clickListener = null;
	
	public SearchTypePopupWindow(Context context) {
		this.context = context;
		init();
	}
	
	@SuppressLint("InflateParams") 
	private void init(){
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		final View pl = LayoutInflater.from(context).inflate(R.layout.search_type, null);
		
		final TextView goods = (TextView)pl.findViewById(R.id.text_goods);
		goods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置按钮点击逻辑*/
				goods_type = "1";
				// The popup stays open after the callback; the caller decides whether to dismiss
				// it.
				clickListener.onPopClick(goods_type);
			}
		});
		
		final TextView user = (TextView)pl.findViewById(R.id.text_user);
		user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置按钮点击逻辑*/
				goods_type = "2";
				clickListener.onPopClick(goods_type);
			}
		});
		
		
		/* PopupWindow设置布局 */
		this.setContentView(pl);
		/* 设置窗体大小 */
		this.setWidth(DPUtil.Dp2Px(context, 85));  
		this.setHeight(DPUtil.Dp2Px(context, 85));
	}
	
	public interface OnClickListener{
		public void onPopClick(String goods_type);
	}
	
	public void setClickListener(SearchTypePopupWindow.OnClickListener listener){
		this.clickListener = listener;
	}
	
}
