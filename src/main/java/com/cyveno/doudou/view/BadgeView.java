/*
 * A small red pill-shaped TextView that overlays a count on another view. The constructor fixes
 * its look and gives it FrameLayout params pinned to the top right. setTargetView then wraps the
 * target in a FrameLayout together with the badge, so those params take effect. Setting text makes
 * the badge visible again.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyveno.utils.DPUtil;

/**
 * 角标：目标View右上角的红色圆角数字
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.CENTER);
		setPadding(DPUtil.Dp2Px(context, 5), 0, DPUtil.Dp2Px(context, 5), 0);
		setMinWidth(DPUtil.Dp2Px(context, 16));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(DPUtil.Dp2Px(context, 8));
		setBackground(bg);
		// These params only work once the badge sits inside the FrameLayout built by
		// setTargetView.
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DPUtil.Dp2Px(context, 16),
				Gravity.TOP | Gravity.RIGHT));
	}

	/**
	 * 设了数字就显示角标（调用方只在数量为0时把它设为GONE）
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		setVisibility(VISIBLE);
	}

	/**
	 * 把目标View放进一个FrameLayout(占它原来的位置)，角标叠在右上角
	 */
	public void setTargetView(View target) {
		// The target must already have a ViewGroup parent. Its index and layout params are reused,
		// so siblings keep their order and sizes.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		// The target is removed first because a view can belong to only one parent.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, target.getLayoutParams());
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this);
	}
}
