package com.cyveno.doudou.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.google.gson.JsonObject;

import java.io.IOException;

/** Helpers of the account tests: the app started from its launcher, typing, fresh accounts. */
abstract class AccountTestBase extends AppTestBase {
	private static int serial;

	/** MainActivity comes to the front again (a screen above it closed). */
	static void resume() {
		mainController.pause().resume();
	}

	/** Types the phone, taps "获取验证码" and returns the code the server logged. */
	static String sendCode(final Activity a, int phoneId, String phone) {
		type(a, phoneId, phone);
		click(a, R.id.send_code);
		waitFor("the code to be sent", new Cond() {
			public boolean holds() {
				return !a.findViewById(R.id.send_code).isEnabled();
			}
		});
		return server.lastAuthCode(phone);
	}

	/** Waits until the activity has started another one, and returns it created. */
	static <T extends Activity> T waitStarted(Class<T> cls) {
		waitFor(cls.getSimpleName(), new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		return follow(cls);
	}

	/** The mine tab's "login" entry: LoginActivity as MineFragment opens it. */
	static LoginActivity loginFromMine(MainActivity main) {
		click(main, R.id.tab_mine);
		click(main, R.id.goto_login);
		return follow(LoginActivity.class);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A phone number no test has used yet. */
	static String newPhone() {
		return String.format("1370%03d%04d", (int) (System.nanoTime() % 1000), ++serial);
	}

	/** Registers an account directly at the server (as if done earlier on another phone). */
	static void register(String phone, String pwd) throws IOException {
		call("AUTHCODE", "phone", phone, "tos", "10", "authcode", "");
		JsonObject r = call("REGISTER", "username", phone, "password", pwd, "authcode", server.lastAuthCode(phone),
				"nickname", "测试" + phone.substring(7), "sex", "1", "school_id", "");
		assertEquals(r.toString(), "true", r.get("success").getAsString());
	}

	static int resultCode(Activity a) {
		return shadowOf(a).getResultCode();
	}
}
