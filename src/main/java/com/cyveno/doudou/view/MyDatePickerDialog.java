/*
 * Thin DatePickerDialog subclass that only passes the theme, listener and initial date on to the
 * platform constructor.
 */
package com.cyveno.doudou.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 选择日期的对话框，theme为AlertDialog的主题常量（如3：THEME_HOLO_LIGHT）
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, theme, listener, year, monthOfYear, dayOfMonth);
	}
}
