package com.cyveno.doudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.StartActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.Callback;
import com.cyveno.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Base of the app's tests: the back-end replacement runs in-process (the app reaches it through the
 * JVM's proxy setting, see the pom), the main looper is paused, so a test idles it until the app's
 * network answers have come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static Server server;

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			try {
				server = Server.start(Integer.getInteger("server.port", 18080));
			} catch (BindException e) {
				// another Robolectric sandbox of this run (e.g. native graphics) holds the port with its own server
				server = Server.start(0);
			}
		}
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** A Callback that ignores the answer. */
	protected static final Callback NO_CALLBACK = new Callback() {
		public void onSuccess() {
		}

		public void onError(int code, String error) {
		}

		public void onProgress(int progress, String status) {
		}
	};

	@Before
	public void resetApp() {
		BaseApplication.loginReceive = null;
		if (ChatClient.getInstance().isLoggedInBefore()) ChatClient.getInstance().logout(true, NO_CALLBACK);
		try { // the support FileProvider keeps the first test's file roots in a static cache
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_CONTACTS);
	}

	/**
	 * Lets the app's requests that the test left running answer now: an answer posted later would be run
	 * by the next test's start, before it has an application.
	 */
	@After
	public void finishRequests() throws Exception {
		Field f = CommonOkHttpClient.class.getDeclaredField("mOkHttpClient");
		f.setAccessible(true);
		Dispatcher requests = ((OkHttpClient) f.get(null)).dispatcher();
		waitFor("the requests left running", () -> requests.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Calls a service of the back end directly, as another client would (e.g. the other party of a
	 * deal); fields as name/value pairs. Returns the reply.
	 */
	protected static JsonObject call(String service, String... kv) throws IOException {
		FormBody.Builder form = new FormBody.Builder().add("service_name", service);
		for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
		Request req = new Request.Builder().url("http://127.0.0.1:" + server.port() + "/app/service.shtml")
				.post(form.build()).build();
		try (Response r = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(req).execute()) {
			return JsonParser.parseString(r.body().string()).getAsJsonObject();
		}
	}

	/**
	 * A new user (password 123456) of that school, registered and logged in through the server:
	 * "cust_id", user_id, "sessionid", sessionid, phone, chat name, nickname (see {@link #as}).
	 */
	protected static String[] newUser(String nick, String school) throws IOException {
		for (long n = System.nanoTime(); ; n += 7919) {
			String phone = "136" + String.format("%08d", n % 100000000L);
			if (!call("AUTHCODE", "phone", phone, "tos", "10", "authcode", "").get("success").getAsBoolean()) continue;
			call("REGISTER", "username", phone, "password", "123456", "authcode", server.lastAuthCode(phone),
					"nickname", nick, "sex", "1", "school_id", school);
			JsonObject r = call("LOGIN", "username", phone, "password", "123456");
			return new String[] {"cust_id", r.get("user_id").getAsString(), "sessionid", r.get("sessionid").getAsString(), phone,
					r.get("easemob_username").getAsString(), nick};
		}
	}

	/** A service called by that user (a {@link #newUser} session); fails the test unless it succeeds. */
	protected static JsonObject as(String[] who, String service, String... kv) throws IOException {
		String[] all = Arrays.copyOf(kv, kv.length + 4);
		System.arraycopy(who, 0, all, kv.length, 4);
		JsonObject r = call(service, all);
		assertEquals(r.toString(), "true", r.get("success").getAsString());
		return r;
	}

	/** Uploads a small picture as that user, as the app does (PUB_UPLOADIMAGE of that type); returns its pic_id. */
	protected static String upload(String[] who, String type) throws IOException {
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("service_name", "PUB_UPLOADIMAGE").addFormDataPart("type", type).addFormDataPart("business_no", "")
				.addFormDataPart("user_id", who[1]).addFormDataPart("sessionid", who[3])
				.addFormDataPart("Filedata", "a.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[] {1, 2, 3})).build();
		Request req = new Request.Builder().url("http://127.0.0.1:" + server.port() + "/app/service.shtml").post(body).build();
		try (Response r = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(req).execute()) {
			return JsonParser.parseString(r.body().string()).getAsJsonObject().get("pic_id").getAsString();
		}
	}

	/**
	 * A listing the seller publishes through the server (one photo, "九成新", 7 days), its deposit paid
	 * (the provider's notice: on sale) or not; returns its goods_id.
	 */
	protected static String publish(String[] seller, String title, String school, String smalltype, String price, boolean paid)
			throws IOException {
		String id = as(seller, "MY_GOODS_ISSUE", "goods_title", title, "goods_desc", "九成新", "school_id", school,
				"smalltype_id", smalltype, "price", price, "publish_days", "7", "goods_pic_ids", upload(seller, "1"))
				.get("goods_id").getAsString();
		if (paid) {
			as(seller, "PUB_PAY", "business_type", "2", "business_no", id, "payment", "2", "pay_amount", "100");
			server.notifyPaid(server.lastTradeNo());
		}
		return id;
	}

	/**
	 * Starts a test logged in, as a user who logged in earlier would (the saved session that
	 * MainActivity restores, the application's login state, the chat login).
	 */
	protected static LoginReceive signIn(String phone, String password) throws IOException {
		JsonObject reply = call("LOGIN", "username", phone, "password", password);
		assertEquals(reply.toString(), "true", reply.get("success").getAsString());
		LoginReceive user = new Gson().fromJson(reply, LoginReceive.class);
		app().getSharedPreferences("login.db", 0).edit().putString("loginReceive", new Gson().toJson(user)).commit();
		BaseApplication.loginReceive = user;
		((BaseApplication) app()).USER_LOGINING = true;
		((BaseApplication) app()).school_id = user.school_id;
		ChatClient.getInstance().login(user.easemob_username, "", NO_CALLBACK);
		return user;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public interface Cond {
		boolean holds() throws Exception;
	}

	/** Runs the main looper (its clock keeping pace with real time) until the condition holds, for at most 15 s. */
	public static void waitFor(String what, Cond cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				if (cond.holds()) return;
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets pending work run for a while (answers that should NOT change anything). */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The intent the activity (or the app) started last, popped; null if none. */
	protected static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Opens the activity the app started last, checking its class, and returns it created and resumed. */
	protected static <T extends Activity> T follow(Class<T> cls) {
		Intent i = nextStarted();
		assertNotNull("no activity was started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The MainActivity the last {@link #launchApp()} opened. */
	protected static ActivityController<MainActivity> mainController;

	/** Launches the app as the phone does (the manifest's launcher: the splash) and follows it to MainActivity. */
	protected static MainActivity launchApp() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(StartActivity.class, launch).setup();
		final Intent[] main = new Intent[1];
		waitFor("the splash to open MainActivity", new Cond() {
			public boolean holds() {
				return (main[0] = nextStarted()) != null;
			}
		});
		assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
		mainController = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
		return mainController.get();
	}

	/** The child closed: its result goes back to the screen that started it. */
	protected static void returnTo(Activity caller, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page at that address (or path), fetched from the server as the WebView would. */
	protected static String page(String url) throws IOException {
		Request req = new Request.Builder().url("http://127.0.0.1:" + server.port() + url.replaceFirst("^http://[^/]+", "")).build();
		try (Response r = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(req).execute()) {
			return r.body().string();
		}
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Checks the dialog shown last says that, and taps its sure button. */
	protected static void sure(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(text, text(d.getWindow().getDecorView(), R.id.dialog_content));
		d.findViewById(R.id.dialog_sure).performClick();
		settle(50);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(final String text) {
		waitFor("toast " + text, new Cond() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
