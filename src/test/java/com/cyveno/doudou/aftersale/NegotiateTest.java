/*
 * Runs the negotiation between buyer and seller of a received order through their 待确认 screens. The
 * buyer makes a first offer on NegotiatePriceActivity and, after a refusal, a repeat offer on
 * DoubleNegotiateActivity; the seller answers on ComfirmNegotiateActivity. Prices go to the server
 * in cents and show in yuan, so a deal of 2500 reads ￥25.00. Setup steps go straight to the server
 * through as(...), with MY_ORDER_CONSULT for an offer and MY_ORDER_DISPOSE for an answer, and sold
 * switches to the seller's view. The tests also check an offer's limits on the keypad and on
 * submit, and that an answer to an offer the buyer has moved past is refused.
 */
package com.cyveno.doudou.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.mine.order.ComfirmNegotiateActivity;
import com.cyveno.doudou.ui.mine.order.ComfrimFinishActivity;
import com.cyveno.doudou.ui.mine.order.DoubleNegotiateActivity;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.NegotiatePriceActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Negotiating the price of a received order: the buyer's offers, the seller's answer, the history. */
public class NegotiateTest extends AfterSaleBase {

	/** The seller's 待确认 list on the sold tab. */
	private static MineComfirmActivity sold(Deal d) throws Exception {
		// Waits for the bought tab to show no row before switching to the sold tab.
		MineComfirmActivity a = screen(d.seller, MineComfirmActivity.class);
		rows(a, 0);
		click(a, R.id.sell_goods);
		return a;
	}

	@Test
	public void buyerOffersWithReasonAndPhotoAndTheSellerRefuses() throws Exception {
		Deal d = deal("2500", 4);
		MineComfirmActivity list = screen(d.buyer, MineComfirmActivity.class);
		inRow(rows(list, 1), R.id.negotiate).performClick();
		NegotiatePriceActivity n = follow(NegotiatePriceActivity.class);
		shows(n, R.id.old_price, "￥25.00");
		((RadioButton) n.findViewById(R.id.rb2)).performClick();
		offer(n, "20");
		assertEquals("￥20", text(n, R.id.negotiate_price));
		photo(n);
		((EditText) n.findViewById(R.id.other_edit)).setText("颜色不对");
		click(n, R.id.negotiate);
		toasted("操作成功！");
		returnTo(list, n);
		// The list refreshes after returning, so the title is polled until it shows the pending
		// offer.
		waitFor("the row", () -> inRow(rows(list, 1), R.id.text_title).getText().toString().equals("待卖家确认协商"));

		((BaseApplication) app()).setService_rate(call("PUB_DATA").get("service_rate").getAsString()); // as the start loads it
		MineComfirmActivity sl = sold(d);
		ListView lv = rows(sl, 1);
		assertEquals("买家发起的协商", inRow(lv, R.id.text_title).getText().toString());
		tapRow(lv);
		ComfirmNegotiateActivity c = follow(ComfirmNegotiateActivity.class);
		shows(c, R.id.negotiate_text, "型号有偏差，颜色不对");
		assertEquals("买家发起的协商", text(c, R.id.title));
		assertEquals(1, ((GridView) c.findViewById(R.id.images_gv)).getAdapter().getCount());
		assertEquals("服务费(3%)", text(c, R.id.fuwu_text));
		// The offer of 20.00 less the 3% service fee: 20.00 × 0.97 = 19.40.
		assertEquals("19.40", text(c, R.id.now_price));
		click(c, R.id.operation1);
		toasted("操作成功！");
		assertEquals("5", row(d.buyer, "4", "1", d.no).get("consult_type").getAsString());
	}

	@Test
	public void afterARefusalTheBuyerOffersAgainAndConfirmsTheAgreedPrice() throws Exception {
		Deal d = deal("2500", 4);
		as(d.buyer, "MY_ORDER_CONSULT", "type", "1", "order_no", d.no, "consult_price", "2000", "reason", "其他", "reason_id", "4", "desc", "");
		// Type 6 is the seller's refusal, which the buyer's row then titles 卖家已拒绝协商.
		as(d.seller, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "6");
		MineComfirmActivity list = screen(d.buyer, MineComfirmActivity.class);
		ListView lv = rows(list, 1);
		assertEquals("卖家已拒绝协商", inRow(lv, R.id.text_title).getText().toString());
		inRow(lv, R.id.negotiate).performClick();
		DoubleNegotiateActivity n = follow(DoubleNegotiateActivity.class);
		shows(n, R.id.negotiate_text, "其他");
		ListView history = (ListView) n.findViewById(R.id.listview);
		// The history holds the single refused offer.
		assertEquals(1, history.getAdapter().getCount());
		offer(n, "22");
		click(n, R.id.negotiate);
		toasted("操作成功！");

		MineComfirmActivity sl = sold(d);
		lv = rows(sl, 1);
		assertEquals("买家再次发起的协商", inRow(lv, R.id.text_title).getText().toString());
		inRow(lv, R.id.comfirm).performClick(); // 同意
		toasted("操作成功！");

		tapRow(rows(screen(d.buyer, MineComfirmActivity.class), 1));
		ComfirmNegotiateActivity c = follow(ComfirmNegotiateActivity.class);
		assertEquals("卖家已确认协商", text(c, R.id.title));
		shows(c, R.id.now_price, "22.00");
		// The amount returned is the original price less the agreed one: 25.00 − 22.00 = 3.00.
		assertEquals("(返还金额：￥3.00)", text(c, R.id.now_refund_price2));
		history = (ListView) c.findViewById(R.id.listview);
		// Under Robolectric a ListView has no child views until populateItems builds them from the
		// adapter.
		shadowOf(history).populateItems();
		// Rows run oldest first: the refused 20.00, then the agreed 22.00.
		assertEquals(2, history.getChildCount());
		assertEquals("历史协商", ((TextView) history.getChildAt(0).findViewById(R.id.textname)).getText().toString());
		assertEquals("￥20.00", ((TextView) history.getChildAt(0).findViewById(R.id.old_price)).getText().toString());
		assertEquals("协商价", ((TextView) history.getChildAt(1).findViewById(R.id.textname)).getText().toString());
		assertEquals("￥22.00", ((TextView) history.getChildAt(1).findViewById(R.id.old_price)).getText().toString());
		click(c, R.id.operation2);
		sure("确认交易后，不能再申请售后服务");
		toasted("操作成功！");
		follow(ComfrimFinishActivity.class);
		// The deal closes at the agreed 22.00, stored as 2200.
		assertEquals("2200", row(d.buyer, "6", "1", d.no).get("deal_price").getAsString());
	}

	@Test
	public void theKeypadAndTheSubmitRefuseOffersOutOfRange() throws Exception {
		Deal d = deal("4000", 4, "1"); // a red envelope of 5.00 for orders of 30.00 or more
		inRow(rows(screen(d.buyer, MineComfirmActivity.class), 1), R.id.negotiate).performClick();
		NegotiatePriceActivity n = follow(NegotiatePriceActivity.class);
		// The original price here is 40.00, so an offer must be above zero and below 40.00, and no
		// lower than 30.00 because of the red envelope.
		shows(n, R.id.goods_price, "40.00");
		click(n, R.id.negotiate);
		assertEquals("请填写协商价格！", toast());
		offer(n, "");
		assertEquals("请输入协商价格！", toast());
		click(n, R.id.negotiate_price_layout);
		offer(n, "0");
		assertEquals("协商价格必须大于0，请重新输入！", toast());
		click(n, R.id.negotiate_price_layout);
		offer(n, "40");
		// An offer equal to the original price is refused on the keypad, and the price field is
		// emptied.
		assertEquals("协商价格不能大于等于商品原价，请重新输入！", toast());
		assertEquals("", text(n, R.id.negotiate_price));
		click(n, R.id.negotiate_price_layout);
		offer(n, "29");
		click(n, R.id.negotiate);
		// 29 passes the keypad checks, but the submit refuses it against the envelope's 30.00
		// threshold.
		assertEquals("协商价格不能低于红包满减条件：满30.00元可用", toast());
		// After all the refused offers, the buyer's record still reads consult_type 1.
		assertEquals("1", row(d.buyer, "4", "1", d.no).get("consult_type").getAsString());
	}

	@Test
	public void anAnswerToAnOfferTheBuyerNoLongerWaitsForIsRefused() throws Exception {
		Deal d = deal("2500", 4);
		as(d.buyer, "MY_ORDER_CONSULT", "type", "1", "order_no", d.no, "consult_price", "2000", "reason", "其他", "reason_id", "4", "desc", "");
		tapRow(rows(sold(d), 1));
		ComfirmNegotiateActivity c = follow(ComfirmNegotiateActivity.class);
		shows(c, R.id.negotiate_text, "其他");
		// The buyer moves the order on with type 7 while the seller's screen still shows the
		// offer.
		as(d.buyer, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "7");
		click(c, R.id.operation2);
		toasted("订单状态已改变，请刷新后重试！");
		// The refusal keeps the screen open rather than finishing it.
		assertFalse(c.isFinishing());
	}
}
