/*
 * Countdown button. startOrNotifyTimer disables the view and runs mTick at once, which counts down
 * and reposts itself every second until zero, then restores the label and re-enables the view.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 获取验证码按钮：startOrNotifyTimer()后60秒倒计时，期间不可点击
 */
public class AuthCodeView extends TextView {
	private int mSeconds;
	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mSeconds--;
			if (mSeconds > 0) {
				setText(mSeconds + "s后重发");
				postDelayed(this, 1000);
			} else {
				setText("获取验证码");
				setEnabled(true);
			}
		}
	};

	public AuthCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TextUtils.isEmpty(getText())) {
			setText("获取验证码");
		}
	}

	public void startOrNotifyTimer() {
		// Dropping any pending tick first stops a restart from running two countdowns at once.
		removeCallbacks(mTick);
		setEnabled(false);
		mSeconds = 60;
		mTick.run();
	}
}
