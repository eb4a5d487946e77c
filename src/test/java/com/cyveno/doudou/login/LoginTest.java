/*
 * Drives phone login end to end: the app is launched, LoginActivity is opened from the mine tab,
 * credentials are typed and the test waits for the toast the server's answer produces. Success is
 * then checked in four places that must agree: the "loginReceive" entry of the "login.db"
 * preferences, the static BaseApplication.loginReceive, the USER_LOGINING flag and the chat
 * client's login state. The expiry tests first end the session on the server with a LOGIN_OUT
 * call, so the next request the app makes meets a dead session and sends the user to
 * LoginActivity. Where the user lands after that depends on whether the same user logs in again or
 * a different one.
 */
package com.cyveno.doudou.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.collect.CollectFragment;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.set.MineSetActivity;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Phone login, the saved session, session expiry and logout. */
public class LoginTest extends AccountTestBase {

	@Test
	public void phoneLoginFromMineTab() {
		MainActivity main = launchApp();
		LoginActivity login = loginFromMine(main);
		type(login, R.id.user_name, "13800000000");
		type(login, R.id.user_password, "123456");
		// Both fields pass the local checks here, so the tap reaches the server and the outcome
		// arrives later, which is why the next line waits for the toast instead of reading it at
		// once.
		click(login, R.id.login);
		waitForToast("登录成功");
		// LoginActivity reports success to whoever opened it by finishing with RESULT_OK, so both
		// the finish and the result code are part of the contract.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, resultCode(login));
		// The saved session is a serialized record, so containing the phone number is enough to
		// tell that this user's record was written.
		assertTrue(app().getSharedPreferences("login.db", 0).getString("loginReceive", "").contains("13800000000"));
		assertTrue(ChatClient.getInstance().isLoggedInBefore());
		// Robolectric does not deliver one activity's result to another by itself, so the test
		// hands LoginActivity's result to MainActivity by hand.
		shadowOf(main).receiveResult(login.getIntent(), resultCode(login), null);
		// Pausing and resuming MainActivity stands in for it returning to the front, which is when
		// the mine tab redraws with the logged-in user.
		resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_layout).getVisibility());
		assertEquals(BaseApplication.loginReceive.nickname, ((TextView) main.findViewById(R.id.user_name)).getText().toString());
	}

	@Test
	public void loginRefusals() {
		LoginActivity login = loginFromMine(launchApp());
		// Nothing is typed yet, so the empty phone check fires first and its toast is shown at
		// once, without waiting for a server.
		click(login, R.id.login);
		assertEquals("请输入手机号码！", toast());
		// Ten digits, one short of a phone number, so the format check refuses it.
		type(login, R.id.user_name, "1380000000");
		click(login, R.id.login);
		assertEquals("手机号有误，请重新输入！", toast());
		type(login, R.id.user_name, "13800000000");
		// Five characters, below the 6 to 32 length the password rule asks for.
		type(login, R.id.user_password, "12345");
		click(login, R.id.login);
		assertEquals("请输入6-32位英文、数字组合的密码！", toast());
		// A well-formed but wrong password passes every local check, so only the server can refuse
		// it.
		type(login, R.id.user_password, "654321");
		click(login, R.id.login);
		waitForToast("手机号或密码错误！");
		// A refused login leaves the screen open and must not set the logged-in flag or sign in to
		// chat.
		assertFalse(login.isFinishing());
		assertFalse(((BaseApplication) app()).USER_LOGINING);
		assertFalse(ChatClient.getInstance().isLoggedInBefore());
	}

	@Test
	public void savedSessionRestoredOnRestart() {
		LoginActivity login = loginFromMine(launchApp());
		type(login, R.id.user_name, "13800000000");
		type(login, R.id.user_password, "123456");
		click(login, R.id.login);
		waitForToast("登录成功");
		// The session id is kept before the in-memory session is wiped, so the restored session
		// can be matched against it later.
		final String sid = BaseApplication.loginReceive.sessionid;
		// the process ends; the next start reads login.db
		BaseApplication.loginReceive = null;
		((BaseApplication) app()).USER_LOGINING = false;
		// With loginReceive null and the flag false, the only source of the session on this start
		// is what was saved in login.db.
		MainActivity main = launchApp();
		click(main, R.id.tab_mine);
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_layout).getVisibility());
		click(main, R.id.tab_collect); // no login asked for: the page opens with the saved session
		waitFor("the collect page", new Cond() {
			public boolean holds() {
				// The collect page's web view is loaded with the session id in its URL, which
				// proves that the saved session, and not a new login, was used.
				return shadowOf(CollectFragment.wv).getLastLoadedUrl().contains("sid=" + sid);
			}
		});
		// No activity was started, so no login screen was asked for.
		assertNull(nextStarted());
	}

	@Test
	public void expiredSessionLogsInAgainAndReturns() throws Exception {
		LoginReceive user = signIn("13800000000", "123456");
		call("LOGIN_OUT", "cust_id", user.user_id, "sessionid", user.sessionid); // the session ends on the server
		MainActivity main = launchApp();
		click(main, R.id.tab_mine);
		// Opening the mine tab makes a request with the dead session, and the app answers it by
		// dropping the session and opening LoginActivity.
		waitForToast("登录已失效，请重新登录！");
		// The saved session is cleared as well, so a restart would not bring the dead session
		// back.
		assertEquals("", app().getSharedPreferences("login.db", 0).getString("loginReceive", ""));
		assertFalse(((BaseApplication) app()).USER_LOGINING);
		LoginActivity login = follow(LoginActivity.class);
		// The "befrom" extra records which path opened the login screen; here it is the request
		// utility that met the expired session.
		assertEquals("RequstUtil", login.getIntent().getStringExtra("befrom"));
		type(login, R.id.user_name, "13800000000");
		type(login, R.id.user_password, "123456");
		click(login, R.id.login);
		waitForToast("登录成功");
		assertEquals(Activity.RESULT_OK, resultCode(login));
		assertTrue(login.isFinishing());
		// When the same user logs in again, the login screen just returns to where it was and
		// starts nothing new.
		assertNull(nextStarted());
		// A fresh login gets a new session id from the server, different from the one that was
		// ended.
		assertFalse(user.sessionid.equals(BaseApplication.loginReceive.sessionid));
	}

	@Test
	public void anotherUserAfterExpiryGetsHomeAndOwnChat() throws Exception {
		LoginReceive user = signIn("13800000000", "123456");
		call("LOGIN_OUT", "cust_id", user.user_id, "sessionid", user.sessionid);
		MainActivity main = launchApp();
		click(main, R.id.tab_mine);
		waitForToast("登录已失效，请重新登录！");
		LoginActivity login = follow(LoginActivity.class);
		// A different account logs in after the expiry, which takes the other branch of the
		// expired-session login.
		type(login, R.id.user_name, "13900000000");
		type(login, R.id.user_password, "123456");
		click(login, R.id.login);
		waitForToast("登录成功");
		// For a different user the app does not return to the old screen; it starts MainActivity
		// instead.
		Intent home = nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The "index" extra of "0" selects the first tab of the restarted MainActivity.
		assertEquals("0", home.getStringExtra("index"));
		// The chat login has to follow the new account, so the current chat user is the new
		// account's easemob name.
		assertEquals(BaseApplication.loginReceive.easemob_username, EMClient.getInstance().getCurrentUser());
	}

	@Test
	public void logout() throws Exception {
		LoginReceive user = signIn("13800000000", "123456");
		MainActivity main = launchApp();
		click(main, R.id.tab_mine);
		click(main, R.id.me_set);
		MineSetActivity set = follow(MineSetActivity.class);
		click(set, R.id.logout);
		// Logout asks for confirmation first; the test taps the confirm button of the latest
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		waitForToast("成功退出！");
		// The settings screen closes, and every piece of local session state checked below must be
		// cleared.
		assertTrue(set.isFinishing());
		assertFalse(((BaseApplication) app()).USER_LOGINING);
		assertNull(BaseApplication.loginReceive);
		assertEquals("", app().getSharedPreferences("login.db", 0).getString("loginReceive", ""));
		assertFalse(ChatClient.getInstance().isLoggedInBefore());
		LoginActivity login = follow(LoginActivity.class);
		// After logout the app opens LoginActivity, marking the settings screen as where it came
		// from.
		assertEquals("MineSetActivity", login.getIntent().getStringExtra("befrom"));
		// the session is over on the server
		assertEquals("0100", call("MY_INDEX_NUM", "cust_id", user.user_id, "sessionid", user.sessionid).get("msg_casuseby").getAsString());
	}
}
