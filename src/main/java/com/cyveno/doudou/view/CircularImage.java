/*
 * ImageView that clips its drawing to the largest circle centred in the view, so the picture shows
 * as a round avatar.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：按内切圆裁剪绘制
 */
public class CircularImage extends ImageView {
	private Path mPath = new Path();

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		// The radius is half the shorter side. For example, a 100x80 view gets a circle of radius
		// 40 centred at (50, 40).
		mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}
