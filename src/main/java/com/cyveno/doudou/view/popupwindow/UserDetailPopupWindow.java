/*
 * A three-entry popup for a user profile whose block entry depends on the isblack flag passed in.
 * When the flag is "1" the entry reads "取消拉黑" and sends code "2"; otherwise it reads "拉黑" and
 * sends "1". The report entry sends "4" and the share entry "3". Codes go to the listener set by
 * setClickListener, which must be set before any tap because the handlers call it without a null
 * check.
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
 * 个人详情   拉黑，举报，分享
 */

public class UserDetailPopupWindow extends PopupWindow{

	private Context context = null;
	private String op_type = ""; //按钮点击状态
	private String isblack = ""; //用户是否拉黑
	private OnClickListener clickListener = null;
	
	public UserDetailPopupWindow(Context context, String isblack) {
		this.context = context;
		// Assigned before init because init reads it, and it must be non-null since equals is
		// called on it.
		this.isblack = isblack;
		init();
	}
	
	@SuppressLint("InflateParams") 
	private void init(){
		this.setOutsideTouchable(true);
		// The background drawable is what lets the outside touch set just above close the popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		final View pl = LayoutInflater.from(context).inflate(R.layout.user_type, null);
		
		final TextView toblack = (TextView)pl.findViewById(R.id.toblack);
		// The same field decides both the label here and the code sent on tap; it is not changed
		// after construction, so the two stay matched.
		if(isblack.equals("1")){//"1"是 黑名单
			toblack.setText("取消拉黑");
		}else{
			toblack.setText("拉黑");
		}
		toblack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置按钮点击逻辑*/
				if(isblack.equals("1")){
					op_type = "2"; //2 是取消拉黑
				}else{
					op_type = "1";
				}
				// The popup stays open after the callback, and the label is not flipped here; a
				// new popup is needed to reflect a changed block state.
				clickListener.onPopClick(op_type);
			}
		});

		final TextView jubao = (TextView)pl.findViewById(R.id.jubao);
		jubao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置按钮点击逻辑*/
				op_type = "4";
				clickListener.onPopClick(op_type);
			}
		});
		
		final TextView share = (TextView)pl.findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 设置按钮点击逻辑*/
				op_type = "3";
				clickListener.onPopClick(op_type);
			}
		});
		
		/* PopupWindow设置布局 */
		this.setContentView(pl);
		/* 设置窗体大小 */
		this.setWidth(DPUtil.Dp2Px(context, 100));  
		this.setHeight(DPUtil.Dp2Px(context, 135));
	}
	
	public interface OnClickListener{
		public void onPopClick(String op_type);
	}
	
	public void setClickListener(OnClickListener listener){
		this.clickListener = listener;
	}
	
}
