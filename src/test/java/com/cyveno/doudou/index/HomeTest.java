/*
 * Checks the home tab: the campus chosen from the location or the account, its activity images,
 * the recommended and newest lists, the marquee, the issue button, and paging by scroll or pull.
 * Lists are read by laying out the ListView's children and reading a row's text views, and waits
 * poll until server data has arrived, since it loads asynchronously.
 */
package com.cyveno.doudou.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.ChooseSchoolActivity;
import com.cyveno.doudou.ui.index.ClassfyGoodsListActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The home tab: campus, activity images, the newest and recommended listings, the marquee, refresh and paging. */
public class HomeTest extends IndexBase {

	/** The list shown (listview or new_listview), once its first row starts with that text. */
	static ListView list(final Activity m, final int id, final String first) {
		// "" as first matches any row, so this then only waits for the list to have content.
		waitFor("the list", () -> {
			ListView lv = (ListView) m.findViewById(id);
			return lv.getAdapter().getCount() > 0 && row(lv, 0, R.id.content).startsWith(first);
		});
		return (ListView) m.findViewById(id);
	}

	static String row(ListView lv, int i, int id) {
		// populateItems lays out the rows so getChildAt returns real children.
		shadowOf(lv).populateItems();
		return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
	}

	/** The first of the school's 4 activity images as the server has them. */
	static JsonObject firstActivity(String school) throws Exception {
		return call("PUB_GETIMAGE", "type", "3", "business_no", school).getAsJsonArray("pic_list").get(0).getAsJsonObject();
	}

	/** Waits until the first activity image opens the gathering page of that school's first activity; returns that intent. */
	static Intent assertActivity(final MainActivity m, final String school) throws Exception {
		final JsonObject act = firstActivity(school);
		final Intent[] i = new Intent[1];
		// The click is repeated inside the wait because the images load late; each poll takes the
		// started intent and checks the class, pic_id as goods_id, pic_name and the school.
		waitFor("the activity of school " + school, () -> {
			click(m, R.id.adv_image1);
			i[0] = nextStarted();
			return i[0].getComponent().getClassName().equals(ClassfyGoodsListActivity.class.getName())
					&& act.get("pic_id").getAsString().equals(i[0].getStringExtra("goods_id"))
					&& act.get("pic_name").getAsString().equals(i[0].getStringExtra("classfy_name")) && school.equals(i[0].getStringExtra("school_id"));
		});
		return i[0];
	}

	@Test
	public void homeOfTheNearestCampusListsItsListings() throws Exception {
		String title = "南江台灯" + System.nanoTime() % 100000;
		String id = newGoods(newUser("南江卖家", "3"), title, "3", "302");
		// These coordinates make launch pick 南江师范大学, the campus with school id 3.
		at(31.03, 121.45);
		MainActivity m = launch("南江师范大学");
		ListView recommended = list(m, R.id.listview, "");
		boolean in = false;
		// The whole recommended list is scanned because the listing's position in it is not fixed.
		for (int i = 0; i < recommended.getAdapter().getCount(); i++) in |= row(recommended, i, R.id.content).startsWith(title);
		assertTrue("recommended shows the listing", in);

		click(m, R.id.rb_new_arrival);
		ListView newest = list(m, R.id.new_listview, title);
		assertEquals("南江卖家", row(newest, 0, R.id.user_name));
		// A price of 2500 as published is shown as "25.00".
		assertEquals("25.00", row(newest, 0, R.id.price));
		shadowOf(newest).performItemClick(0);
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));

		View marquee = ((ViewGroup) m.findViewById(R.id.vmLayout)).getChildAt(0);
		assertTrue(((TextView) marquee.findViewById(R.id.content)).getText().toString().startsWith(title));
		assertEquals("刚刚", ((TextView) marquee.findViewById(R.id.time)).getText().toString());
		marquee.performClick();
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));

		assertActivity(m, "3");

		click(m, R.id.issue);
		Intent login = nextStarted();
		assertStarted(LoginActivity.class, login);
		// Issuing while logged out asks to log in first; an OK result then opens the issue screen
		// with befrom IndexFragment.
		shadowOf(m).receiveResult(login, Activity.RESULT_OK, new Intent());
		Intent issue = nextStarted();
		assertStarted(IssueGoodsActivity.class, issue);
		assertEquals("IndexFragment", issue.getStringExtra("befrom"));
	}

	@Test
	public void pickedCampusReloadsListingsAndActivities() throws Exception {
		String title = "东湖书架" + System.nanoTime() % 100000;
		newGoods(newUser("东湖卖家", "1"), title, "1", "302");
		at(31.03, 121.45);
		MainActivity m = launch("南江师范大学");
		list(m, R.id.listview, "");
		click(m, R.id.school_name);
		Intent pick = nextStarted();
		ChooseSchoolActivity choose = open(ChooseSchoolActivity.class, pick);
		ListView schools = (ListView) choose.findViewById(R.id.listview);
		// The campus picker lists three schools, with 东湖大学 (school id 1) first.
		assertEquals(3, schools.getAdapter().getCount());
		assertEquals("东湖大学", row(schools, 0, R.id.text));
		shadowOf(schools).performItemClick(0);
		assertTrue(choose.isFinishing());
		// The picker's result code and intent are handed to the main screen, which switches campus
		// and reloads its lists and images.
		shadowOf(m).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("东湖大学", text(m, R.id.school_name));
		click(m, R.id.rb_new_arrival);
		list(m, R.id.new_listview, title);
		assertActivity(m, "1");
	}

	@Test
	public void loggedInHomeIsTheAccountsCampus() throws Exception {
		signIn(newUser("西山同学", "2")[4], PWD);
		at(31.03, 121.45);
		// The same coordinates that give 南江师范大学 elsewhere are used here, so the expected 西山理工学院
		// can only come from the account's school id 2.
		launch("西山理工学院");
	}

	@Test
	public void interruptedLocationRequestCountsAsRefused() {
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity m = open(MainActivity.class, new Intent());
		// Empty permission and result arrays, as an interrupted request returns, are treated as a
		// refusal and give the refusal toast.
		m.onRequestPermissionsResult(shadowOf(m).getLastRequestedPermission().requestCode, new String[0], new int[0]);
		assertEquals("您已拒绝兜兜获取位置信息的相关权限,导致无法准确定位！", toast());
	}

	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// A single touch event at x=100 and the given y, with down time and event time both now.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
	}

	@Test
	public void scrollingToTheEndLoadsMoreAndPullingRefreshes() throws Exception {
		String[] seller = newUser("西山卖家", "2");
		for (int i = 0; i < 10; i++) newGoods(seller, "西山旧物" + i, "2", "303");
		// Two pages of 10 show at most 20 rows: with 14 listings on the campus it is 14, with 37
		// it is 20.
		final int more = Math.min(20, call("PUB_GOODS_LIST", "type", "1", "school_id", "2", "page_now", "1", "page_size", "100")
				.get("row_count").getAsInt());
		at(40.0, 116.3);
		final MainActivity m = launch("西山理工学院");
		click(m, R.id.rb_new_arrival);
		final ListView newest = list(m, R.id.new_listview, "西山旧物");
		assertEquals(10, newest.getAdapter().getCount());
		settle(300);
		ScrollView sv = (ScrollView) m.findViewById(R.id.scrollview);
		// The offset is far past the content, and ScrollView clamps it to the bottom; the
		// ACTION_UP then triggers loading the next page.
		sv.scrollTo(0, Integer.MAX_VALUE >> 2);
		touch(sv, MotionEvent.ACTION_UP, 100);
		waitFor("page 2", () -> newest.getAdapter().getCount() == more);

		String title = "西山新到" + System.nanoTime() % 100000;
		newGoods(seller, title, "2", "303");
		sv.scrollTo(0, 0);
		View refresh = m.findViewById(R.id.refreshView);
		// A drag from y=100 to y=600 then release pulls the refresh header down.
		touch(refresh, MotionEvent.ACTION_DOWN, 100);
		touch(refresh, MotionEvent.ACTION_MOVE, 600);
		touch(refresh, MotionEvent.ACTION_UP, 600);
		final TextView top = (TextView) ((ViewGroup) refresh).getChildAt(0);
		// Right after the release the header shows the loading hint.
		assertEquals(m.getString(R.string.xlistview_header_hint_loading), top.getText().toString());
		// Refreshing reloads the first page only, so the count is back to 10, with the new listing
		// at the top.
		assertEquals(10, list(m, R.id.new_listview, title).getAdapter().getCount());
		waitFor("the refresh to end", () -> top.getText().toString().equals(m.getString(R.string.xlistview_header_hint_normal)));
	}
}
