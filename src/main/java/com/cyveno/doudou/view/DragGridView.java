/*
 * Lets the user reorder a grid of pictures by long-pressing one and dragging it. A long-press
 * snapshots the cell, shows it 1.2 times larger in its own window at the finger, and has
 * DragAdapter hide the real cell. Each move shifts that window and swaps adapter items when the
 * finger enters a new cell. Release or cancel removes the window, unhides the cell and calls the
 * UninstallListener. The adapter must be a DragAdapter, and the static
 * MineUserInfoActivity.images_list must match its positions, since both are read by index.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.mine.userinfo.MineUserInfoActivity;
import com.cyveno.doudou.ui.mine.userinfo.adapter.DragAdapter;

/**
 * 拖拽GridView
 */
public class DragGridView extends NoScrollGridView {

	private static final String LOG_TAG = "DragGridView";

	// 拖拽的View图片是否显示
	private static final int DRAG_IMG_NOT_SHOW = 0;
	/**
	 * Kept as the floating view's tag so it is removed only while attached, because WindowManager
	 * throws when asked to remove a view it does not hold.
	 */
	private static final int DRAG_IMG_SHOW = 1;

	// 是否正在拖拽
	private boolean isViewOnDrag = false;
	/**
	 * Static, so it is shared by every grid. It stays true from the first move until the release or a cancel.
	 */
	public static boolean ismove=false;
	// 拖拽的图片View
	private ImageView dragImageView;
	private int downRawY;
	/**
	 * Screen coordinates of the last ACTION_DOWN. The long-press handler centres the floating
	 * image on them.
	 */
	private int downRawX;
	/**
	 * A 232px cell becomes a (int)(232 * 1.2) = 278px floating image.
	 */
	private static final float AMP_FACTOR = 1.2f;
	private UninstallListener mUninstallListener;
	// 拖拽GridView的每个Item WindowManager布局参数
	private WindowManager.LayoutParams dragImageViewParams;
	// 窗口管理器
	private WindowManager windowManager;

	// 上一个触摸的position
	private int preDraggedOverPositon = AdapterView.INVALID_POSITION;


	private AdapterView.OnItemLongClickListener onLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Log.e("TAG", "preDraggedOverPositon==" + position);
			ImageInfo info=MineUserInfoActivity.images_list.get(position);
			// Cells whose pic_id is empty cannot be picked up, yet true is still returned, so the
			// long-press is consumed.
			if (!TextUtils.isEmpty(info.pic_id)){
				// 每次长按重置上次按下的位置
				preDraggedOverPositon = position;
				// Dropping the old cache first makes getDrawingCache build a fresh snapshot of the
				// cell.
				view.destroyDrawingCache();
				view.setDrawingCacheEnabled(true);
				// 获取该item对应的View Cache，他是一个Bitmap
				Bitmap dragBitmap = Bitmap.createBitmap(view.getDrawingCache());

				// 配置拖拽Item的ImageView  ImageView十分灵活，对其的显示就是对其设置的Bitmap
				dragImageViewParams.gravity = Gravity.TOP | Gravity.LEFT;
				dragImageViewParams.width = (int) (dragBitmap.getWidth() * AMP_FACTOR);
				dragImageViewParams.height = (int) (dragBitmap.getHeight() * AMP_FACTOR);
				// Centres the image on the finger: downRawX 500 with width 278 gives x = 500 - 139
				// = 361.
				dragImageViewParams.x = downRawX - dragImageViewParams.width/2;
				dragImageViewParams.y = downRawY - dragImageViewParams.height/2;
				// NOT_TOUCHABLE lets touches pass through to the grid, so it keeps getting MOVE
				// events. LAYOUT_IN_SCREEN puts x and y in screen coordinates, like getRawX.
				dragImageViewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				dragImageViewParams.format = PixelFormat.TRANSLUCENT;
				dragImageViewParams.windowAnimations = 0;

				// 如果以显示拖拽View图片将其移除
				if (DRAG_IMG_SHOW == ((Integer) dragImageView.getTag())) {
					// An image still attached from an earlier drag is removed first, since adding
					// an attached view again throws.
					windowManager.removeView(dragImageView);
					dragImageView.setTag(DRAG_IMG_NOT_SHOW);
				}
				// 设置拖拽View的图片并添加View
				dragImageView.setImageBitmap(dragBitmap);
				windowManager.addView(dragImageView, dragImageViewParams);
				dragImageView.setTag(DRAG_IMG_SHOW);
				isViewOnDrag = true;

				// 每次你拖拽的时候hide那个Item，因为拖拽之后position会改变，需要重新设置hidePosition的值
				((DragAdapter) getAdapter()).hideView(position);
			}
		
			return true;
		}
	};
	// Constructor
	public DragGridView(Context context) {
		super(context);
		initView();
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void initView() {
		setOnItemLongClickListener(onLongClickListener);

		dragImageView = new ImageView(getContext());
		dragImageView.setTag(DRAG_IMG_NOT_SHOW);
		dragImageViewParams = new WindowManager.LayoutParams();
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// DOWN is recorded even when no drag is active, because the long-press that starts a drag
		// fires later and reads these values.
		if (ev.getAction() ==  MotionEvent.ACTION_DOWN) {
			// 纪录点下时的位置
			downRawX = (int) ev.getRawX();
			downRawY = (int) ev.getRawY();
		} else if (ev.getAction() ==  MotionEvent.ACTION_MOVE && isViewOnDrag) {
			ismove=true;
			// 移动View的时候不断改变其位置
			dragImageViewParams.x = (int) (ev.getRawX() - dragImageView
					.getWidth() / 2);
			dragImageViewParams.y = (int) (ev.getRawY() - dragImageView
					.getHeight() / 2);
			windowManager.updateViewLayout(dragImageView, dragImageViewParams);

			// pointToPosition takes grid-local coordinates, unlike the raw ones used for the
			// window, and returns INVALID_POSITION over gaps.
			int currDraggedPosition = pointToPosition((int) ev.getX(),
					(int) ev.getY());
			Log.e("TAG", "currDraggedPosition==" + currDraggedPosition);
			// When the last picture has no pic_id, hovering over the last cell counts as the cell
			// before it, so nothing moves into that slot. With 5 cells, 4 becomes 3. images_list
			// must not be empty here.
			ImageInfo info=MineUserInfoActivity.images_list.get(MineUserInfoActivity.images_list.size()-1);
			if (TextUtils.isEmpty(info.pic_id)&&currDraggedPosition == getAdapter().getCount()-1){
                currDraggedPosition =getAdapter().getCount()-2;
            }
				// 判断是否发生改变
				if (AdapterView.INVALID_POSITION != currDraggedPosition
						&& currDraggedPosition != preDraggedOverPositon) {
					
					((DragAdapter)getAdapter()).swapView(
                            preDraggedOverPositon, currDraggedPosition);
					
					// After swapView the dragged item sits at currDraggedPosition, so the next
					// swap starts from there.
					preDraggedOverPositon = currDraggedPosition;
				}

		} else if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && isViewOnDrag) {
			ismove=false;

			Log.e("TAG", "我放下了");
			((DragAdapter) getAdapter()).showHideView();

			if (DRAG_IMG_SHOW == ((Integer) dragImageView.getTag())) {
				windowManager.removeView(dragImageView);
				dragImageView.setTag(DRAG_IMG_NOT_SHOW);
			}
			isViewOnDrag = false;
			// Called without a null check, so setmUninstallListener must run before any drag ends.
			mUninstallListener.onUninstallListener();
		}
		return super.onTouchEvent(ev);
	}

	public interface UninstallListener {
		void onUninstallListener();
	}

	public void setmUninstallListener(UninstallListener mUninstallListener) {
		this.mUninstallListener=mUninstallListener;
	}
}
