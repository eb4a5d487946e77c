/*
 * Checks the seller's own listings screen against the server: each row's figures, taking a listing
 * off the shelf, deleting it, editing it, and loading a failed next page again. A second account
 * signs in straight through LOGIN to act as the buyer. A plain HTTP request for the goods page
 * counts as a buyer viewing the listing. count() and row() skip the list's header and footer
 * views, so their indices count listings only. failedPageLoadsAgain is shared with the sold-goods
 * screen.
 */
package com.cyveno.doudou.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.mine.goods.MineGoodsActivity;
import com.cyveno.doudou.ui.mine.goods.MineIssueActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** My listings (我发布的): their state and figures, off the shelf, delete, edit. */
public class MineIssueTest extends SellBase {
	/**
	 * Adds the header count so that i = 0 is the first listing, not a header view.
	 */
	static View row(MineIssueActivity a, int i) {
		ListView lv = (ListView) rows(a, R.id.xlistview);
		return lv.getChildAt(i + lv.getHeaderViewsCount());
	}

	/**
	 * Gives -1 until the list has an adapter, so a wait for a count keeps polling before the first
	 * answer. For example, 4 items with 1 header and 1 footer count as 2 listings.
	 */
	static int count(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.xlistview);
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void myListingsShowFiguresAndAreTakenOffDeletedAndEdited() throws Exception {
		String[] me = newSeller();
		listing(me, "旧台灯", true);
		String bike = listing(me, "自行车", true);
		String pics = goods(me, "4").get(0).getAsJsonObject().getAsJsonArray("goods_pic_ids").toString();
		// Laid out like newSeller's array, with names at even indices; the values are filled from
		// the login answer.
		String[] buyer = {"cust_id", "", "sessionid", ""};
		JsonObject b = call("LOGIN", "username", "13800000000", "password", "123456");
		buyer[1] = b.get("user_id").getAsString();
		buyer[3] = b.get("sessionid").getAsString();
		// This buyer action and the page view below give the bike's row its 1 browse and 1
		// collect.
		as(buyer, "MY_GOODS_DISPOSE", "type", "3", "goods_id", bike);
		// NO_PROXY keeps the local request off any system proxy.
		try (Response v = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(new Request.Builder() // a buyer's view
				.url("http://127.0.0.1:" + server.port() + "/shop/goods_detail.shtml?sid=&gid=" + bike).build()).execute()) {
			assertEquals(200, v.code());
		}
		MainActivity m = launchApp();
		click(m, R.id.tab_mine);
		click(m, R.id.me_release);
		MineIssueActivity a = open(MineIssueActivity.class, nextStarted());
		// Newest first, so the bike published last is row 0.
		waitFor("2 listings", () -> count(a) == 2);
		View r = row(a, 0);
		assertTrue(text(r, R.id.goods_name).startsWith("自行车"));
		assertEquals("￥25.00 1个浏览 1个收藏 0个留言 下架", String.join(" ", text(r, R.id.goods_price), text(r, R.id.browse), text(r, R.id.collect), text(r, R.id.leave), text(r, R.id.sold_out)));
		// Published for 7 days, so shortly after publishing either reading can appear, depending
		// on where the seconds fall.
		assertTrue(text(r, R.id.time), text(r, R.id.time).matches("6天23小时|7天0小时"));

		// The first tap takes 旧台灯 off the shelf (status 3) and turns the button into 彻底删除. The
		// second tap deletes it.
		row(a, 1).findViewById(R.id.sold_out).performClick();
		sure("您确定要下架商品吗？");
		waitFor("off the shelf", () -> text(row(a, 1), R.id.sold_out).equals("彻底删除"));
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.xiajia_image).getVisibility());
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.shangjia_layout).getVisibility());
		assertEquals("3", goods(me, "4").get(1).getAsJsonObject().get("goods_status").getAsString());
		row(a, 1).findViewById(R.id.sold_out).performClick();
		sure("您确定要删除商品吗？");
		waitFor("deleted", () -> count(a) == 1);
		assertEquals(1, goods(me, "4").size());

		row(a, 0).findViewById(R.id.edit).performClick();
		IssueGoodsActivity e = child(a, IssueGoodsActivity.class);
		// The edit screen shows the listing's own values; 2 cells are its one photo plus the add
		// cell.
		assertEquals("编辑宝贝 自行车 ￥25 7天 2", text(e, R.id.title) + " " + text(e, R.id.goods_title) + " "
				+ text(e, R.id.price_text) + " " + text(e, R.id.day_text) + " " + cells(e, R.id.goodsimage_gv));
		((EditText) e.findViewById(R.id.goods_title)).setText("山地自行车");
		click(e, R.id.issue); // no deposit to pay again
		waitFor("the published dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.penyou) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.back).performClick();
		returnTo(a, e);
		waitFor("the new title", () -> text(row(a, 0), R.id.goods_name).startsWith("山地自行车"));
		JsonObject g = goods(me, "4").get(0).getAsJsonObject();
		// The edit updates the same goods in place: same id, still status 2, same pictures.
		assertEquals(bike + " 2 " + pics, g.get("goods_id").getAsString() + " " + g.get("goods_status").getAsString()
				+ " " + g.getAsJsonArray("goods_pic_ids").toString());
	}

	/** 10 rows shown; the next page fails to load: the footer stops, and loading again brings the 11th row. */
	static void failedPageLoadsAgain(Activity a, String service) {
		waitFor("10 rows", () -> count(a) == 10);
		server.failNext(service, "网络不给力");
		View footer = (View) rows(a, R.id.xlistview).findViewById(R.id.xlistview_footer_hint_textview).getParent();
		ShadowToast.reset(); // the other screen's failure
		footer.performClick();
		waitForToast("网络不给力");
		// The spinner is hidden after the failure, and the next tap must load the page again.
		assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		footer.performClick();
		waitFor("the 11th row", () -> count(a) == 11);
	}

	@Test
	public void aFailedNextPageOfListingsOrSalesLoadsAgain() throws Exception {
		String[] me = newSeller(), buyer = newUser("买家", "1");
		as(buyer, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", "1",
				"delivery_name", "小红", "delivery_phone", buyer[4], "delivery_addr", "东区1栋");
		String addr = as(buyer, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list").get(0).getAsJsonObject().get("addrId").getAsString();
		for (int i = 0; i < 11; i++) { // 11 listings, each ordered and cancelled: 11 ended sales
			String no = as(buyer, "MY_ORDER_CREATE_ORDER", "addr_id", addr, "goods_id", listing(me, "宝贝" + i, true),
					"total_amount", "2500", "coupon_id", "", "coupon_amount", "0").get("order_no").getAsString();
			// Type 1 cancels the order, so each listing adds one ended sale.
			as(buyer, "MY_ORDER_DISPOSE", "order_no", no, "type", "1");
		}
		failedPageLoadsAgain(open(MineIssueActivity.class, new Intent()), "PUB_GOODS_LIST");
		failedPageLoadsAgain(open(MineGoodsActivity.class, new Intent().putExtra("type", "12")), "MY_ORDER_ORDER_LIST");
	}
}
