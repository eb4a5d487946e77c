/*
 * Pull-to-refresh container. A header TextView is inserted as child 0 and hidden by a negative top
 * margin equal to its height. onInterceptTouchEvent takes over a drag only when it is mostly
 * downward, past touch slop, and the content child at index 1 cannot scroll up. onTouchEvent then
 * moves the header by half the finger distance. Releasing with the header fully shown sets
 * mRefreshing and calls the listener, and the header stays open until finishRefresh hides it.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;

/**
 * 下拉刷新容器：包裹一个子View，子View滚动到顶部时才可下拉。
 */
public class RefreshableView extends LinearLayout {
	private TextView mTopView;
	private int mTopHeight;
	private int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mRefreshing = false;
	private RefreshListener mRefreshListener;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTopView = (TextView) LayoutInflater.from(context).inflate(R.layout.refresh_top_item, this, false);
		// The header layout must set an exact pixel height, because this value is also used as the
		// hiding margin.
		mTopHeight = mTopView.getLayoutParams().height;
		addView(mTopView, 0);
		setTopMargin(-mTopHeight);
	}

	public void setRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	public void finishRefresh() {
		mRefreshing = false;
		mTopView.setText(R.string.xlistview_header_hint_normal);
		setTopMargin(-mTopHeight);
	}

	private void setTopMargin(int margin) {
		LayoutParams lp = (LayoutParams) mTopView.getLayoutParams();
		lp.topMargin = margin;
		mTopView.setLayoutParams(lp);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && getChildCount() > 1) {
			float dy = ev.getY() - mDownY;
			// 向下拖动且子View已在顶部
			return dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX) && !getChildAt(1).canScrollVertically(-1);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Half the drag distance, offset by the header height. For example, with a 60px header a
		// 120px pull gives margin 0, the point at which a release starts a refresh.
		int margin = (int) ((ev.getY() - mDownY) / 2) - mTopHeight;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Consuming DOWN keeps the following MOVE and UP events coming to this view.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mRefreshing) {
					// Clamped so that an upward drag never lifts the header above its hidden
					// position.
					setTopMargin(Math.max(margin, -mTopHeight));
					mTopView.setText(margin >= 0 ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
				}
				return true;
			// UP and CANCEL both land here, so a cancelled gesture that passed the threshold also
			// starts a refresh.
			default:
				if (!mRefreshing && margin >= 0) {
					mRefreshing = true;
					setTopMargin(0);
					mTopView.setText(R.string.xlistview_header_hint_loading);
					if (mRefreshListener != null) {
						mRefreshListener.onRefresh(this);
					}
				} else if (!mRefreshing) {
					setTopMargin(-mTopHeight);
				}
				return true;
		}
	}

	public interface RefreshListener {
		void onRefresh(RefreshableView view);
	}
}
