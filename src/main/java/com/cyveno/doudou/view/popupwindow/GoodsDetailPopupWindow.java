/*
 * A popup menu with two entries that reports the tapped entry to a listener as a code string: "1"
 * for the jubao entry and "2" for the share entry. The constructor inflates the layout, wires both
 * entries and fixes the size. setClickListener must be called before any tap, because the handlers
 * call the listener without a null check.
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
 * 商品详情 重新定义右上角功能
 */
public class GoodsDetailPopupWindow extends PopupWindow{

	private Context context = null;
	/**
	 * Holds the code of the last tap; it is overwritten before each listener call.
	 */
	private String op_type = ""; //按钮点击状态
	private OnClickListener clickListener = null;
	
	public GoodsDetailPopupWindow(Context context) {
		this.context = context;
		init();
	}
	
	@SuppressLint("InflateParams") 
	private void init(){
		this.setOutsideTouchable(true);
		// A background drawable is set alongside setOutsideTouchable so that a touch outside the
		// popup closes it.
		this.setBackgroundDrawable(new BitmapDrawable());
		final View pl = LayoutInflater.from(context).inflate(R.layout.goodsdetail_type, null);
		
		final TextView jubao = (TextView)pl.findViewById(R.id.jubao);
		jubao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置按钮点击逻辑*/
				op_type = "1";
				// The popup stays open after a tap; closing it is left to the listener.
				clickListener.onPopClick(op_type);
			}
		});

		final TextView share = (TextView)pl.findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置按钮点击逻辑*/
				op_type = "2";
				clickListener.onPopClick(op_type);
			}
		});

		/* PopupWindow设置布局 */
		this.setContentView(pl);
		/* 设置窗体大小 */
		this.setWidth(DPUtil.Dp2Px(context, 100));  
		this.setHeight(DPUtil.Dp2Px(context, 95));
	}
	
	public interface OnClickListener{
		public void onPopClick(String op_type);
	}
	
	public void setClickListener(GoodsDetailPopupWindow.OnClickListener listener){
		this.clickListener = listener;
	}
}
