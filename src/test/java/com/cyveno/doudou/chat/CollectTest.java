/*
 * Drives the collect tab against the test server: a seller publishes a listing and the buyer
 * collects it through the API, then the test opens the tab, fetches the HTML its WebView loaded,
 * extracts the arguments of one bridge call with bridgeArgs and replays that call on the
 * registered "obj" interface through js. Each test then checks either the screen the call starts,
 * with its extras, or the toast it shows instead. Both the helper and the expired-session test
 * read the static CollectFragment.wv only after clicking the tab, and the login test also relies
 * on the static BaseApplication.loginReceive being replaced by a new login.
 */
package com.cyveno.doudou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.collect.CollectFragment;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.GoodsListActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;

import org.junit.Test;

/** The collect tab: the session probe, the page of collected listings and its bridge calls, the back key. */
public class CollectTest extends ChatTestBase {

	/** Opens the collect tab and waits for the page it loads. */
	private static WebView collectTab(MainActivity main) {
		// The tab is clicked first because the WebView is read from a static field of the
		// fragment; the page is not loaded at once but after a session check, so the wait polls
		// until any URL has been loaded.
		click(main, R.id.tab_collect);
		final WebView wv = CollectFragment.wv;
		waitFor("the collect page", new Cond() {
			public boolean holds() {
				return shadowOf(wv).getLastLoadedUrl() != null;
			}
		});
		return wv;
	}

	/** The user has collected a new listing of the seller's; returns its goods_id. */
	private static String collected(String[] buyer, String[] seller) throws Exception {
		String goods = newGoods(seller, "护眼台灯");
		// Collecting is done as the buyer through the API, before any screen opens, so the page
		// shows the listing on its first load.
		as(buyer, "MY_GOODS_DISPOSE", "type", "3", "goods_id", goods);
		return goods;
	}

	/**
	 * peekNextStartedActivity does not consume the intent, so the wait can poll it; nextStarted
	 * then takes it. This is for bridge calls that start a screen only after a server check,
	 * unlike toSimilarity, whose intent is read directly.
	 */
	private static Intent nextStartedSoon() {
		waitFor("the next screen", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		return nextStarted();
	}

	@Test
	public void collectedListingOpensDetailBuySimilarAndChat() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String id = collected(buyer, seller);
		LoginReceive me = signIn(buyer);
		WebView wv = collectTab(open(MainActivity.class, new Intent()));
		String url = shadowOf(wv).getLastLoadedUrl();
		// The page URL carries the app's current session id and tag=1, which the expired-session
		// test compares against after logging in again.
		assertEquals("http://203.0.113.10/client/my_collect_see.shtml?sid=" + me.sessionid + "&tag=1", url);
		String html = page(url);
		assertTrue(html.contains("护眼台灯"));
		Object obj = shadowOf(wv).getJavascriptInterface("obj");

		// bridgeArgs picks the call whose arguments include this goods_id; the later calls are
		// matched by the sub-category 302 that newGoods uses and by the seller's id, seller[1].
		js(obj, "toGoodsDetailAction", bridgeArgs(html, "toGoodsDetailAction", id));
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));

		js(obj, "toOrderConfirm", bridgeArgs(html, "toOrderConfirm", id));
		Intent buy = nextStartedSoon();
		assertEquals(ComfirmOrderActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(id, ((IndexGoods) buy.getSerializableExtra("goods")).goods_id);

		js(obj, "toSimilarity", bridgeArgs(html, "toSimilarity", "302"));
		Intent similar = nextStarted();
		assertEquals(GoodsListActivity.class.getName(), similar.getComponent().getClassName());
		assertEquals("302", similar.getStringExtra("goods_id"));

		js(obj, "toContactSeller", bridgeArgs(html, "toContactSeller", seller[1]));
		Intent chat = nextStartedSoon();
		assertEquals(InfoActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen gets the peer's chat name (index 5), the seller's nickname as linkname
		// and the buyer's own nickname as myname.
		assertEquals(seller[5], chat.getStringExtra("username"));
		assertEquals("卖家", chat.getStringExtra("linkname"));
		assertEquals("买家", chat.getStringExtra("myname"));
	}

	@Test
	public void expiredSessionGoesToLoginAndBackToThePage() throws Exception {
		LoginReceive me = signIn(newUser("买家"));
		// The session ends only on the server, so the app still opens the tab with the old session
		// id and the probe fails.
		call("LOGIN_OUT", "cust_id", me.user_id, "sessionid", me.sessionid);
		MainActivity main = open(MainActivity.class, new Intent());
		click(main, R.id.tab_collect);
		waitForToast("登录已失效，请重新登录！");
		// A failed probe loads no page at all; the toast and a login screen are all that happen.
		assertNull(shadowOf(CollectFragment.wv).getLastLoadedUrl());
		Intent toLogin = nextStarted();
		final LoginActivity login = open(LoginActivity.class, toLogin);
		((EditText) login.findViewById(R.id.user_name)).setText(me.user_name);
		((EditText) login.findViewById(R.id.user_password)).setText("123456");
		click(login, R.id.login);
		waitFor("the login", new Cond() {
			public boolean holds() {
				return login.isFinishing();
			}
		});
		// Robolectric does not deliver activity results by itself, so the login's result code is
		// handed to the main screen by hand, which makes the tab load again.
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		final String sid = BaseApplication.loginReceive.sessionid;
		// A fresh login issues a different session id, so the reload below can only match the new
		// one.
		assertTrue(!sid.equals(me.sessionid));
		final WebView wv = CollectFragment.wv;
		waitFor("the page again", new Cond() {
			public boolean holds() {
				return ("http://203.0.113.10/client/my_collect_see.shtml?sid=" + sid + "&tag=1").equals(shadowOf(wv).getLastLoadedUrl());
			}
		});
	}

	@Test
	public void listingTakenMeanwhileIsNotBought() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String id = collected(buyer, seller);
		signIn(buyer);
		WebView wv = collectTab(open(MainActivity.class, new Intent()));
		// The arguments are read while the listing is still on sale, then the order is placed, so
		// the bridge call acts on a stale page exactly as a user would.
		String[] buy = bridgeArgs(page(shadowOf(wv).getLastLoadedUrl()), "toOrderConfirm", id);
		order(buyer, id);
		js(shadowOf(wv).getJavascriptInterface("obj"), "toOrderConfirm", buy);
		waitForToast("对不起，该商品已被拍下!");
		assertNull(nextStarted());
	}

	@Test
	public void blockedSellerCannotBeContacted() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		collected(buyer, seller);
		signIn(buyer);
		WebView wv = collectTab(open(MainActivity.class, new Intent()));
		String[] contact = bridgeArgs(page(shadowOf(wv).getLastLoadedUrl()), "toContactSeller", seller[1]);
		Object obj = shadowOf(wv).getJavascriptInterface("obj");
		// Type 1 adds the seller to the buyer's blacklist; the same extracted arguments are reused
		// for both calls, so only the server state differs between them.
		as(buyer, "MY_BLACKLIST_EDIT", "type", "1", "user_ids", seller[1]);
		js(obj, "toContactSeller", contact);
		waitForToast("对不起，您已拉黑该用户，不能进行聊天！");
		// Type 2 removes the entry before the seller blocks the buyer, so the second toast is the
		// one for being blocked by the other side.
		as(buyer, "MY_BLACKLIST_EDIT", "type", "2", "user_ids", seller[1]);
		as(seller, "MY_BLACKLIST_EDIT", "type", "1", "user_ids", buyer[1]);
		js(obj, "toContactSeller", contact);
		waitForToast("对不起，对方已将你拉黑，不能进行聊天！");
		assertNull(nextStarted());
	}

	@Test
	public void backKeyGoesBackInThePageFirst() throws Exception {
		signIn(newUser("买家"));
		MainActivity main = open(MainActivity.class, new Intent());
		WebView wv = collectTab(main);
		for (String url : new String[] {shadowOf(wv).getLastLoadedUrl(), "http://203.0.113.10/a.shtml", "http://203.0.113.10/b.shtml"})
			shadowOf(wv).pushEntryToHistory(url); // the page's own links, as a real WebView keeps them
		// With history at entry 2 of 0..2, the page's backAction goes back once, to entry 1.
		js(shadowOf(wv).getJavascriptInterface("obj"), "backAction");
		// The bridge call's work is posted to the main looper, so it is run before the count is
		// checked.
		shadowOf(main.getMainLooper()).idle();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		// The back key goes back in the WebView while history remains: entry 1 to 0, count 2, and
		// no quit toast.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(wv).getGoBackInvocations());
		assertNull(toast());
		// At entry 0 there is no history left, so the key leaves the count at 2 and shows the quit
		// hint instead.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(wv).getGoBackInvocations());
		assertEquals(main.getString(R.string.center_quitapp), toast());
	}
}
