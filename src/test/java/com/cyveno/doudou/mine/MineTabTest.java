package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.login.LoginActivity;

import org.junit.Test;

public class MineTabTest extends MineBase {
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedInShowsCountsBadgesAndRefreshes() throws Exception {
		String me = newUser("小明"), fan = newUser("小红");
		as(me, "MY_FRIEND_EDIT", "user_ids", idOf(fan), "type", "1");
		unpaidOrder(me);
		signIn(me, "123456");
		View v = shown(mineTab()).getView();
		waitFor("the counts", () -> v.findViewById(R.id.obligation_amout).getVisibility() == View.VISIBLE);
		assertEquals("小明", text(v, R.id.user_name));
		assertEquals("亲爱的兜兜用户小明您好，欢迎您的到来！", text(v, R.id.content));
		assertEquals("1", text(v, R.id.attention));
		assertEquals("0", text(v, R.id.fans));
		assertEquals("1", text(v, R.id.obligation_amout));
		assertEquals(View.GONE, v.findViewById(R.id.shipments_amout).getVisibility());

		as(fan, "MY_FRIEND_EDIT", "user_ids", idOf(me), "type", "1");
		View pull = v.findViewById(R.id.refreshView);
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 400; y += 50) pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		waitFor("the fan after the pull", () -> text(v, R.id.fans).equals("1"));
	}

	@Test
	public void loggedOutEntriesAskForLogin() {
		MainActivity a = mineTab();
		View v = shown(a).getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.login_layout).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.user_layout).getVisibility());
		v.findViewById(R.id.me_set).performClick();
		Intent i = nextStarted();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("MineFragment", i.getStringExtra("befrom"));
	}
}
