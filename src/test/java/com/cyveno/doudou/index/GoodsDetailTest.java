/*
 * Checks the goods detail screen in each role: a buyer collects, contacts, shares and buys;
 * blocking or a rival order stops the buyer; the seller edits, takes off and deletes; a deleted
 * listing only shows a toast; and a logged-out viewer is sent to log in before collecting or
 * reporting. After each click the state is checked three ways: the screen's text, the javascript:
 * URL pushed into the page's WebView, and the server's own data.
 */
package com.cyveno.doudou.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.index.ReportActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Goods detail: the listing and its page, collect, contact, buy, share, report, and the seller's own actions. */
public class GoodsDetailTest extends IndexBase {

	/** The detail screen as a list opens it, once its listing has loaded. */
	static GoodsDetailActivity detail(String id) {
		// The screen is opened the way a list opens it, with only a goods_id extra, and is
		// returned once its listing has loaded.
		GoodsDetailActivity d = open(GoodsDetailActivity.class, new Intent(app(), GoodsDetailActivity.class).putExtra("goods_id", id));
		loaded(d);
		return d;
	}

	private static JsonObject goods(String[] who, String id) throws Exception {
		return as(who, "GOODS_DETAIL", "goods_id", id).getAsJsonObject("goods_detail");
	}

	private static String lastJs(Activity d) {
		return shadowOf((WebView) d.findViewById(R.id.wv1)).getLastLoadedUrl();
	}

	@Test
	public void buyerCollectsContactsSharesAndBuys() throws Exception {
		String[] seller = newUser("详情卖家", "1"), buyer = newUser("详情买家", "1");
		// The nanoTime suffix, below 100000, makes the title unlikely to match a listing left by
		// an earlier test.
		String title = "详情台灯" + System.nanoTime() % 100000;
		String id = newGoods(seller, title, "1", "302");
		LoginReceive me = signIn(buyer[4], PWD);
		GoodsDetailActivity d = detail(id);
		String url = lastJs(d);
		assertEquals("http://203.0.113.10/shop/goods_detail.shtml?sid=" + me.sessionid + "&gid=" + id, url);
		// The page defines clickExtraWant, which the app calls after each collect click through a
		// javascript: URL.
		assertTrue(page(url).contains("function clickExtraWant("));
		assertEquals(title, text(d, R.id.title));
		assertTrue(shown(d, R.id.bottom_layout_buyller) && shown(d, R.id.buy) && !shown(d, R.id.bottom_layout_seller));
		assertEquals("收藏", text(d, R.id.collect));

		click(d, R.id.collect);
		waitForToast("宝贝收藏成功！");
		assertEquals("已收藏", text(d, R.id.collect));
		// Collecting pushes '1' into the page and the server's collect_count becomes 1; collecting
		// again pushes '0' and iscollect becomes 0.
		assertEquals("javascript: clickExtraWant('1')", lastJs(d));
		assertEquals("1", goods(buyer, id).get("collect_count").getAsString());
		click(d, R.id.collect);
		waitForToast("宝贝取消收藏成功！");
		assertEquals("收藏", text(d, R.id.collect));
		assertEquals("javascript: clickExtraWant('0')", lastJs(d));
		assertEquals("0", goods(buyer, id).get("iscollect").getAsString());

		click(d, R.id.link_seller);
		Intent chat = startedIntent();
		assertStarted(InfoActivity.class, chat);
		// The chat name expected for the seller is "dd" followed by the phone number.
		assertEquals("dd" + seller[4], chat.getStringExtra("username"));
		assertEquals("详情卖家", chat.getStringExtra("linkname"));
		assertEquals(me.nickname, chat.getStringExtra("myname"));

		click(d, R.id.right_image);
		popup(R.id.share);
		click(d, R.id.buy);
		Intent buy = startedIntent();
		assertStarted(ComfirmOrderActivity.class, buy);
		assertEquals(id, ((IndexGoods) buy.getSerializableExtra("goods")).goods_id);
	}

	@Test
	public void blockedOrTakenListingStopsTheBuyer() throws Exception {
		String[] seller = newUser("拉黑卖家", "1"), buyer = newUser("被拉黑买家", "1"), other = newUser("抢先买家", "1");
		String id = newGoods(seller, "抢手台灯", "1", "302");
		signIn(buyer[4], PWD);
		GoodsDetailActivity d = detail(id);
		// The block comes after the screen loaded, so the refusal can only come from the check
		// made on the click.
		as(seller, "MY_BLACKLIST_EDIT", "type", "1", "user_ids", buyer[1]);
		click(d, R.id.link_seller);
		waitForToast("对不起，对方已将你拉黑，不能进行聊天！");
		assertNull(nextStarted());

		as(other, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", "1",
				"delivery_name", "小红", "delivery_phone", other[4], "delivery_addr", "东区1栋");
		String addr = as(other, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list").get(0).getAsJsonObject().get("addrId").getAsString();
		// Another user orders the listing through the API, so it is taken while this screen still
		// shows it for sale.
		as(other, "MY_ORDER_CREATE_ORDER", "addr_id", addr, "goods_id", id, "total_amount", "2500", "coupon_id", "", "coupon_amount", "0");
		click(d, R.id.buy);
		waitForToast("手慢了哟，该商品刚被拍下，可先点击收藏，说不定还有机会!");
		assertNull(nextStarted());
	}

	private static void closesOk(final Activity a) {
		// Waits for the screen to finish, then requires RESULT_OK as its result.
		waitFor("the screen to close", () -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void sellerEditsTakesOffAndDeletes() throws Exception {
		String[] seller = newUser("自家卖家", "1");
		String id = newGoods(seller, "自家台灯", "1", "302");
		signIn(seller[4], PWD);
		GoodsDetailActivity d = detail(id);
		assertTrue(shown(d, R.id.bottom_layout_seller) && !shown(d, R.id.bottom_layout_buyller));
		assertEquals("下架", text(d, R.id.operation1));
		assertEquals("编辑", text(d, R.id.operation2));
		click(d, R.id.operation2);
		Intent edit = nextStarted();
		assertStarted(IssueGoodsActivity.class, edit);
		assertEquals("GoodsDetailActivity", edit.getStringExtra("befrom"));
		assertEquals(id, ((IndexGoods) edit.getSerializableExtra("goods")).goods_id);

		click(d, R.id.operation1);
		sure("您确定要下架商品吗？");
		closesOk(d);
		// After taking it off, the server's goods_status is "3".
		assertEquals("3", goods(seller, id).get("goods_status").getAsString());

		// Reopened, a listing that was taken off offers 彻底删除 in place of 下架.
		d = detail(id);
		assertEquals("彻底删除", text(d, R.id.operation1));
		assertEquals("编辑", text(d, R.id.operation2));
		click(d, R.id.operation1);
		sure("您确定要删除商品吗？");
		closesOk(d);
		// Once deleted, GOODS_DETAIL answers with the same message that the deleted-listing test
		// expects as a toast.
		assertEquals("商品不存在或已删除！", call("GOODS_DETAIL", "goods_id", id).get("msg").getAsString());
	}

	@Test
	public void deletedListingSaysSoAndSharesNothing() throws Exception {
		String[] seller = newUser("删除卖家", "1");
		// The listing is published not on sale and then disposed of with type 2, which leaves
		// GOODS_DETAIL reporting it as deleted.
		String id = publish(seller, "已删台灯", "1", "302", "2500", false);
		as(seller, "MY_GOODS_DISPOSE", "type", "2", "goods_id", id);
		GoodsDetailActivity d = open(GoodsDetailActivity.class, new Intent(app(), GoodsDetailActivity.class).putExtra("goods_id", id));
		waitForToast("商品不存在或已删除！");
		click(d, R.id.right_image);
		popup(R.id.share);
		// Share is refused with the same message as the toast shown on opening.
		assertEquals("商品不存在或已删除！", toast());
	}

	@Test
	public void loggedOutViewerIsAskedToLogIn() throws Exception {
		String[] buyer = newUser("游客", "1");
		String id = newGoods(newUser("游客卖家", "1"), "游客台灯", "1", "302");
		GoodsDetailActivity d = detail(id);
		// Logged out, the page URL carries an empty sid.
		assertEquals("http://203.0.113.10/shop/goods_detail.shtml?sid=&gid=" + id, lastJs(d));
		click(d, R.id.collect);
		assertStarted(LoginActivity.class, nextStarted());

		click(d, R.id.right_image);
		popup(R.id.jubao);
		Intent toLogin = nextStarted();
		assertStarted(LoginActivity.class, toLogin);
		// Reporting starts only after an OK login result, with business_type 2 and the listing's
		// id.
		shadowOf(d).receiveResult(toLogin, Activity.RESULT_OK, null);
		Intent report = nextStarted();
		assertStarted(ReportActivity.class, report);
		assertEquals("2", report.getStringExtra("business_type"));
		assertEquals(id, report.getStringExtra("business_id"));

		// The page's own login request goes the same way; after the login result the page is
		// loaded again with the new session id.
		js(d, "toLoginPage", null);
		toLogin = nextStarted();
		shadowOf(d).receiveResult(toLogin, logIn(toLogin, buyer[4]), null);
		final String again = "http://203.0.113.10/shop/goods_detail.shtml?sid=" + BaseApplication.loginReceive.sessionid + "&gid=" + id;
		waitFor("the page again, logged in", () -> again.equals(lastJs(d)));
	}
}
