/*
 * ViewFlipper that shows a list one item at a time, sliding each next item up from below every
 * three seconds. Callers chain datas, builder and listener, then commit inflates one view per item
 * and lets the builder fill it. datas and builder must be set before commit, which rebuilds all
 * children on each call. startScroll flips only when there are at least two items.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * 垂直滚动的跑马灯：每个条目由itemLayout生成，间隔3秒向上翻一条
 */
public class VerticalMarqueeLayout<T> extends ViewFlipper {
	private List<T> datas;
	private int itemLayout;
	private OnItemBuilder builder;
	private OnItemClickListener listener;

	public VerticalMarqueeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFlipInterval(3000);
		// Fractions are relative to the view's own height. The incoming item rises from one height
		// below while the outgoing one leaves one height up, both over 500 ms.
		setInAnimation(makeAnimation(1, 0));
		setOutAnimation(makeAnimation(0, -1));
	}

	private Animation makeAnimation(float fromY, float toY) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(500);
		return anim;
	}

	public VerticalMarqueeLayout<T> datas(List<T> datas, int itemLayout) {
		this.datas = datas;
		this.itemLayout = itemLayout;
		return this;
	}

	public VerticalMarqueeLayout<T> builder(OnItemBuilder builder) {
		this.builder = builder;
		return this;
	}

	public VerticalMarqueeLayout<T> listener(OnItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	/** 按数据生成条目 */
	public VerticalMarqueeLayout<T> commit() {
		removeAllViews();
		for (int i = 0; i < datas.size(); i++) {
			// The index into datas, captured per item for the click callback.
			final int position = i;
			View itemView = LayoutInflater.from(getContext()).inflate(itemLayout, this, false);
			builder.assemble(itemView, datas.get(i));
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after commit still receives
					// clicks.
					if (listener != null) {
						listener.onItemClick(position);
					}
				}
			});
			addView(itemView);
		}
		return this;
	}

	public void startScroll() {
		// With one item, flipping would only redisplay it, so nothing starts.
		if (getChildCount() > 1) {
			startFlipping();
		}
	}

	public void stopScroll() {
		stopFlipping();
	}

	/**
	 * A non-static inner class tied to T, so instances are created from a marquee, as in
	 * marquee.new OnItemBuilder() {...}.
	 */
	public abstract class OnItemBuilder {
		public abstract void assemble(View itemView, T item);
	}

	public static interface OnItemClickListener {
		void onItemClick(int position);
	}
}
