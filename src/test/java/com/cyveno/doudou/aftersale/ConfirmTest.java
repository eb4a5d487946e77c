package com.cyveno.doudou.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.mine.order.ComfrimFinishActivity;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.MineEvaluateActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Confirming the deal (待确认) and the automatic payout. */
public class ConfirmTest extends AfterSaleBase {

	@Test
	public void buyerConfirmsAtTheOriginalPriceAndIsOfferedTheEvaluation() throws Exception {
		Deal d = deal("2500", 4);
		MineComfirmActivity a = screen(d.buyer, MineComfirmActivity.class);
		ListView lv = rows(a, 1);
		assertEquals("等待您确认", inRow(lv, R.id.text_title).getText().toString());
		assertEquals("6天23小时后将自动打款给卖家", inRow(lv, R.id.text_news).getText().toString());
		inRow(lv, R.id.comfirm).performClick();
		sure("确认交易后，不再享有兜兜售后服务  是否确认交易");
		toasted("操作成功！");
		final ComfrimFinishActivity f = follow(ComfrimFinishActivity.class);
		assertEquals("确认完成", text(f, R.id.title));
		waitFor("recommended listings", new Cond() {
			public boolean holds() {
				return ((GridView) f.findViewById(R.id.images_gv)).getAdapter().getCount() > 0;
			}
		});
		JsonObject o = row(d.buyer, "6", "1", d.no);
		assertEquals("5", o.get("order_status").getAsString());
		assertEquals("2500", o.get("deal_price").getAsString());
		rows(a, 0);
		click(f, R.id.text);
		follow(MineEvaluateActivity.class);
	}

	@Test
	public void theEndOfTheConfirmPeriodPaysTheSellerAndTheRowLeaves() throws Exception {
		Deal d = deal("2500", 4);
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
}
