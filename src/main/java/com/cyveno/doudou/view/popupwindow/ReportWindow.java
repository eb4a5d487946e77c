/*
 * A frameless dialog fragment with a report button and a cancel button. The report button runs the
 * listener given to newInstance, and the cancel button dismisses the fragment. The listener is
 * kept in a static field, so the latest newInstance call sets it for any instance. It is attached
 * in onActivityCreated, after the layout from onCreateView exists.
 */
package com.cyveno.doudou.view.popupwindow;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveno.doudou.R;

/**
 * 举报选择框
 */

public class ReportWindow extends DialogFragment {

	public static final String TAG = ReportWindow.class.getName();
	private static View.OnClickListener OnClick;
	private View mMenuView;

	public static ReportWindow newInstance(View.OnClickListener reportOnClick) {
		ReportWindow menuWindow = new ReportWindow();
		OnClick = reportOnClick;
		return menuWindow;
	}

	/**
	 * 必须在oncreate方法中调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Placed before super.onCreate because setStyle has no effect once the dialog has been
		// created.
		setStyle(STYLE_NO_FRAME, R.style.Theme_Option);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_popupwindow_menu, container, false);
	}

	/**
	 * 绑定举报和取消按钮的点击事件
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMenuView = getView();

		TextView report = (TextView) mMenuView.findViewById(R.id.report);
		// Reporting does not dismiss the fragment by itself; the listener has to close it if that
		// is wanted.
		report.setOnClickListener(OnClick);

		TextView cansole = (TextView) mMenuView.findViewById(R.id.cansole);
		cansole.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

	}
}
