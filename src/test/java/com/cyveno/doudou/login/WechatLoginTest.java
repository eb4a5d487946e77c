/*
 * Covers login through WeChat. The WeChat app's presence is faked by installing a package named
 * com.tencent.mm in Robolectric's package manager, and the account a sign-in yields is supplied
 * through the four sharesdk.wechat system properties that a test sets and the @After method
 * clears. Without the package the login button only shows a toast, and with it but no account set,
 * sign-in ends as cancelled. A WeChat id bound to an account on the server logs that account in.
 * An unknown id leads into registration, with the WeChat name and gender already filled into step
 * two, and ends with the new account bound to the id.
 */
package com.cyveno.doudou.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.index.ChooseSchoolActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.login.RegisterOneActivity;
import com.cyveno.doudou.ui.login.RegisterThreeActivity;
import com.cyveno.doudou.ui.login.RegisterTwoActivity;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.Test;

/** WeChat login: not installed, cancelled, a bound account, an unbound one that registers. */
public class WechatLoginTest extends AccountTestBase {

	/**
	 * System properties belong to the whole JVM, so all four are cleared after each test, so that
	 * no account leaks into the next test.
	 */
	@After
	public void signOutOfWechat() {
		System.clearProperty("sharesdk.wechat.userId");
		System.clearProperty("sharesdk.wechat.token");
		System.clearProperty("sharesdk.wechat.name");
		System.clearProperty("sharesdk.wechat.gender");
	}

	/**
	 * Registering a bare PackageInfo with this package name is enough to make WeChat count as
	 * installed.
	 */
	private static void installWechat() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(pi);
	}

	/**
	 * The token is derived from the id, for example "wx13700420001" gives "tokwx13700420001".
	 */
	private static void wechatAccount(String userId, String name, String gender) {
		System.setProperty("sharesdk.wechat.userId", userId);
		System.setProperty("sharesdk.wechat.token", "tok" + userId);
		System.setProperty("sharesdk.wechat.name", name);
		System.setProperty("sharesdk.wechat.gender", gender);
	}

	@Test
	public void noWechatAndCancelledSignIn() {
		LoginActivity login = loginFromMine(launchApp());
		click(login, R.id.weixin_login);
		// The missing app is detected before any sign-in, so the toast shows at once.
		assertEquals("您还没有安装微信客服端！", toast());
		installWechat();
		click(login, R.id.weixin_login);
		// No account properties are set in this test, so the installed sign-in ends as cancelled.
		waitForToast("微信授权登录取消");
		assertFalse(((BaseApplication) app()).USER_LOGINING);
	}

	@Test
	public void boundWechatLogsIn() throws Exception {
		String phone = newPhone();
		register(phone, "abc123");
		// A direct LOGIN call gives the user_id and sessionid needed to bind the WeChat id at the
		// server.
		JsonObject me = call("LOGIN", "username", phone, "password", "abc123");
		String wx = "wx" + phone;
		// Binding ties the id "wx" plus the phone to this account, so a WeChat sign-in with that
		// id finds it.
		call("MY_BIND_WEIXIN", "cust_id", me.get("user_id").getAsString(), "sessionid", me.get("sessionid").getAsString(),
				"wx_id", wx, "access_token", "t");
		installWechat();
		wechatAccount(wx, "微信用户", "m");
		LoginActivity login = loginFromMine(launchApp());
		click(login, R.id.weixin_login);
		waitForToast("登录成功");
		assertEquals(Activity.RESULT_OK, resultCode(login));
		// The bound account is the one logged in, not a new one.
		assertEquals(me.get("user_id").getAsString(), BaseApplication.loginReceive.user_id);
		assertEquals("dd" + phone, EMClient.getInstance().getCurrentUser());
	}

	@Test
	public void unboundWechatRegistersAndBinds() throws Exception {
		launchApp(); // the splash loads the campus list
		installWechat();
		// An id built from the clock has never been bound, so the sign-in takes the registration
		// branch.
		String wx = "wx" + System.nanoTime();
		wechatAccount(wx, "微信小兜", "f");
		// Opened directly with a "befrom" of "IndexFragment", without the app's main screen in
		// between.
		LoginActivity login = open(LoginActivity.class, new Intent().putExtra("befrom", "IndexFragment"));
		click(login, R.id.weixin_login);
		// An unbound id starts step one of registration, reached only after the sign-in answer
		// arrives.
		RegisterOneActivity one = waitStarted(RegisterOneActivity.class);
		String phone = newPhone();
		type(one, R.id.code_edit, sendCode(one, R.id.phone_edit, phone));
		type(one, R.id.new_password, "abc123");
		click(one, R.id.next);
		RegisterTwoActivity two = waitStarted(RegisterTwoActivity.class);
		// The WeChat name fills in the nickname, and gender "f" checks the female button.
		assertEquals("微信小兜", ((EditText) two.findViewById(R.id.nickname_edit)).getText().toString());
		assertTrue(((RadioButton) two.findViewById(R.id.female)).isChecked());
		click(two, R.id.next);
		final RegisterThreeActivity three = follow(RegisterThreeActivity.class);
		click(three, R.id.choose_school);
		ChooseSchoolActivity choose = follow(ChooseSchoolActivity.class);
		// The list row at index 2 is picked, and returnTo then hands that choice back to step
		// three.
		shadowOf((ListView) choose.findViewById(R.id.listview)).performItemClick(2);
		returnTo(three, choose);
		assertEquals("南江师范大学", ((TextView) three.findViewById(R.id.choose_school)).getText().toString());
		click(three, R.id.start);
		waitFor("registered and logged in", new Cond() {
			public boolean holds() {
				return three.isFinishing();
			}
		});
		returnTo(two, three);
		returnTo(one, two);
		returnTo(login, one);
		assertEquals(Activity.RESULT_OK, resultCode(login));
		assertEquals("微信小兜", BaseApplication.loginReceive.nickname);
		assertEquals("2", BaseApplication.loginReceive.sex);
		// The campus picked at index 2 has id "3".
		assertEquals("3", BaseApplication.loginReceive.school_id);
		// The new account is marked as bound to WeChat.
		assertEquals("1", BaseApplication.loginReceive.is_wx_id_binding);
		// the WeChat account now logs in to the new user
		assertEquals(BaseApplication.loginReceive.user_id, call("LOGIN", "wx_id", wx).get("user_id").getAsString());
	}
}
