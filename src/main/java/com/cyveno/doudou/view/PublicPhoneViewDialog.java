/*
 * Shows a full-screen dialog that pages through those images whose pic_id is non-empty, starting
 * at a given index, with a "n/total" title that follows the pager. The constructor filters the
 * list, records the starting picture id and then builds the dialog. Each page change updates the
 * title and pic_id, so pic_id names the picture on screen. The cancel and right-hand buttons
 * dismiss the dialog and pass that pic_id to the listener set through setOnCancelClick or
 * setOnDefaullClick, while the back button only dismisses.
 */
package com.cyveno.doudou.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.SamplePagerAdapter;
import com.cyveno.doudou.ui.index.Info.ImageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共的大图展示dailog
 */
public class PublicPhoneViewDialog {

	public Dialog dialog;
	public TextView title;
	public TextView right_text, cancle;
	public ImageView back;
	private Context mContext;
	private ViewPager mviewpager;
	private List<ImageInfo> images;
	private int position;
	private RelativeLayout bottom_layout;
	private String pic_id;
	private OnCancelClick cancelClick;

	public PublicPhoneViewDialog(Context context, List<ImageInfo> list, int index) {
		mContext = context;
		// index is applied to this filtered list, so dropped entries before it shift which image
		// opens. It must be below the filtered size, or getPicId throws IndexOutOfBoundsException.
		images = new ArrayList<ImageInfo>();
		for (ImageInfo info : list) {
			if (!TextUtils.isEmpty(info.pic_id))
				images.add(info);
		}

		position = index;
		// Runs after filtering so pic_id comes from the same list the pager shows.
		getPicId(index);
		initDialog();
	}

	// 获取当前图片id
	private void getPicId(int index) {
		// index is a pager position in the filtered list, not a position in the caller's list.
		if (images.get(index) instanceof ImageInfo)
			pic_id = images.get(index).pic_id;
	}

	private void initDialog() {
		dialog = new Dialog(mContext, R.style.common_dialog_style);
		dialog.setContentView(R.layout.dialog_public_bigimage);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// FILL_PARENT in both directions makes the dialog window cover the whole screen.
		wlp.width = WindowManager.LayoutParams.FILL_PARENT;
		wlp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(wlp);

		title = (TextView) dialog.findViewById(R.id.title);
		// The title counts from 1: starting position 0 of 5 images shows "1/5".
		title.setText((position + 1) + "/" + images.size());
		title.getPaint().setFakeBoldText(true); // 加粗

		// 图片控件
		mviewpager = (ViewPager) dialog.findViewById(R.id.my_pager);
		mviewpager.setAdapter(new SamplePagerAdapter(mContext,images));
		// Set after the adapter is attached, since the pager has no pages to select before that.
		mviewpager.setCurrentItem(position);
		mviewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				title.setText((page + 1) + "/" + images.size());
				// Keeps pic_id in step with the visible page so the button callbacks report the
				// image being viewed.
				getPicId(page);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		bottom_layout = (RelativeLayout) dialog.findViewById(R.id.bottom_layout);
		right_text = (TextView) dialog.findViewById(R.id.right_text);
		cancle = (TextView) dialog.findViewById(R.id.cancle);
		back = (ImageView) dialog.findViewById(R.id.back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// With no listener set, the button only closes the dialog.
				if (cancelClick != null) {
					cancelClick.cancelClick(pic_id);
				}
			}
		});

		right_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// The listener is read at click time, so setOnDefaullClick may be called any time
				// after construction.
				if (defaullClick != null) {
					defaullClick.defaullClick(pic_id);
				}
			}
		});
	}

	public void show() {
		// The isShowing checks make repeated show or dismiss calls do nothing.
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public void setRightTx(String str) {
		// Setting the text also makes the button visible, whatever an earlier setRightTxVisiblity
		// call chose.
		right_text.setText(str);
		right_text.setVisibility(View.VISIBLE);
	}

	public void setRightTxVisiblity(int visiblity) {
		right_text.setVisibility(visiblity);
	}

	public interface OnCancelClick {
		public void cancelClick(String pic_id);
	}

	public interface OnDefaullClick {
		public void defaullClick(String pic_id);
	}

	public void setOnCancelClick(OnCancelClick click) {
		this.cancelClick = click;
	}

	private OnDefaullClick defaullClick;

	public void setOnDefaullClick(OnDefaullClick click) {
		this.defaullClick = click;
	}

	public void setCancelable(boolean bool) {
		dialog.setCancelable(bool);
	}

	public void setCanceledOnTouchOutside(boolean bool) {
		dialog.setCanceledOnTouchOutside(bool);
	}

	public void setDialogCantDismiss() {
		// With both turned off, neither the back key nor an outside touch closes the dialog; only
		// its own buttons do.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	// 底部栏默认是显示的，如果调用该方法设置为隐藏
	public void setBottomGone() {
		bottom_layout.setVisibility(View.GONE);
	}
}
