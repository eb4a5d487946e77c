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
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.GoodsListActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The collect tab: the page of collected listings and its bridge calls. */
public class CollectTest extends ChatTestBase {

	/** Opens the collect tab as the user and waits for the page it loads. */
	private WebView collectTab(MainActivity main) {
		click(main, R.id.tab_collect);
		final WebView wv = CollectFragment.wv;
		waitFor("the collect page", new Cond() {
			public boolean holds() {
				return shadowOf(wv).getLastLoadedUrl() != null;
			}
		});
		return wv;
	}

	@Test
	public void collectedListingOpensDetailBuySimilarAndChat() throws Exception {
		final JsonObject g = onSaleGoods();
		String id = g.get("goods_id").getAsString();
		LoginReceive me = signIn(BUYER, PWD);
		call(new String[] {"cust_id", me.user_id, "sessionid", me.sessionid}, "MY_GOODS_DISPOSE", "type", "3", "goods_id", id);
		MainActivity main = open(MainActivity.class, new Intent());
		WebView wv = collectTab(main);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertEquals("http://203.0.113.10/client/my_collect_see.shtml?sid=" + me.sessionid + "&tag=1", url);
		String html = page(url);
		assertTrue(html.contains(g.get("goods_title").getAsString()));
		Object obj = shadowOf(wv).getJavascriptInterface("obj");

		js(obj, "toGoodsDetailAction", bridgeArgs(html, "toGoodsDetailAction", id));
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));

		js(obj, "toOrderConfirm", bridgeArgs(html, "toOrderConfirm", id));
		waitFor("the order confirmation", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		Intent buy = nextStarted();
		assertEquals(ComfirmOrderActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(id, ((IndexGoods) buy.getSerializableExtra("goods")).goods_id);

		js(obj, "toSimilarity", bridgeArgs(html, "toSimilarity", g.get("smalltype_id").getAsString()));
		Intent similar = nextStarted();
		assertEquals(GoodsListActivity.class.getName(), similar.getComponent().getClassName());
		assertEquals(g.get("smalltype_id").getAsString(), similar.getStringExtra("goods_id"));

		js(obj, "toContactSeller", bridgeArgs(html, "toContactSeller", g.get("seller_id").getAsString()));
		waitFor("the chat", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		Intent chat = nextStarted();
		assertEquals(InfoActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(g.get("easemob_username").getAsString(), chat.getStringExtra("username"));
		assertEquals(g.get("nickname").getAsString(), chat.getStringExtra("linkname"));
		assertEquals(me.nickname, chat.getStringExtra("myname"));
	}

	@Test
	public void expiredSessionGoesToLoginAndBackToThePage() throws Exception {
		LoginReceive me = signIn(BUYER, PWD);
		call("LOGIN_OUT", "cust_id", me.user_id, "sessionid", me.sessionid);
		MainActivity main = open(MainActivity.class, new Intent());
		click(main, R.id.tab_collect);
		waitForToast("登录已失效，请重新登录！");
		assertNull(shadowOf(CollectFragment.wv).getLastLoadedUrl());
		Intent toLogin = nextStarted();
		LoginActivity login = open(LoginActivity.class, toLogin);
		((EditText) login.findViewById(R.id.user_name)).setText(BUYER);
		((EditText) login.findViewById(R.id.user_password)).setText(PWD);
		click(login, R.id.login);
		waitFor("the login", new Cond() {
			public boolean holds() {
				return login.isFinishing();
			}
		});
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		String sid = BaseApplication.loginReceive.sessionid;
		assertTrue(!sid.equals(me.sessionid));
		final WebView wv = CollectFragment.wv;
		waitFor("the page again", new Cond() {
			public boolean holds() {
				return shadowOf(wv).getLastLoadedUrl() != null;
			}
		});
		assertEquals("http://203.0.113.10/client/my_collect_see.shtml?sid=" + sid + "&tag=1", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void listingTakenMeanwhileIsNotBought() throws Exception {
		JsonObject g = onSaleGoods();
		String id = g.get("goods_id").getAsString();
		LoginReceive me = signIn(BUYER, PWD);
		String[] buyer = {"cust_id", me.user_id, "sessionid", me.sessionid};
		call(buyer, "MY_GOODS_DISPOSE", "type", "3", "goods_id", id);
		WebView wv = collectTab(open(MainActivity.class, new Intent()));
		String[] buy = bridgeArgs(page(shadowOf(wv).getLastLoadedUrl()), "toOrderConfirm", id);
		String orderNo = call(buyer, "MY_ORDER_CREATE_ORDER", "addr_id", address(buyer), "goods_id", id, "total_amount", "0",
				"coupon_id", "", "coupon_amount", "0").get("order_no").getAsString();
		try {
			js(shadowOf(wv).getJavascriptInterface("obj"), "toOrderConfirm", buy);
			waitForToast("对不起，该商品已被拍下!");
			assertNull(nextStarted());
		} finally {
			call(buyer, "MY_ORDER_DISPOSE", "order_no", orderNo, "type", "1");
		}
	}

	@Test
	public void blockedSellerCannotBeContacted() throws Exception {
		JsonObject g = onSaleGoods();
		String id = g.get("goods_id").getAsString(), sellerId = g.get("seller_id").getAsString();
		LoginReceive me = signIn(BUYER, PWD);
		String[] buyer = {"cust_id", me.user_id, "sessionid", me.sessionid}, seller = session(SELLER);
		call(buyer, "MY_GOODS_DISPOSE", "type", "3", "goods_id", id);
		WebView wv = collectTab(open(MainActivity.class, new Intent()));
		String[] contact = bridgeArgs(page(shadowOf(wv).getLastLoadedUrl()), "toContactSeller", sellerId);
		Object obj = shadowOf(wv).getJavascriptInterface("obj");
		try {
			call(buyer, "MY_BLACKLIST_EDIT", "type", "1", "user_ids", sellerId);
			js(obj, "toContactSeller", contact);
			waitForToast("对不起，您已拉黑该用户，不能进行聊天！");
			call(buyer, "MY_BLACKLIST_EDIT", "type", "2", "user_ids", sellerId);
			call(seller, "MY_BLACKLIST_EDIT", "type", "1", "user_ids", me.user_id);
			js(obj, "toContactSeller", contact);
			waitForToast("对不起，对方已将你拉黑，不能进行聊天！");
			assertNull(nextStarted());
		} finally {
			call(buyer, "MY_BLACKLIST_EDIT", "type", "2", "user_ids", sellerId);
			call(seller, "MY_BLACKLIST_EDIT", "type", "2", "user_ids", me.user_id);
		}
	}

	@Test
	public void backKeyGoesBackInThePageFirst() throws Exception {
		signIn(BUYER, PWD);
		MainActivity main = open(MainActivity.class, new Intent());
		WebView wv = collectTab(main);
		for (String url : new String[] {shadowOf(wv).getLastLoadedUrl(), "http://203.0.113.10/a.shtml", "http://203.0.113.10/b.shtml"})
			shadowOf(wv).pushEntryToHistory(url); // the page's own links, as a real WebView keeps them
		js(shadowOf(wv).getJavascriptInterface("obj"), "backAction");
		shadowOf(main.getMainLooper()).idle();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(wv).getGoBackInvocations());
		assertNull(toast());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(wv).getGoBackInvocations());
		assertEquals(main.getString(R.string.center_quitapp), toast());
	}
}
