/*
 * Tests the splash and MainActivity against the in-process server. The splash tests launch the
 * manifest's launcher activity and wait for the next started intent. One compares the reference
 * data the application kept with the PUB_DATA and PUB_SCHOOLLIST replies; others make the server
 * fail or drop a list and check that the splash closes with a toast and opens nothing. The
 * MainActivity tests tap tabs through the window, check which fragment fills main_fragment, follow
 * the login redirect and press back. One test checks that StrictMode's file-Uri penalty survives
 * the application's onCreate.
 */
package com.cyveno.doudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.FileUriExposedException;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.NewoldDegree;
import com.cyveno.doudou.entity.ReportInfo;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.StartActivity;
import com.cyveno.doudou.ui.collect.CollectFragment;
import com.cyveno.doudou.ui.index.IndexFragment;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.index.Info.GoodsClassifyInfo;
import com.cyveno.doudou.ui.index.Info.GoodsInfo;
import com.cyveno.doudou.ui.index.Info.School;
import com.cyveno.doudou.ui.info.InfoFragment;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.MineFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyveno.server.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** The splash (StartActivity) and the main tab host (MainActivity). */
public class StartTest extends AppTestBase {

	private static StartActivity launch() throws Exception {
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The class comes from the launcher intent, so if the manifest's launcher were not
		// StartActivity this cast would fail the test.
		return (StartActivity) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	@Test
	public void splashLoadsReferenceDataAndOpensMain() throws Exception {
		final StartActivity splash = launch();
		final Intent[] next = new Intent[1];
		waitFor("MainActivity", new Cond() {
			public boolean holds() {
				// nextStarted pops the intent, so it is saved here; a second call would return
				// null.
				return (next[0] = nextStarted()) != null;
			}
		});
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(View.GONE, splash.findViewById(R.id.loading_layout).getVisibility());

		BaseApplication a = (BaseApplication) app();
		JsonObject data = call("PUB_DATA");
		// Both strings are built field by field with the same separators, so one equality check
		// covers every list. A school with id 1, name A and latitude 30.5 adds "1A30.5," to each
		// side.
		StringBuilder app = new StringBuilder(), srv = new StringBuilder();
		for (School s : a.getSchoolList()) app.append(s.schoolId).append(s.schoolName).append(s.latitude).append(',');
		for (JsonElement e : call("PUB_SCHOOLLIST").getAsJsonArray("school_list")) srv.append(f(e, "schoolId")).append(f(e, "schoolName")).append(f(e, "latitude")).append(',');
		for (NewoldDegree d : a.getNewoldList()) app.append(d.degree_id).append(d.degree_name).append(d.degree_remark).append(',');
		for (JsonElement e : data.getAsJsonArray("newold_degree_list")) srv.append(f(e, "degree_id")).append(f(e, "degree_name")).append(f(e, "degree_remark")).append(',');
		for (GoodsClassifyInfo c : a.getGoodsClassList()) {
			app.append(c.type_id).append(c.type_name).append('[');
			for (GoodsInfo g : c.goodsList) app.append(g.goods_id).append(g.goods_name).append(g.goods_image).append(',');
		}
		for (JsonElement e : data.getAsJsonArray("goods_type_list")) {
			srv.append(f(e, "goods_type_id")).append(f(e, "goods_type_name")).append('[');
			for (JsonElement g : e.getAsJsonObject().getAsJsonArray("child_goods_type_list"))
				srv.append(f(g, "goods_type_id")).append(f(g, "goods_type_name")).append(f(g, "goods_type_pic_url")).append(',');
		}
		for (ReportInfo r : a.getReportInfoList()) app.append(r.report_id).append(r.report_name).append(',');
		for (JsonElement e : data.getAsJsonArray("report_list")) srv.append(f(e, "report_id")).append(f(e, "report_name")).append(',');
		app.append(a.getService_rate()).append(BaseApplication.is_choose_school);
		srv.append(f(data, "service_rate")).append(f(data, "is_choose_school"));
		assertEquals(srv.toString(), app.toString());
		// Guards against both sides being empty, which would make the equality check pass with
		// nothing loaded.
		assertTrue(app.length() > 200);
	}

	private static String f(JsonElement e, String k) {
		// A missing key makes get return null, so getAsString throws and the test fails here
		// instead of silently skipping the field.
		return e.getAsJsonObject().get(k).getAsString();
	}

	@Test
	public void splashToastsServerFailureAndCloses() throws Exception {
		// Only the next PUB_DATA call answers with this failure message; later calls are served as
		// usual.
		server.failNext("PUB_DATA", "系统维护中，请稍后再试！");
		StartActivity splash = launch();
		waitForToast("系统维护中，请稍后再试！");
		assertTrue(splash.isFinishing());
		assertEquals(View.GONE, splash.findViewById(R.id.loading_layout).getVisibility());
		// After the wait, null means no late answer went on to open MainActivity.
		settle(2000); // the other answers and the animation's end
		assertNull(nextStarted());
	}

	@Test
	public void splashClosesWhenReferenceDataLacksAList() throws Exception {
		Field st = Server.class.getDeclaredField("st");
		st.setAccessible(true);
		Object store = st.get(server);
		Field ref = store.getClass().getDeclaredField("ref");
		ref.setAccessible(true);
		JsonObject data = (JsonObject) ref.get(store);
		// The server is static and shared by every test in this JVM, so the entry must go back
		// even if an assertion fails; the finally below does this.
		JsonElement reports = data.remove("report_reasons"); // PUB_DATA without report_list
		try {
			StartActivity splash = launch();
			waitForToast("数据解析失败");
			assertTrue(splash.isFinishing());
			settle(2000); // the other answers and the animation's end
			assertNull(nextStarted());
		} finally {
			data.add("report_reasons", reports);
		}
	}

	@Test
	public void startUpKeepsThePlatformsFileUriCheck() throws Exception {
		StrictMode.VmPolicy before = StrictMode.getVmPolicy();
		// The penalty is set before the application's onCreate runs again, so the test shows
		// whether start-up replaces the VM policy.
		StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null); // the platform's, before the app starts (target 24+)
		try {
			app().onCreate();
			app().startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app().getCacheDir(), "a.jpg")))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Reached only when startActivity returns without the platform's exception.
			fail("a file:// Uri went out to another app");
		} catch (FileUriExposedException e) {
			// still stopped
		} finally {
			// Restores the earlier policy so the death penalty does not carry into other tests.
			StrictMode.setVmPolicy(before);
		}
	}

	private static MainActivity main() {
		// Builds MainActivity directly, without the splash; the idle lets the first fragment's
		// transaction and posted work run.
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	/** A finger's tap on the view, through the window. */
	private static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point 50 ms apart make a click. The idle then commits the
		// fragment switch the click starts.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment shown(MainActivity m) {
		return m.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}

	@Test
	public void tabsSwitchFragments() throws Exception {
		// Signed in before MainActivity is built, so the tabs find the login state already set.
		signIn("13800000000", "123456");
		MainActivity m = main();
		assertTrue(shown(m) instanceof IndexFragment);
		tap(m, R.id.tab_collect);
		assertTrue(shown(m) instanceof CollectFragment);
		tap(m, R.id.tab_info);
		assertTrue(shown(m) instanceof InfoFragment);
		tap(m, R.id.tab_mine);
		assertTrue(shown(m) instanceof MineFragment);
		tap(m, R.id.tab_index);
		assertTrue(shown(m) instanceof IndexFragment);
		// This tab starts IssueGoodsActivity instead of swapping the fragment; "befrom" names the
		// screen that sent it.
		tap(m, R.id.tab_releree);
		Intent i = nextStarted();
		assertEquals(IssueGoodsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("MainActivity", i.getStringExtra("befrom"));
	}

	private static Intent loginAsked(MainActivity m, int tab) {
		tap(m, tab);
		Intent i = nextStarted();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("MainActivity", i.getStringExtra("befrom"));
		// A refused tab must leave the home tab checked rather than the tapped button.
		assertTrue("the home tab stays", ((RadioButton) m.findViewById(R.id.tab_index)).isChecked());
		assertTrue(shown(m) instanceof IndexFragment);
		return i;
	}

	@Test
	public void loggedOutTabsAskForLoginThenOpen() throws Exception {
		// resetApp cleared loginReceive, so every tab except home should ask for a login.
		MainActivity m = main();
		loginAsked(m, R.id.tab_collect);
		loginAsked(m, R.id.tab_releree);
		Intent li = loginAsked(m, R.id.tab_info);
		final LoginActivity login = open(LoginActivity.class, li);
		((EditText) login.findViewById(R.id.user_name)).setText("13800000000");
		((EditText) login.findViewById(R.id.user_password)).setText("123456");
		click(login, R.id.login);
		waitFor("the login", new Cond() {
			public boolean holds() {
				return login.isFinishing();
			}
		});
		ShadowActivity sl = shadowOf(login);
		// The result goes back with the same intent MainActivity started, so the activity can tell
		// which tab asked for the login.
		shadowOf(m).receiveResult(li, sl.getResultCode(), sl.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// After a successful login, the tab the user first tapped is selected.
		assertTrue(((RadioButton) m.findViewById(R.id.tab_info)).isChecked());
		assertTrue(shown(m) instanceof InfoFragment);
	}

	private static boolean back(MainActivity m) {
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		return m.isFinishing();
	}

	@Test
	public void backTwiceWithinThreeSecondsCloses() {
		MainActivity m = main();
		// First press at time 0: MainActivity stays open and shows the reminder toast.
		assertFalse(back(m));
		assertEquals("再按一次退出兜兜", toast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		// 3100 ms later the earlier press is more than 3 s old, so this press only shows the toast
		// again.
		assertFalse("a press after 3 s only asks again", back(m));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// 2500 ms after the second press, within the 3 s window, so this press closes the
		// activity.
		assertTrue(back(m));
	}
}
