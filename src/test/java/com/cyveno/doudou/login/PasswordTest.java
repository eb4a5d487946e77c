/*
 * Covers password recovery, password change and phone-number change against the test server. Each
 * test that could alter an account registers a fresh one built by newPhone, so the shared
 * 13800000000 account that other tests log in with keeps its password and number. Verification
 * codes are not typed from a message: sendCode reads the last code the server logged for the
 * phone. After each flow the test checks the toast and which screens closed, then asks the server
 * through direct LOGIN calls which credentials now work. Changing or recovering the password while
 * logged in drops the local session and opens LoginActivity with a "befrom" extra that names the
 * screen causing it.
 */
package com.cyveno.doudou.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.login.FindPassWordActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.set.MineSetSafetyActivity;
import com.cyveno.doudou.ui.mine.set.MineSetUpdatePhoneActivity;
import com.cyveno.doudou.ui.mine.set.MineSetUpdatePwdActivity;

import org.junit.Test;

/** Find password, change password, change phone. */
public class PasswordTest extends AccountTestBase {

	/**
	 * Because a refused login leaves LoginActivity open, one login screen can be reused for a
	 * failing attempt followed by a succeeding one.
	 */
	private static void loginWith(LoginActivity login, String phone, String pwd, String toast) {
		type(login, R.id.user_name, phone);
		type(login, R.id.user_password, pwd);
		click(login, R.id.login);
		waitForToast(toast);
	}

	@Test
	public void findPasswordFromLogin() throws Exception {
		// newPhone builds "1370", three digits of the clock and a four-digit serial, for example
		// "13700420001", so each test gets an unregistered 11-digit number.
		String phone = newPhone();
		// The account is registered straight at the server, so the UI flow starts from an existing
		// account that has a known password.
		register(phone, "abc123");
		LoginActivity login = loginFromMine(launchApp());
		click(login, R.id.find_password);
		FindPassWordActivity find = follow(FindPassWordActivity.class);
		// sendCode types the phone, taps send and returns the code the server logged, which is
		// then typed as if it had been read from a message.
		type(find, R.id.code_edit, sendCode(find, R.id.phone_edit, phone));
		type(find, R.id.new_password, "new456");
		click(find, R.id.comfirm);
		waitForToast("找回密码成功！");
		assertTrue(find.isFinishing());
		// The user was not logged in, so recovery only closes its screen and starts nothing,
		// unlike the logged-in case further down.
		assertNull(nextStarted()); // not logged in: no login screen again
		// The login screen under the recovery screen is still open, so it is used to show the old
		// password is refused and the new one accepted.
		loginWith(login, phone, "abc123", "手机号或密码错误！");
		loginWith(login, phone, "new456", "登录成功");
	}

	@Test
	public void findPasswordRefusals() {
		// The screen is opened directly with an empty intent, because these checks do not depend
		// on how it was reached.
		FindPassWordActivity find = open(FindPassWordActivity.class, new Intent());
		type(find, R.id.phone_edit, "13512345678");
		click(find, R.id.send_code);
		// The server refuses to send a code to an unregistered number, so this toast comes back
		// asynchronously.
		waitForToast("该手机号码未注册！");
		// Tapping confirm with the code field empty shows that the code check comes before the
		// password check.
		click(find, R.id.comfirm);
		assertEquals("请输入验证码！", toast());
		type(find, R.id.code_edit, "123456");
		click(find, R.id.comfirm);
		// With a code typed but no new password, the password rule is the next check to fail.
		assertEquals("请输入6-32位英文、数字组合的密码！", toast());
		String code = sendCode(find, R.id.phone_edit, "13800000000");
		// Picks a code sure to be wrong: if the server logged "000000" the test types "111111",
		// otherwise "000000", so the server rejects it whatever code it issued.
		type(find, R.id.code_edit, code.equals("000000") ? "111111" : "000000");
		type(find, R.id.new_password, "new456");
		click(find, R.id.comfirm);
		waitForToast("验证码错误或已过期！");
		assertFalse(find.isFinishing());
	}

	@Test
	public void changePasswordThenLogInAgain() throws Exception {
		String phone = newPhone();
		register(phone, "abc123");
		signIn(phone, "abc123");
		// signIn has already set up the session, so the safety screen can be opened directly
		// instead of going through the mine tab.
		MineSetSafetyActivity safety = open(MineSetSafetyActivity.class, new Intent());
		click(safety, R.id.update_pwd);
		MineSetUpdatePwdActivity pwd = follow(MineSetUpdatePwdActivity.class);
		type(pwd, R.id.old_password, "abc123");
		type(pwd, R.id.new_password, "new456");
		type(pwd, R.id.new_password2, "new456");
		click(pwd, R.id.comfirm);
		waitForToast("密码修改成功，请重新登录！");
		// A successful change closes both the change screen and the safety screen that opened it.
		assertTrue(pwd.isFinishing());
		assertTrue(safety.isFinishing());
		// The session is ended locally after a password change, so the user has to log in again
		// with the new password.
		assertFalse(((BaseApplication) app()).USER_LOGINING);
		assertEquals("", app().getSharedPreferences("login.db", 0).getString("loginReceive", ""));
		LoginActivity login = follow(LoginActivity.class);
		assertEquals("MineSetUpdatePwdActivity", login.getIntent().getStringExtra("befrom"));
		loginWith(login, phone, "abc123", "手机号或密码错误！");
		loginWith(login, phone, "new456", "登录成功");
		// Logging in from this path starts MainActivity, because the screen that asked for the
		// login has closed.
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void changePasswordRefusals() throws Exception {
		String phone = newPhone();
		register(phone, "abc123");
		signIn(phone, "abc123");
		MineSetUpdatePwdActivity pwd = open(MineSetUpdatePwdActivity.class, new Intent());
		// With every field empty, the old-password check fires first.
		click(pwd, R.id.comfirm);
		assertEquals("请输入原密码！", toast());
		// "abc124" is a wrong old password, but only the server can tell, so the 5-character new
		// password "new45" fails the local rule first.
		type(pwd, R.id.old_password, "abc124");
		type(pwd, R.id.new_password, "new45");
		click(pwd, R.id.comfirm);
		assertEquals("请输入6-32位英文、数字组合的新密码！", toast());
		type(pwd, R.id.new_password, "new456");
		click(pwd, R.id.comfirm);
		// The new password is valid now, so the empty confirmation field is what fails next.
		assertEquals("请再次输入新密码！", toast());
		type(pwd, R.id.new_password2, "new457");
		click(pwd, R.id.comfirm);
		// "new456" and "new457" differ, so the match check refuses them.
		assertEquals("两次密码输入不一致，请重新输入！", toast());
		type(pwd, R.id.new_password2, "new456");
		click(pwd, R.id.comfirm);
		// Every local check passes, and the server refuses the wrong old password.
		waitForToast("原密码错误！");
		assertFalse(pwd.isFinishing());
		// A refused change keeps the user logged in.
		assertTrue(((BaseApplication) app()).USER_LOGINING);
		// The server confirms the password was not changed: the new one still fails to log in.
		assertEquals("false", call("LOGIN", "username", phone, "password", "new456").get("success").getAsString());
	}

	@Test
	public void findPasswordWhileLoggedInLogsOut() throws Exception {
		String phone = newPhone();
		register(phone, "abc123");
		signIn(phone, "abc123");
		MineSetUpdatePwdActivity pwd = open(MineSetUpdatePwdActivity.class, new Intent());
		// Recovery can also be reached from the change-password screen while the user is logged
		// in.
		click(pwd, R.id.find_password);
		FindPassWordActivity find = follow(FindPassWordActivity.class);
		type(find, R.id.code_edit, sendCode(find, R.id.phone_edit, phone));
		type(find, R.id.new_password, "new456");
		click(find, R.id.comfirm);
		waitForToast("找回密码成功！");
		// Recovering while logged in closes the screen it came from as well.
		assertTrue(pwd.isFinishing());
		assertFalse(((BaseApplication) app()).USER_LOGINING);
		assertEquals("", app().getSharedPreferences("login.db", 0).getString("loginReceive", ""));
		// The login screen opened afterwards is marked as coming from the recovery screen.
		assertEquals("FindPassWordActivity", follow(LoginActivity.class).getIntent().getStringExtra("befrom"));
	}

	@Test
	public void changePhone() throws Exception {
		// Two fresh numbers: the first is registered, the second stays unregistered so it can
		// become the new number.
		String phone = newPhone(), phone2 = newPhone();
		register(phone, "abc123");
		signIn(phone, "abc123");
		MineSetSafetyActivity safety = open(MineSetSafetyActivity.class, new Intent());
		click(safety, R.id.phone_band);
		MineSetUpdatePhoneActivity change = follow(MineSetUpdatePhoneActivity.class);
		// The current account's password confirms the change.
		type(change, R.id.password, "abc123");
		// The verification code is sent to the new number, not the old one.
		type(change, R.id.code_edit, sendCode(change, R.id.phone_new, phone2));
		click(change, R.id.comfirm);
		waitForToast("修改绑定手机成功！");
		assertTrue(change.isFinishing());
		// Once changed, the old number no longer logs in, while the new one works with the same
		// password.
		assertEquals("false", call("LOGIN", "username", phone, "password", "abc123").get("success").getAsString());
		assertEquals("true", call("LOGIN", "username", phone2, "password", "abc123").get("success").getAsString());
	}

	@Test
	public void changePhoneRefusals() throws Exception {
		String phone = newPhone(), phone2 = newPhone();
		register(phone, "abc123");
		signIn(phone, "abc123");
		MineSetUpdatePhoneActivity change = open(MineSetUpdatePhoneActivity.class, new Intent());
		// Sending a code with no new number typed is refused locally.
		click(change, R.id.send_code);
		assertEquals("请输入新手机号码！", toast());
		type(change, R.id.phone_new, "13900000000");
		click(change, R.id.send_code);
		// 13800000000 is already registered, so the server refuses to send a code for it.
		waitForToast("该手机号码已注册！");
		click(change, R.id.comfirm);
		// Confirm checks the login password before anything else.
		assertEquals("请输入登录密码！", toast());
		type(change, R.id.password, "abc123");
		// The number is cleared so the check after the password, the phone check, is the one that
		// fires.
		type(change, R.id.phone_new, "");
		click(change, R.id.comfirm);
		assertEquals("请输入手机号码！", toast());
		type(change, R.id.phone_new, phone2);
		click(change, R.id.comfirm);
		// The number is valid now, so the missing code is the next refusal.
		assertEquals("请输入验证码！", toast());
		String code = sendCode(change, R.id.phone_new, phone2);
		type(change, R.id.code_edit, code);
		// The code is real but the password is wrong, so the server refuses on the password.
		type(change, R.id.password, "abc124");
		click(change, R.id.comfirm);
		waitForToast("登录密码错误！");
		type(change, R.id.password, "abc123");
		// Same wrong-code choice as in the recovery test: the opposite of whatever code the server
		// issued.
		type(change, R.id.code_edit, code.equals("000000") ? "111111" : "000000");
		click(change, R.id.comfirm);
		waitForToast("验证码错误或已过期！");
		assertFalse(change.isFinishing());
		// After all the refusals the old number still logs in, so nothing changed.
		assertEquals("true", call("LOGIN", "username", phone, "password", "abc123").get("success").getAsString());
	}
}
