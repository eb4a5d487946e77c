/*
 * Asks for refunds from the buyer's three order stages and follows each one to its end on the
 * server. A refund from 待确认 is a return and refund that the seller can refuse, which sends the
 * order back to the confirm list. From 待收货 it is a refund only, which the seller confirms or a
 * 24-hour countdown makes on its own; from 待发货 it is made at once without the seller. assertClosed
 * checks the buyer's order row once a refund has gone through, and the last tests cover deleting a
 * refund photo and the refund list's countdown and failed page.
 */
package com.cyveno.doudou.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.mine.order.ApplyRefundActivity;
import com.cyveno.doudou.ui.mine.order.ComfrimRefundActivity;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.MineDeliveryActivity;
import com.cyveno.doudou.ui.mine.order.MineRefundActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Refunds: asked for from 待发货, 待收货 and 待确认; the seller's answer; the automatic refund. */
public class RefundTest extends AfterSaleBase {

	/** The party's 退款 list on the sold tab. */
	private static MineRefundActivity sold(String[] seller) throws Exception {
		MineRefundActivity a = screen(seller, MineRefundActivity.class);
		// The bought tab must show no row before the sold tab is tapped.
		rows(a, 0);
		click(a, R.id.sell_goods);
		return a;
	}

	private static void assertClosed(Deal d) throws Exception {
		// Once a refund has gone through, both statuses read 7 on the buyer's row in list 11.
		JsonObject o = row(d.buyer, "11", "1", d.no);
		assertEquals("7", o.get("order_status").getAsString());
		assertEquals("7", o.get("pay_status").getAsString());
	}

	@Test
	public void returnAndRefundWithPhotoIsRefusedAndTheOrderWaitsForConfirmationAgain() throws Exception {
		Deal d = deal("2500", 4);
		MineComfirmActivity list = screen(d.buyer, MineComfirmActivity.class);
		inRow(rows(list, 1), R.id.refund).performClick();
		ApplyRefundActivity r = follow(ApplyRefundActivity.class);
		// The whole deal of 2500 is asked back, shown as ￥25.00.
		shows(r, R.id.refund_price, "￥25.00");
		assertEquals("退货退款", text(r, R.id.refund_type));
		click(r, R.id.apply_refund);
		// A reason is required before anything is sent.
		assertEquals("请选择退款原因！", toast());
		reason(r, "型号有偏差");
		photo(r);
		((EditText) r.findViewById(R.id.explain)).setText("尺寸不对");
		click(r, R.id.apply_refund);
		toasted("操作成功！");
		returnTo(list, r);
		// The order leaves the buyer's confirm list while the refund is pending.
		rows(list, 0);

		MineRefundActivity sl = sold(d.seller);
		ListView lv = rows(sl, 1);
		assertEquals("请您收到退货后再确认退款", inRow(lv, R.id.text_title).getText().toString());
		tapRow(lv);
		ComfrimRefundActivity c = follow(ComfrimRefundActivity.class);
		shows(c, R.id.refund_cause, "型号有偏差");
		assertEquals("尺寸不对", text(c, R.id.explain));
		assertEquals(1, ((GridView) c.findViewById(R.id.images_gv)).getAdapter().getCount());
		// The dialog asks whether to refuse, so confirming it refuses the refund.
		click(c, R.id.comfrim_refund);
		sure("买家申请退款，是否不同意");
		toasted("操作成功！");
		returnTo(sl, c);
		rows(sl, 0);

		ListView bl = rows(screen(d.buyer, MineComfirmActivity.class), 1);
		// After the refusal the order is back in the buyer's confirm list, titled as refused by
		// the seller.
		assertEquals("卖家不同意退款", inRow(bl, R.id.text_title).getText().toString());
	}

	@Test
	public void refundOfAShippedOrderWaitsForTheSellerWhoAgreesFromTheList() throws Exception {
		Deal d = deal("2500", 3);
		// On the 待收货 list, the refund is started from the delete_order button.
		inRow(rows(screen(d.buyer, MineDeliveryActivity.class), 1), R.id.delete_order).performClick();
		ApplyRefundActivity r = follow(ApplyRefundActivity.class);
		shows(r, R.id.refund_type, "仅退款");
		reason(r, "联系卖家未响应");
		click(r, R.id.apply_refund);
		sure("卖家已发货，退款需卖家确认或等待24小时");
		toasted("操作成功！");

		ListView bl = rows(screen(d.buyer, MineRefundActivity.class), 1);
		assertEquals("仅退款", inRow(bl, R.id.text_title).getText().toString());
		// The 24-hour wait is shown in whole minutes, starting at 23 hours 59 minutes.
		assertEquals("23小时59分钟后自动退款", inRow(bl, R.id.text_news).getText().toString());

		MineRefundActivity sl = sold(d.seller);
		ListView lv = rows(sl, 1);
		assertEquals("请您确认退款", inRow(lv, R.id.text_title).getText().toString());
		// On the seller's list the order_pay button carries the agreement, so no detail screen is
		// needed.
		TextView agree = inRow(lv, R.id.order_pay);
		assertEquals("确认退款", agree.getText().toString());
		agree.performClick();
		sure("买家申请退款，是否确认");
		toasted("操作成功！");
		rows(sl, 0);
		assertClosed(d);
	}

	@Test
	public void refundBeforeShippingIsMadeAtOnce() throws Exception {
		Deal d = deal("2500", 2);
		inRow(rows(screen(d.buyer, MineSendGoodsActivity.class), 1), R.id.delete_order).performClick();
		ApplyRefundActivity r = follow(ApplyRefundActivity.class);
		shows(r, R.id.refund_type, "仅退款");
		reason(r, "其他原因");
		click(r, R.id.apply_refund);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The dialog's title says the refund needs no seller, and sure then checks its message.
		assertEquals("卖家未发货，买家申请退款，直接退款，无需卖家确认", ((TextView) dlg.findViewById(R.id.dialog_title)).getText().toString());
		sure("您确定要申请退款吗？");
		toasted("操作成功！");
		assertClosed(d);
	}

	@Test
	public void theBuyerSeesTheRefundCountdownAndTheRefundIsMadeWhenItEnds() throws Exception {
		Deal d = deal("2500", 3);
		as(d.buyer, "MY_ORDER_REFUND", "type", "1", "order_status", "3", "order_no", d.no, "reason", "投诉无货", "reason_id", "4", "desc", "");
		// Stops just short of 24 hours, so the countdown is under a minute and shows seconds; the
		// minute advanced next passes the deadline.
		advance(DAY - 50000);
		MineRefundActivity bl = screen(d.buyer, MineRefundActivity.class);
		tapRow(rows(bl, 1));
		ComfrimRefundActivity c = follow(ComfrimRefundActivity.class);
		shows(c, R.id.refund_cause, "投诉无货");
		assertTrue(text(c, R.id.pay_news).matches("等待卖家确认退款，若卖家未处理，系统将在\\d+秒后自动退款"));
		advance(60000);
		idle(60000);
		// The open screen updates its message when the countdown ends, without being reopened.
		assertEquals("卖家未及时处理，系统已自动退款", text(c, R.id.pay_news));
		rows(bl, 0);
		assertClosed(d);
	}

	@Test
	public void aPhotoForTheRefundCanBeDeletedAgain() throws Exception {
		Deal d = deal("2500", 4);
		inRow(rows(screen(d.buyer, MineComfirmActivity.class), 1), R.id.refund).performClick();
		ApplyRefundActivity r = follow(ApplyRefundActivity.class);
		photo(r);
		GridView gv = (GridView) r.findViewById(R.id.images_gv);
		// Tapping the photo opens a dialog whose cancle button asks to delete it.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
		sure("您确定要删除照片吗？");
		// The deletion reaches the grid asynchronously. Afterwards the grid holds one cell, and
		// the server lists no refund photo.
		waitFor("the photo gone", () -> gv.getAdapter().getCount() == 1);
		assertEquals(0, info(d.buyer, d.no).getAsJsonArray("refund_pic_list").size());
	}

	@Test
	public void theListCountsDownAfterAnEmptyStartAndLoadsAPageThatFailedOnTheNextTry() throws Exception {
		Deal d = deal("2500", 3);
		MineRefundActivity a = screen(d.buyer, MineRefundActivity.class);
		// The list starts empty, so its countdown must start on the first refresh that brings
		// rows.
		rows(a, 0);
		for (int n = 0; n < 11; n++)
			as(d.buyer, "MY_ORDER_REFUND", "type", "1", "order_status", "3", "order_no", n == 0 ? d.no : deal(d.seller, d.buyer, "2500", 3, null).no,
					"reason", "投诉无货", "reason_id", "4", "desc", "");
		advance(DAY - 50000);
		// Refreshes by hand, as a pull would, and the first page shows ten of the eleven refunds.
		a.onRefresh();
		String left = inRow(rows(a, 10), R.id.text_news).getText().toString();
		idle(2000);
		ListView lv = rows(a, 10);
		// After two seconds of idle time the countdown text has changed, so the timer runs.
		assertNotEquals(left, inRow(lv, R.id.text_news).getText().toString());
		View more = (View) lv.findViewById(R.id.xlistview_footer_hint_textview).getParent();
		server.failNext("MY_ORDER_ORDER_LIST", "服务器繁忙");
		more.performClick();
		toasted("服务器繁忙");
		more.performClick();
		// The failed page did not stop the next one: the second tap brings the eleventh row.
		rows(a, 11);
	}
}
