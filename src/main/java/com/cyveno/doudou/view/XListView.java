/*
 * ListView with a pull-to-refresh header and a load-more footer. onTouchEvent grows the header
 * content while the list is at its top. On release it starts a refresh if the header passed
 * mHeaderViewHeight, holding it open until stopRefresh. Load-more fires from a footer tap or when
 * scrolling stops on the last row. It runs only when it is enabled, the footer is added, no load
 * is running and a listener exists, and stopLoadMore resets it.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;

/**
 * 下拉刷新、加载更多的ListView。构造时加入一个头部，所以条目点击的position要减1。
 */
public class XListView extends ListView {
	private View mHeaderContent;// 高度随下拉改变
	private TextView mHeaderHint;
	private int mHeaderViewHeight;// 头部完全显示的高度
	private View mFooterView;
	private TextView mFooterHint;
	private View mFooterProgress;
	private boolean mFooterAdded = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;
	private boolean mPulling = false;
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlisiview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		// The full height comes from the hint TextView's layout params, so the layout must give
		// that view an exact pixel height.
		mHeaderViewHeight = mHeaderHint.getLayoutParams().height;
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		// A footer tap goes through the same guards as the scroll path.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// 滑到底部停下时加载更多
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the header and footer, so with the footer added this means the
				// footer row is on screen.
				if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** 显示加载更多的脚部 */
	public void addFooterView() {
		// The flag stops the footer from being added twice. startLoadMore also requires it.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
	}

	/** 删除加载更多的脚部 */
	public void removeFooterView() {
		if (mFooterAdded) {
			mFooterAdded = false;
			removeFooterView(mFooterView);
		}
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// mPullLoading blocks a second load while one is still running.
		if (mEnablePullLoad && mFooterAdded && !mPullLoading && mListViewListener != null) {
			mPullLoading = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_footer_hint_loading);
			mListViewListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// Negative heights from an upward drag are clamped to 0, which hides the header.
		mHeaderContent.getLayoutParams().height = Math.max(height, 0);
		mHeaderContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means no position is recorded yet, for example when the first event seen here is not
		// DOWN.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				int height = mHeaderContent.getLayoutParams().height;
				// A pull happens only while row 0 (the header) is visible, and either the header
				// is already open or the finger moves down. An upward move on an open header
				// shrinks it.
				if (getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
					// 下拉头部，阻力系数1.8；列表本身不滚动
					mPulling = true;
					// Drag resistance: for example, a 90px finger move adds 50px of header.
					setHeaderHeight(height + (int) (deltaY / 1.8f));
					if (!mPullRefreshing) {
						mHeaderHint.setText(height > mHeaderViewHeight ? R.string.xlistview_header_hint_ready
								: R.string.xlistview_header_hint_normal);
					}
					// Returning without calling super keeps the list from scrolling during the
					// pull.
					return true;
				}
				break;
			default:
				// UP and CANCEL end the gesture and clear the last position.
				mLastY = -1;
				if (mPulling) {
					mPulling = false;
					if (!mPullRefreshing && mHeaderContent.getLayoutParams().height > mHeaderViewHeight) {
						mPullRefreshing = true;
						mHeaderHint.setText(R.string.xlistview_header_hint_loading);
						if (mListViewListener != null) {
							mListViewListener.onRefresh();
						}
					}
					// A running refresh keeps the header at its full height. Otherwise it
					// collapses.
					setHeaderHeight(mPullRefreshing ? mHeaderViewHeight : 0);
					// 松手不算点击条目
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
