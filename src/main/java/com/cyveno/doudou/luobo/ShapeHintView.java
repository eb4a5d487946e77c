/*
 * Dot indicator for a carousel. Subclasses supply the focused and normal drawables. initView
 * creates one ImageView per image in a horizontal row, and setCurrent swaps drawables so that only
 * the current image's dot shows focus.
 */
package com.cyveno.doudou.luobo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.utils.DPUtil;

import java.util.List;

/**
 * 图形提示：每张图一个点，当前的一个用选中图形
 */
public abstract class ShapeHintView extends LinearLayout implements HintView {
	private ImageView[] dots;
	private Drawable dot_focus;
	private Drawable dot_normal;

	public ShapeHintView(Context context) {
		super(context);
	}

	public abstract Drawable makeFocusDrawable();

	public abstract Drawable makeNormalDrawable();

	@Override
	public void initView(boolean flag, List<ImageInfo> list, ViewPager mViewPager) {
		removeAllViews();
		setOrientation(HORIZONTAL);
		// flag为true时靠右，否则居中
		setGravity(flag ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
		dot_focus = makeFocusDrawable();
		dot_normal = makeNormalDrawable();
		// list must be non-null. An empty list gives zero dots, and setCurrent then returns early.
		dots = new ImageView[list.size()];
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new ImageView(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(DPUtil.Dp2Px(getContext(), 4), 0, DPUtil.Dp2Px(getContext(), 4), 0);
			addView(dots[i], lp);
		}
		setCurrent(mViewPager.getCurrentItem());
	}

	@Override
	public void setCurrent(int current) {
		// 无限循环的位置取模
		if (dots == null || dots.length < 1) {
			return;
		}
		for (int i = 0; i < dots.length; i++) {
			// The pager position may exceed the image count; the modulo maps it back. Example:
			// position 7 with 3 dots focuses dot 1.
			dots[i].setImageDrawable(i == current % dots.length ? dot_focus : dot_normal);
		}
	}
}
