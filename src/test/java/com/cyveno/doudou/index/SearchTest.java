/*
 * Tests drive the categories screen and the search screen, which is opened from the home tab or
 * directly with the extras the categories screen passes, and check the results page addresses and
 * bridge calls. The search history lives in the "goods_history.db" shared preferences as one
 * comma-separated string, newest first. Each entry is the term followed by one type character: "1"
 * for goods, "2" for users. The history tests seed that string, act, and read it back with
 * saved(). List sizes and names are compared against PUB_DATA.
 */
package com.cyveno.doudou.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.GoodsClassifyActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.GoodsListActivity;
import com.cyveno.doudou.ui.index.SearchActivity;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.google.gson.JsonArray;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Categories, search of goods and users with its history, and the results pages. */
public class SearchTest extends IndexBase {

	private static List<String> names(GridView g) {
		// settle(100) runs before the children are read, so the names reflect the latest
		// selection, as after the click on the "生活" category.
		settle(100);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) l.add(((TextView) g.getChildAt(i).findViewById(R.id.goods_name)).getText().toString());
		return l;
	}

	@Test
	public void subCategoryOpensItsListings() throws Exception {
		String id = newGoods(newUser("分类卖家", "3"), "分类台灯", "3", "302");
		at(31.03, 121.45);
		click(launch("南江师范大学"), R.id.all_classify);
		GoodsClassifyActivity c = follow(GoodsClassifyActivity.class);
		ListView one = (ListView) c.findViewById(R.id.one_classify_lv);
		GridView two = (GridView) c.findViewById(R.id.two_classify_lv);
		shadowOf(one).populateItems();
		JsonArray types = call("PUB_DATA").getAsJsonArray("goods_type_list");
		// One row per top-level type; the first row starts checked and the grid shows its child
		// types.
		assertEquals(types.size(), one.getAdapter().getCount());
		for (int i = 0; i < types.size(); i++)
			assertEquals(types.get(i).getAsJsonObject().get("goods_type_name").getAsString(), text(one.getChildAt(i), R.id.item_classify_cb));
		assertTrue(((CheckBox) one.getChildAt(0).findViewById(R.id.item_classify_cb)).isChecked());
		assertEquals(types.get(0).getAsJsonObject().getAsJsonArray("child_goods_type_list").size(), names(two).size());
		// The third row (index 2) is expected to be the "生活" category, which holds the "宿舍用品"
		// subcategory.
		CheckBox life = (CheckBox) one.getChildAt(2).findViewById(R.id.item_classify_cb);
		assertEquals("生活", life.getText().toString());
		life.performClick();
		List<String> sub = names(two);
		assertTrue(sub.toString(), sub.contains("宿舍用品"));
		// The subcategory opens results with gtype=302, the smalltype the listing was published
		// under, so the page must carry its bridge call.
		two.getChildAt(sub.indexOf("宿舍用品")).performClick();

		GoodsListActivity list = follow(GoodsListActivity.class);
		assertEquals("http://203.0.113.10/search/goods_result.shtml?sid=&school_id=3&gtype=302", loaded(list));
		js(list, "toGoodsDetailAction", id);
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));
	}

	@Test
	public void resultsLinkToAnotherSiteOpensInTheBrowser() {
		assertOtherSitesOutside(open(GoodsListActivity.class, new Intent(app(), GoodsListActivity.class).putExtra("school_id", "1")));
	}

	/** Types the text and presses the keyboard's search key: the results screen opens. */
	private static GoodsListActivity search(SearchActivity s, String text) {
		EditText et = (EditText) s.findViewById(R.id.search_et);
		et.setText(text);
		// The search key submits; the search screen finishes and the results screen opens.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(s.isFinishing());
		return follow(GoodsListActivity.class);
	}

	private static SearchActivity fromHome(MainActivity m) {
		click(m, R.id.search_edit);
		final SearchActivity s = follow(SearchActivity.class);
		// Waits for the history list's adapter before the screen is used.
		waitFor("the history", () -> ((ListView) s.findViewById(R.id.history_lv)).getAdapter() != null);
		return s;
	}

	@Test
	public void searchFindsGoodsAndUsers() throws Exception {
		// The nanoTime suffix gives a run-specific nickname and title, so the search matches this
		// run's user and listing, for example "搜搜4821" and "搜搜4821的台灯".
		String nick = "搜搜" + System.nanoTime() % 100000, title = nick + "的台灯";
		String[] seller = newUser(nick, "3");
		String id = newGoods(seller, title, "3", "302");
		at(31.03, 121.45);
		MainActivity m = launch("南江师范大学");
		SearchActivity s = fromHome(m);
		assertEquals("南江师范大学", text(s, R.id.school_name));
		GoodsListActivity list = search(s, title);
		// The goods search key is URL-encoded in GBK, not UTF-8.
		assertEquals("http://203.0.113.10/search/goods_result.shtml?sid=&school_id=3&search_key=" + URLEncoder.encode(title, "gbk"), loaded(list));
		js(list, "toGoodsDetailAction", id);
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));
		js(list, "toPersonalDetailAction", seller[1]);
		assertEquals(nick, follow(UserDetailActivity.class).getIntent().getStringExtra("nickname"));

		s = fromHome(m);
		click(s, R.id.serch_type_image);
		// The popup switches the search to users, which changes the hint and the results page;
		// only the address prefix is checked for the user search.
		popup(R.id.text_user);
		assertEquals("请输入用户昵称或手机号码", ((EditText) s.findViewById(R.id.search_et)).getHint().toString());
		list = search(s, nick);
		assertTrue(loaded(list).startsWith("http://203.0.113.10/search/client_result.shtml?sid=&school_id=3&search_key="));
		js(list, "toPersonalDetailAction", seller[1]);
		assertEquals(seller[1], follow(UserDetailActivity.class).getIntent().getStringExtra("userid"));

		ListView history = (ListView) fromHome(m).findViewById(R.id.history_lv);
		// Two searches give two entries: the user search, newest, at row 0 and the goods search at
		// row 1.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals(title, HomeTest.row(history, 1, R.id.item_history_tv));
		// A user entry shows its nickname in item_history_tv2; tapping it searches again with
		// search_type "2".
		TextView user = (TextView) history.getChildAt(0).findViewById(R.id.item_history_tv2);
		assertTrue(user.isShown());
		assertEquals(nick, user.getText().toString());
		user.performClick();
		Intent again = nextStarted();
		assertEquals("2", again.getStringExtra("search_type"));
		assertEquals(nick, again.getStringExtra("search_name"));
	}

	private static String saved() {
		return app().getSharedPreferences("goods_history.db", 0).getString("goods_history.db", "");
	}

	/** The search screen as the categories screen opens it, showing its history. */
	private static SearchActivity fromCategories() {
		return open(SearchActivity.class, new Intent(app(), SearchActivity.class).putExtra("befrom", "GoodsClassifyActivity").putExtra("school_id", "1"));
	}

	private static View historyRow(SearchActivity s, int i, int id) {
		ListView lv = (ListView) s.findViewById(R.id.history_lv);
		shadowOf(lv).populateItems();
		return lv.getChildAt(i).findViewById(id);
	}

	@Test
	public void historyKeepsTheTenNewestAndDeletes() throws Exception {
		// ten earlier goods searches (text + type digit), newest first
		app().getSharedPreferences("goods_history.db", 0).edit()
				.putString("goods_history.db", "旧01,旧11,旧21,旧31,旧41,旧51,旧61,旧71,旧81,旧91").commit();
		// The new entry "新词1" goes first and the oldest, "旧91", drops, so ten remain.
		search(fromCategories(), "新词");
		assertEquals("新词1,旧01,旧11,旧21,旧31,旧41,旧51,旧61,旧71,旧81", saved());

		// Row 3 is "旧21"; tapping it searches "旧2" without its type character and moves the entry
		// to the front without duplicating it.
		historyRow(fromCategories(), 3, R.id.item_history_tv).performClick();
		assertEquals("旧2", nextStarted().getStringExtra("search_name"));
		assertEquals("旧21,新词1,旧01,旧11,旧31,旧41,旧51,旧61,旧71,旧81", saved());

		SearchActivity s = fromCategories();
		// After that move, row 1 is "新词1"; deleting it leaves nine entries, both saved and listed.
		historyRow(s, 1, R.id.delete_history).performClick();
		assertEquals("旧21,旧01,旧11,旧31,旧41,旧51,旧61,旧71,旧81", saved());
		assertEquals(9, ((ListView) s.findViewById(R.id.history_lv)).getAdapter().getCount());
		// Clearing empties the saved string and hides the whole history block.
		click(s, R.id.clean_serch_history);
		assertEquals("", saved());
		assertFalse(s.findViewById(R.id.history_ll).isShown());
	}

	@Test
	public void termWithACommaLeavesTheHistoryWhole() throws Exception {
		app().getSharedPreferences("goods_history.db", 0).edit().putString("goods_history.db", "旧01").commit();
		// A term containing a comma is still searched as typed but is not saved, so the history
		// stays as seeded, with one row.
		assertEquals(",台灯", search(fromCategories(), ",台灯").getIntent().getStringExtra("search_name"));
		assertEquals("旧01", saved());
		assertEquals(1, ((ListView) fromCategories().findViewById(R.id.history_lv)).getAdapter().getCount());
	}
}
