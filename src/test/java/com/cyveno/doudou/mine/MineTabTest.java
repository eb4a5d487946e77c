/*
 * Tests MainActivity's mine tab while signed in, while signed out, and after the session has ended
 * on the server. ENTRIES, SCREENS and TYPES are parallel arrays. When signed in, tapping
 * ENTRIES[i] must start SCREENS[i] with the "type" extra TYPES[i]. When signed out, every entry
 * must instead start LoginActivity. The signed-in test also checks the counts loaded from the
 * server and a pull-to-refresh that picks up a new fan.
 */
package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.MineCouponActivity;
import com.cyveno.doudou.ui.mine.MineFriendActivity;
import com.cyveno.doudou.ui.mine.goods.MineGoodsActivity;
import com.cyveno.doudou.ui.mine.goods.MineIssueActivity;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.MineDeliveryActivity;
import com.cyveno.doudou.ui.mine.order.MineEvaluateActivity;
import com.cyveno.doudou.ui.mine.order.MineObligateActivity;
import com.cyveno.doudou.ui.mine.order.MineRefundActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;
import com.cyveno.doudou.ui.mine.set.MineSetActivity;
import com.cyveno.doudou.ui.mine.userinfo.MineUserInfoActivity;

import org.junit.Test;

/** The mine tab: logged out, logged in (counts, badges, pull to refresh, its entries), an ended session. */
public class MineTabTest extends MineBase {
	/**
	 * The fourteen tappable entries; their order must match SCREENS and TYPES, which also hold
	 * fourteen items each.
	 */
	private static final int[] ENTRIES = {R.id.user_layout, R.id.attention_layout, R.id.fans_layout, R.id.obligation,
			R.id.shipments, R.id.receipt, R.id.affirm, R.id.reimburse, R.id.evaluate, R.id.me_buy, R.id.me_sell,
			R.id.me_release, R.id.me_envelopes, R.id.me_set};
	private static final Class<?>[] SCREENS = {MineUserInfoActivity.class, MineFriendActivity.class, MineFriendActivity.class,
			MineObligateActivity.class, MineSendGoodsActivity.class, MineDeliveryActivity.class, MineComfirmActivity.class,
			MineRefundActivity.class, MineEvaluateActivity.class, MineGoodsActivity.class, MineGoodsActivity.class,
			MineIssueActivity.class, MineCouponActivity.class, MineSetActivity.class};
	/**
	 * null expects no string "type" extra. Follows and fans share MineFriendActivity as "1" and
	 * "0"; bought and sold share MineGoodsActivity as "11" and "12".
	 */
	private static final String[] TYPES = {null, "1", "0", null, null, null, null, null, null, "11", "12", null, null, null};

	@Test
	public void loggedInShowsCountsBadgesRefreshesAndOpensEntries() throws Exception {
		String me = newUser("小明"), fan = newUser("小红");
		// me follows fan, so attention reads 1 and fans reads 0 until fan follows back.
		as(me, "MY_FRIEND_EDIT", "user_ids", idOf(fan), "type", "1");
		// One unpaid order makes the obligation badge read 1, while shipments has nothing and
		// stays hidden.
		unpaidOrder(me);
		signIn(me, "123456");
		View v = shown(mineTab()).getView();
		// Waiting for the badge waits for the tab's data reply before the fields below are read.
		waitFor("the counts", () -> v.findViewById(R.id.obligation_amout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, v.findViewById(R.id.login_layout).getVisibility());
		assertEquals("小明", text(v, R.id.user_name));
		assertEquals("亲爱的兜兜用户小明您好，欢迎您的到来！", text(v, R.id.content));
		assertEquals("1", text(v, R.id.attention));
		assertEquals("0", text(v, R.id.fans));
		assertEquals("1", text(v, R.id.obligation_amout));
		assertEquals(View.GONE, v.findViewById(R.id.shipments_amout).getVisibility());

		// fan follows back on the server only, so the tab can show it only after a refresh.
		as(fan, "MY_FRIEND_EDIT", "user_ids", idOf(me), "type", "1");
		View pull = v.findViewById(R.id.refreshView);
		// A drag from y=10 through 60, 110, … 360 and a release at 400 all share one timestamp;
		// the refresh must then reload the fans count.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 400; y += 50) pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		waitFor("the new fan after the pull", () -> text(v, R.id.fans).equals("1"));

		// For index i, the started screen and its "type" extra must match SCREENS[i] and TYPES[i].
		for (int i = 0; i < ENTRIES.length; i++) {
			v.findViewById(ENTRIES[i]).performClick();
			Intent started = nextStarted();
			assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
			assertEquals(TYPES[i], started.getStringExtra("type"));
		}
	}

	@Test
	public void loggedOutEntriesAskForLogin() {
		// Signed out, the login prompt replaces the user header; the entries still receive clicks
		// even though that header is GONE.
		View v = shown(mineTab()).getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.login_layout).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.user_layout).getVisibility());
		for (int id : ENTRIES) {
			v.findViewById(id).performClick();
			Intent i = nextStarted();
			assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
			// Every entry must pass befrom "MineFragment".
			assertEquals("MineFragment", i.getStringExtra("befrom"));
		}
	}

	@Test
	public void endedSessionGoesToLogin() throws Exception {
		String me = newUser("小明");
		signIn(me, "123456");
		// Logs out on the server behind the app's back, so the session the app holds has already
		// ended when the tab loads.
		call("LOGIN_OUT", "cust_id", BaseApplication.loginReceive.user_id, "sessionid", BaseApplication.loginReceive.sessionid);
		mineTab();
		waitForToast("登录已失效，请重新登录！");
		Intent i = nextStarted();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		// The login screen is started from the request helper, as befrom shows. The app's
		// logging-in flag must be cleared and the saved login reply in login.db emptied.
		assertEquals("RequstUtil", i.getStringExtra("befrom"));
		assertFalse(((BaseApplication) app()).USER_LOGINING);
		assertEquals("", app().getSharedPreferences("login.db", 0).getString("loginReceive", ""));
	}
}
