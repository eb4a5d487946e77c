/*
 * Supplies the two dot drawables for a ShapeHintView indicator, a focused dot and a normal dot.
 * Each is a filled GradientDrawable in the color passed to the constructor. The context is kept so
 * that dp sizes can be converted to pixels whenever a drawable is built.
 */
package com.cyveno.doudou.luobo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.cyveno.utils.DPUtil;

public class ColorPointHintView extends ShapeHintView {
	private int focusColor;
	private int normalColor;
	private Context context;

	/**
	 * Default Shape
	 *
	 * @param context
	 * @param focusColor  选中时的颜色
	 * @param normalColor 正常时的颜色
	 */
	public ColorPointHintView(Context context, int focusColor, int normalColor) {
		super(context);
		this.focusColor = focusColor;
		this.normalColor = normalColor;
		this.context = context;

	}

	@Override
	public Drawable makeFocusDrawable() {
		GradientDrawable dot_focus = new GradientDrawable();
		dot_focus.setColor(focusColor);
		// A 5dp corner radius on a 10dp square turns the shape into a full circle.
		dot_focus.setCornerRadius(DPUtil.Dp2Px(context, 5));
		dot_focus.setSize(DPUtil.Dp2Px(context, 10), DPUtil.Dp2Px(context, 10));
		return dot_focus;
	}

	@Override
	public Drawable makeNormalDrawable() {
		GradientDrawable dot_normal = new GradientDrawable();
		dot_normal.setColor(normalColor);
		dot_normal.setCornerRadius(DPUtil.Dp2Px(context, 5));
		dot_normal.setSize(DPUtil.Dp2Px(context, 10), DPUtil.Dp2Px(context, 10));
		return dot_normal;
	}

}
