package com.cyveno.doudou.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.R;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.login.LoginActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/** Helpers of the home/browsing tests: fresh users and listings, the app from its launcher, screens, pages and their bridge calls. */
abstract class IndexBase extends AppTestBase {
	static final String PWD = "123456";

	/** A listing (¥25.00) the seller publishes through the server: photo, publish, deposit paid; returns its goods_id. */
	static String newGoods(String[] seller, String title, String school, String smalltype) throws IOException {
		return publish(seller, title, school, smalltype, "2500", true);
	}

	/** The device's last known location. */
	static void at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Launches the app as from its icon, follows the splash to MainActivity and waits for the home tab's campus. */
	static MainActivity launch(String campus) {
		final MainActivity m = launchApp();
		waitFor("the campus " + campus, () -> text(m, R.id.school_name).equals(campus));
		return m;
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits until the app has started an activity (after a server answer), and returns its intent. */
	static Intent startedIntent() {
		waitFor("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
		return nextStarted();
	}

	static void assertStarted(Class<?> cls, Intent i) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
	}

	/** Waits until every request the app has sent is answered and its answer handled. */
	static void answered() throws Exception {
		Field f = CommonOkHttpClient.class.getDeclaredField("mOkHttpClient");
		f.setAccessible(true);
		final OkHttpClient c = (OkHttpClient) f.get(null);
		waitFor("the app's requests", () -> c.dispatcher().runningCallsCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item of the popup menu shown last. */
	static void popup(int item) {
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** Logs in on the login screen the app opened with that intent; returns its result code. */
	static int logIn(Intent toLogin, String phone) {
		assertStarted(LoginActivity.class, toLogin);
		final LoginActivity l = open(LoginActivity.class, toLogin);
		((EditText) l.findViewById(R.id.user_name)).setText(phone);
		((EditText) l.findViewById(R.id.user_password)).setText(PWD);
		click(l, R.id.login);
		waitFor("the login", () -> l.isFinishing());
		return shadowOf(l).getResultCode();
	}

	/** The address a WebView of the app loaded last (waits for it). */
	static String loaded(Activity a) {
		final WebView wv = (WebView) a.findViewById(R.id.wv1);
		waitFor("the page", () -> shadowOf(wv).getLastLoadedUrl() != null);
		return shadowOf(wv).getLastLoadedUrl();
	}

	/** A link of the page to another site opens in the browser, not in the WebView that has the bridge; one of its own site opens in place. */
	static void assertOtherSitesOutside(Activity a) {
		WebView wv = (WebView) a.findViewById(R.id.wv1);
		String page = loaded(a);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.example.com/a.html"));
		assertEquals(page, shadowOf(wv).getLastLoadedUrl());
		Intent out = nextStarted();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://www.example.com/a.html", out.getDataString());
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, page + "&page=2"));
		assertEquals(page + "&page=2", shadowOf(wv).getLastLoadedUrl());
	}

	/** The page's bridge call obj.method(...) whose arguments contain with (null: the first one), made on the object the app registered. */
	static void js(Activity a, String method, String with) throws Exception {
		WebView wv = (WebView) a.findViewById(R.id.wv1);
		Matcher m = Pattern.compile("obj\\." + method + "\\(((?:'(?:[^'\\\\]|\\\\.)*',?)*)\\)").matcher(page(shadowOf(wv).getLastLoadedUrl()));
		while (m.find()) {
			List<String> args = new ArrayList<String>();
			Matcher g = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(m.group(1));
			while (g.find()) args.add(g.group(1).replaceAll("\\\\(.)", "$1"));
			if (with != null && !args.contains(with)) continue;
			Object bridge = shadowOf(wv).getJavascriptInterface("obj");
			for (Method f : bridge.getClass().getMethods()) {
				if (!f.getName().equals(method)) continue;
				f.setAccessible(true);
				f.invoke(bridge, args.toArray());
			}
			return;
		}
		throw new AssertionError("no obj." + method + " with " + with + " on the page");
	}
}
