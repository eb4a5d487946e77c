/*
 * Covers the to-sell list opened from the publish screen's right button. It holds drafts that
 * DBSellListUtil keeps locally when the seller leaves the publish screen unfinished, and listings
 * the server holds awaiting their deposit. Both kinds show as rows, but a draft row has no pay
 * button. Editing a row hands it back to the publish screen as an activity result. Paying a
 * deposit publishes the listing and opens the seller's listings screen.
 */
package com.cyveno.doudou.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.GoodsClassifyActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.index.SellListActivity;
import com.cyveno.doudou.ui.mine.goods.MineIssueActivity;
import com.cyveno.utils.DBSellListUtil;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The to-sell list (待卖清单): unfinished listings kept locally, and listings awaiting their deposit. */
public class SellListTest extends SellBase {
	/**
	 * Waits for exactly that many rows, drafts and server listings together.
	 */
	static SellListActivity sellList(IssueGoodsActivity a, int rows) {
		click(a, R.id.right_text);
		SellListActivity s = child(a, SellListActivity.class);
		waitFor(rows + " rows", () -> rows(s, R.id.listview).getCount() == rows);
		return s;
	}

	static View row(SellListActivity s, int i) {
		return rows(s, R.id.listview).getChildAt(i);
	}

	@Test
	public void leavingUnfinishedKeepsADraftThatOpensAgainAndAwaitsTheDeposit() throws Exception {
		String[] me = newSeller();
		MainActivity m = launchApp();
		click(m, R.id.issue); // the home tab's "issue"
		IssueGoodsActivity a = child(m, IssueGoodsActivity.class);
		photo(a, R.id.goodsimage_gv, false);
		((EditText) a.findViewById(R.id.goods_title)).setText("旧吉他");
		// Leaving with a photo and a title saves a draft and shows the saved toast.
		click(a, R.id.back);
		returnTo(m, a);
		assertEquals("未完成发布的宝贝已帮您自动保存在待卖清单内", toast());

		click(m, R.id.tab_releree);
		IssueGoodsActivity b = child(m, IssueGoodsActivity.class);
		SellListActivity s = sellList(b, 1);
		assertEquals("旧吉他", text(row(s, 0), R.id.goods_name));
		assertEquals(View.GONE, row(s, 0).findViewById(R.id.pay).getVisibility()); // no deposit for a draft
		row(s, 0).findViewById(R.id.edit).performClick();
		returnTo(b, s);
		assertEquals("旧吉他", text(b, R.id.goods_title));
		// One photo plus the add cell.
		assertEquals(2, cells(b, R.id.goodsimage_gv));
		((EditText) b.findViewById(R.id.goods_content)).setText("音色好");
		click(b, R.id.classify_layout);
		GoodsClassifyActivity c = child(b, GoodsClassifyActivity.class);
		rows(c, R.id.two_classify_lv).getChildAt(0).performClick();
		returnTo(b, c);
		click(b, R.id.price_layout);
		type(false, "300");
		confirm();
		click(b, R.id.day_layout);
		type(false, "10");
		confirm();
		click(b, R.id.issue);
		PayDepositActivity pay = child(b, PayDepositActivity.class);
		click(pay, R.id.pay_layout); // the provider answers unpaid
		waitForToast("用户中途取消");
		click(pay, R.id.back);
		returnTo(b, pay);
		// Leaving unpaid shows the same toast, but the listing now waits on the server as type 3,
		// not as a local draft.
		returnTo(m, b);
		assertEquals("未完成发布的宝贝已帮您自动保存在待卖清单内", toast());
		JsonObject g = goods(me, "3").get(0).getAsJsonObject();
		// The price of 300 is stored as 30000, with a deposit of 100.
		assertEquals("旧吉他 30000 100", g.get("goods_title").getAsString() + " " + g.get("price").getAsString() + " "
				+ g.get("deposit").getAsString());
		assertTrue(DBSellListUtil.getSellGoods(m, me[1]).isEmpty()); // published: no longer a draft
	}

	@Test
	public void toSellListDeletesAndPaysTheDeposit() throws Exception {
		String[] me = newSeller();
		String keep = listing(me, "二手键盘", false);
		listing(me, "旧台灯", false);
		IndexGoods draft = new IndexGoods();
		draft.goods_id = "";
		draft.major_key = "k1";
		draft.seller_id = me[1];
		draft.goods_title = "草稿宝贝";
		DBSellListUtil.saveSellGoods(app(), draft); // as the publish screen keeps one
		// The store's handle is static, so it is closed here and the app opens its own.
		DBSellListUtil.close();
		MainActivity m = launchApp();
		click(m, R.id.tab_releree);
		IssueGoodsActivity a = child(m, IssueGoodsActivity.class);
		SellListActivity s = sellList(a, 3);
		// The local draft comes first, then the server's listings, newest first.
		assertEquals("草稿宝贝 旧台灯 二手键盘", text(row(s, 0), R.id.goods_name) + " " + text(row(s, 1), R.id.goods_name) + " "
				+ text(row(s, 2), R.id.goods_name));
		row(s, 0).findViewById(R.id.delete).performClick();
		sure("您确定要删除商品吗？");
		waitFor("2 rows", () -> rows(s, R.id.listview).getCount() == 2);
		row(s, 0).findViewById(R.id.delete).performClick();
		sure("您确定要删除商品吗？");
		waitFor("1 row", () -> rows(s, R.id.listview).getCount() == 1);
		// After the draft and 旧台灯 are deleted, only 二手键盘 still awaits its deposit on the server.
		assertEquals(1, goods(me, "3").size());

		row(s, 0).findViewById(R.id.pay).performClick();
		PayDepositActivity pay = child(s, PayDepositActivity.class);
		assertEquals("1.00", text(pay, R.id.price));
		IssueGoodsTest.alipay("9000");
		try {
			click(pay, R.id.pay_layout);
			returnTo(s, pay);
		} finally {
			IssueGoodsTest.alipay("6001");
		}
		// A paid deposit sends the seller on to the listings screen.
		assertEquals(MineIssueActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitFor("no row", () -> rows(s, R.id.listview).getCount() == 0);
		JsonObject g = goods(me, "4").get(0).getAsJsonObject();
		assertEquals(keep + " 2", g.get("goods_id").getAsString() + " " + g.get("goods_status").getAsString());
	}
}
