/*
 * Drives the three registration steps: RegisterOneActivity takes phone, code and password,
 * RegisterTwoActivity takes nickname and sex, and RegisterThreeActivity takes the campus. The full
 * run fakes a last known GPS position through Robolectric's location manager so that step three
 * fills in the nearest campus; another test denies the location permissions to see the fallback
 * campus. On success step three finishes, and returnTo hands each screen's result to the one below
 * it until LoginActivity finishes with RESULT_OK, with the new user logged in locally, on chat and
 * in login.db. Other tests cover step one's refusals, the dialog shown for an already registered
 * phone, the terms link and checkbox, and that the campus screen stops and releases its location
 * client once destroyed.
 */
package com.cyveno.doudou.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.login.RegisterInfoActivity;
import com.cyveno.doudou.ui.login.RegisterOneActivity;
import com.cyveno.doudou.ui.login.RegisterThreeActivity;
import com.cyveno.doudou.ui.login.RegisterTwoActivity;
import com.cyveno.doudou.ui.login.info.RegisterInfo;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Registration: phone and code, nickname and sex, campus, then logged in. */
public class RegisterTest extends AccountTestBase {

	@Test
	public void registerFromLoginAndComeBackLoggedIn() {
		// The position has a current time so that it reads as a fresh last known location when the
		// campus screen asks for it.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.0049);
		here.setLongitude(116.3237); // 西山理工学院
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MainActivity main = launchApp();
		ChatClient.getInstance().login("dd13900000000", "", NO_CALLBACK); // left by a user whose session ran out
		LoginActivity login = loginFromMine(main);
		click(login, R.id.register);
		RegisterOneActivity one = follow(RegisterOneActivity.class);
		String phone = newPhone();
		String code = sendCode(one, R.id.phone_edit, phone);
		type(one, R.id.code_edit, code);
		type(one, R.id.new_password, "abc123");
		click(one, R.id.next);
		// Step two is started only after the server has checked the code, so the test waits for it
		// instead of following at once.
		RegisterTwoActivity two = waitStarted(RegisterTwoActivity.class);
		type(two, R.id.nickname_edit, "小兜");
		// Picking female is what later shows up as sex "2" in the stored session.
		click(two, R.id.female);
		click(two, R.id.next);
		// Step two starts step three without a server round trip, so it can be followed at once.
		final RegisterThreeActivity three = follow(RegisterThreeActivity.class);
		// Locating is asynchronous; the campus field changes only once the faked position has been
		// matched to the nearest campus.
		waitFor("the nearest campus", new Cond() {
			public boolean holds() {
				return "西山理工学院".equals(((TextView) three.findViewById(R.id.choose_school)).getText().toString());
			}
		});
		click(three, R.id.start);
		// Step three finishing is the sign that the server registered the account and the app
		// logged it in.
		waitFor("registered and logged in", new Cond() {
			public boolean holds() {
				return three.isFinishing();
			}
		});
		// Each returnTo hands one screen's result to the screen below it; the chain ends at
		// LoginActivity, which then finishes with RESULT_OK.
		returnTo(two, three);
		returnTo(one, two);
		returnTo(login, one);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, resultCode(login));
		assertTrue(((BaseApplication) app()).USER_LOGINING);
		assertEquals("小兜", BaseApplication.loginReceive.nickname);
		assertEquals("2", BaseApplication.loginReceive.sex);
		// The campus matched from the faked position has id "2".
		assertEquals("2", BaseApplication.loginReceive.school_id);
		// The chat account is "dd" followed by the phone, for example "dd13700420001", replacing
		// the account signed in at the start.
		assertEquals("dd" + phone, EMClient.getInstance().getCurrentUser());
		assertTrue(app().getSharedPreferences("login.db", 0).getString("loginReceive", "").contains(phone));
	}

	@Test
	public void stepOneRefusals() {
		RegisterOneActivity one = open(RegisterOneActivity.class, new Intent());
		// Sending a code with no phone typed is refused locally.
		click(one, R.id.send_code);
		assertEquals("请输入手机号码！", toast());
		// Eleven digits but starting with "12", so the check looks at more than the length.
		type(one, R.id.phone_edit, "12345678901");
		click(one, R.id.send_code);
		assertEquals("手机号有误，请重新输入！", toast());
		type(one, R.id.phone_edit, "");
		click(one, R.id.next);
		assertEquals("请输入手机号码！", toast());
		// Seven digits, too short for a phone number.
		type(one, R.id.phone_edit, "1380000");
		click(one, R.id.next);
		assertEquals("手机号有误，请重新输入！", toast());
		String phone = newPhone();
		type(one, R.id.phone_edit, phone);
		click(one, R.id.next);
		// A well-formed phone with an empty code field stops at the code check.
		assertEquals("请输入验证码！", toast());
		type(one, R.id.code_edit, "000000");
		// "abc12" has 5 characters, below the 6 to 32 rule.
		type(one, R.id.new_password, "abc12");
		click(one, R.id.next);
		assertEquals("请输入6-32位英文、数字组合的密码！", toast());
		String code = sendCode(one, R.id.phone_edit, phone);
		// A wrong code is picked as the opposite of whatever the server issued, so only the server
		// can refuse it.
		type(one, R.id.code_edit, code.equals("000000") ? "111111" : "000000");
		type(one, R.id.new_password, "abc123");
		click(one, R.id.next);
		waitForToast("验证码错误或已过期！");
		// A refusal starts no step two.
		assertNull(nextStarted());
	}

	@Test
	public void registeredPhoneOffersLogin() {
		RegisterOneActivity one = open(RegisterOneActivity.class, new Intent());
		type(one, R.id.phone_edit, "13800000000");
		// For a registered number the server's answer opens a dialog instead of a toast, so the
		// test waits for it to show.
		click(one, R.id.send_code);
		waitFor("the dialog", new Cond() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("该手机号码已注册！请登录", ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
		TextView sure = (TextView) d.findViewById(R.id.dialog_sure);
		assertEquals("登录", sure.getText().toString());
		// Tapping the dialog's login button closes step one, leaving the user on the login screen
		// below it.
		sure.performClick();
		assertTrue(one.isFinishing());
	}

	@Test
	public void agreementAndCheckBox() {
		RegisterOneActivity one = open(RegisterOneActivity.class, new Intent());
		TextView text = (TextView) one.findViewById(R.id.text);
		// The terms link is a ClickableSpan inside the text view; the first span must cover
		// exactly the bracketed title.
		ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals("《兜兜用户服务条款》", text.getText().subSequence(((Spanned) text.getText()).getSpanStart(spans[0]),
				((Spanned) text.getText()).getSpanEnd(spans[0])).toString());
		// The test calls the span's onClick, as a tap on the link would.
		spans[0].onClick(text);
		RegisterInfoActivity info = follow(RegisterInfoActivity.class);
		// The terms screen shows the title without the brackets.
		assertEquals("兜兜用户服务条款", ((TextView) info.findViewById(R.id.title)).getText().toString());
		// The checkbox starts checked: the first tap unchecks it and makes next unclickable, the
		// second tap checks it again.
		click(one, R.id.check);
		assertFalse(one.findViewById(R.id.next).isClickable());
		click(one, R.id.check);
		assertTrue(one.findViewById(R.id.next).isClickable());
	}

	@Test
	public void noNicknameNoLocationAndRefusedRegistration() throws Exception {
		launchApp(); // the splash loads the campus list
		RegisterOneActivity one = open(RegisterOneActivity.class, new Intent());
		String phone = newPhone();
		type(one, R.id.code_edit, sendCode(one, R.id.phone_edit, phone));
		type(one, R.id.new_password, "abc123");
		click(one, R.id.next);
		RegisterTwoActivity two = waitStarted(RegisterTwoActivity.class);
		// Next with no nickname is refused before step three opens.
		click(two, R.id.next);
		assertEquals("请输入昵称！", toast());
		type(two, R.id.nickname_edit, "小兜");
		// Permissions are denied before step three opens, so that the screen has to request them.
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		click(two, R.id.next);
		RegisterThreeActivity three = follow(RegisterThreeActivity.class);
		// Robolectric records the permission request, and the test answers it with one DENIED
		// entry for each of the two requested permissions.
		ShadowActivity.PermissionsRequest req = shadowOf(three).getLastRequestedPermission();
		three.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals("您已拒绝兜兜获取位置信息的相关权限！", toast());
		// Without a location, the campus field shows this campus instead of a located one.
		assertEquals("东湖大学", ((TextView) three.findViewById(R.id.choose_school)).getText().toString());
		// meanwhile the phone was registered elsewhere
		call("REGISTER", "username", phone, "password", "xyz789", "authcode", server.lastAuthCode(phone), "nickname", "别人");
		click(three, R.id.start);
		// The server refuses because the phone was taken in the meantime, so step three stays open
		// and the user is not logged in.
		waitForToast("该手机号码已注册！");
		assertFalse(three.isFinishing());
		assertFalse(((BaseApplication) app()).USER_LOGINING);
	}

	@Test
	public void campusScreenStopsLocatingWhenClosed() {
		// Built directly with an empty RegisterInfo in the "info" extra; setup runs the screen up
		// to resumed, which starts locating.
		ActivityController<RegisterThreeActivity> c = Robolectric.buildActivity(RegisterThreeActivity.class,
				new Intent().putExtra("info", new RegisterInfo())).setup();
		LocationClient loc = RegisterThreeActivity.mLocClient;
		assertTrue(loc.isStarted());
		// The whole teardown runs, so that the destroy handling is reached.
		c.pause().stop().destroy();
		assertFalse(loc.isStarted());
		// The static client field is cleared as well, so it no longer holds anything from the
		// closed screen.
		assertNull(RegisterThreeActivity.mLocClient); // no longer holds the closed screen
	}
}
