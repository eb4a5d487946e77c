/*
 * Drives the buyer's 待确认 screen and checks the server's order rows behind it, each test starting
 * from a fresh deal of 2500, shown as ￥25.00. The first test confirms by hand and follows the
 * finish screen to a recommended listing and then to evaluation. The second lets the clock run out
 * the confirm period so the payout happens on its own. The third taps the sold tab of each
 * after-sale list before its first load ends, and the fourth checks that recycled price rows are
 * struck through only for the agreed price.
 */
package com.cyveno.doudou.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.mine.order.ComfrimFinishActivity;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.MineEvaluateActivity;
import com.cyveno.doudou.ui.mine.order.MineRefundActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;

/** Confirming the deal (待确认) and the automatic payout. */
public class ConfirmTest extends AfterSaleBase {

	@Test
	public void buyerConfirmsAtTheOriginalPriceAndIsOfferedTheEvaluation() throws Exception {
		Deal d = deal("2500", 4);
		MineComfirmActivity a = screen(d.buyer, MineComfirmActivity.class);
		ListView lv = rows(a, 1);
		assertEquals("等待您确认", inRow(lv, R.id.text_title).getText().toString());
		// The confirm period starts at seven days, so a fresh deal shows 6 days 23 hours left.
		assertEquals("6天23小时后将自动打款给卖家", inRow(lv, R.id.text_news).getText().toString());
		inRow(lv, R.id.comfirm).performClick();
		sure("确认交易后，不再享有兜兜售后服务  是否确认交易");
		toasted("操作成功！");
		ComfrimFinishActivity f = follow(ComfrimFinishActivity.class);
		assertEquals("确认完成", text(f, R.id.title));
		GridView gv = (GridView) f.findViewById(R.id.images_gv);
		// The recommended grid fills asynchronously; clicking before an adapter with items exists
		// would find nothing at position 0.
		waitFor("recommended listings", () -> gv.getAdapter() != null && gv.getAdapter().getCount() > 0);
		gv.performItemClick(null, 0, 0);
		Intent goods = nextStarted();
		assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals(((IndexGoods) gv.getAdapter().getItem(0)).goods_id, goods.getStringExtra("goods_id"));
		// The deal price stays 2500, because confirming without a negotiation keeps the original
		// price.
		JsonObject o = row(d.buyer, "6", "1", d.no);
		assertEquals("5", o.get("order_status").getAsString());
		assertEquals("2500", o.get("deal_price").getAsString());
		// The confirmed order has now left the buyer's confirm list.
		rows(a, 0);
		click(f, R.id.text);
		follow(MineEvaluateActivity.class);
	}

	@Test
	public void theEndOfTheConfirmPeriodPaysTheSellerAndTheRowLeaves() throws Exception {
		Deal d = deal("2500", 4);
		// Stops just short of seven days, so the countdown is under a minute and ends in seconds;
		// the one-minute advance that follows passes the deadline, and idle lets the payout run.
		advance(7 * DAY - 50000);
		MineComfirmActivity a = screen(d.buyer, MineComfirmActivity.class);
		assertTrue(inRow(rows(a, 1), R.id.text_news).getText().toString().endsWith("秒后将自动打款给卖家"));
		advance(60000);
		idle(60000);
		rows(a, 0);
		JsonObject o = row(d.seller, "6", "2", d.no);
		assertEquals("5", o.get("order_status").getAsString());
		assertEquals("5", o.get("pay_status").getAsString());
	}

	@Test
	public void theSoldTabOfTheAfterSaleListsCanBeTappedBeforeTheListHasCome() throws Exception {
		Deal d = deal("2500", 4);
		signIn(d.seller[4], "123456");
		// Only MineComfirmActivity holds this deal, so it alone expects one row on the sold tab;
		// the tab is tapped right after the screen opens, before its list arrives.
		for (Class<? extends Activity> cls : Arrays.asList(MineComfirmActivity.class, MineRefundActivity.class, MineEvaluateActivity.class)) {
			Activity a = open(cls, new Intent(app(), cls));
			a.findViewById(R.id.sell_goods).performClick();
			rows(a, cls == MineComfirmActivity.class ? 1 : 0);
		}
	}

	@Test
	public void onlyTheRowOfTheAgreedPriceIsStruckThroughAsTheListScrolls() throws Exception {
		Deal d = deal("2500", 4);
		as(d.buyer, "MY_ORDER_CONSULT", "type", "1", "order_no", d.no, "consult_price", "2000", "reason", "其他", "reason_id", "4", "desc", "");
		as(d.seller, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "5"); // the seller agrees
		// Five more deals at the original price make six rows, more than the screen shows, so
		// scrolling reuses rows between agreed and unagreed orders.
		for (int n = 0; n < 5; n++) deal(d.seller, d.buyer, "2500", 4, null);
		ListView lv = rows(screen(d.buyer, MineComfirmActivity.class), 6);
		lv.requestLayout(); // the screen's height again: a row scrolled off is used for the next one
		idle(0);
		for (int n = 0; n < 12; n++) {
			// Six steps of 150 down, then six back up.
			lv.scrollListBy(n < 6 ? 150 : -150);
			for (int i = 0; i < lv.getChildCount(); i++) {
				TextView price = (TextView) lv.getChildAt(i).findViewById(R.id.goods_price);
				if (price == null) continue; // the list's header
				String title = ((TextView) lv.getChildAt(i).findViewById(R.id.text_title)).getText().toString();
				// A reused row must lose any strikethrough it had, and clearing that flag must not
				// clear the anti-alias flag as well.
				assertEquals(title, title.equals("卖家已确认协商"), (price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
				assertTrue((price.getPaintFlags() & Paint.ANTI_ALIAS_FLAG) != 0);
			}
		}
	}
}
