/*
 * Opens the order detail from each order list and runs the actions that the order's stage offers.
 * Each test builds an order at a given stage with order(), signs in as the party being tested, and
 * taps the order in that party's list. detail() opens the started intent and waits until the order
 * is on screen. Actions that close the screen are awaited with waitFinished, and the order's new
 * status is then read from the server's lists.
 */
package com.cyveno.doudou.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.MineDeliveryActivity;
import com.cyveno.doudou.ui.mine.order.MineObligateActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;
import com.cyveno.doudou.ui.mine.order.OrderDetailActivity;

import org.junit.Test;

/** The order detail, opened from each list, with that stage's actions. */
public class OrderDetailTest extends OrderBase {

	/** Opens the detail the list started and waits for the order. */
	static OrderDetailActivity detail(Intent i) {
		// The intent comes from started(), so it is the one the list really sent, including extras
		// such as "beform".
		final OrderDetailActivity d = open(OrderDetailActivity.class, i);
		waitFor("the order", new Cond() {
			public boolean holds() {
				// The layout only shows once the order has loaded, so assertions made after this
				// read real order data.
				return shown(d.findViewById(R.id.layout));
			}
		});
		return d;
	}

	static void waitFinished(final Activity a) {
		waitFor("the screen to close", new Cond() {
			public boolean holds() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void unpaidDetailCountsDownPaysOrCancels() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String no = order(seller, buyer, "台灯", 1);
		signIn(seller[4], "123456");
		// The list opens on its first tab, where the seller has no rows. The sell_goods tab then
		// shows the one order the seller is waiting on payment for.
		MineObligateActivity s = open(MineObligateActivity.class, new Intent());
		rows(s, 0);
		click(s, R.id.sell_goods);
		at(rows(s, 1), 0).findViewById(R.id.item_layout).performClick();
		OrderDetailActivity d = detail(started(OrderDetailActivity.class));
		assertEquals("待买家支付", text(d, R.id.title));
		// On an unpaid order the seller gets no action bar, only the waiting title.
		assertFalse(shown(d.findViewById(R.id.bottom_layout)));

		signIn(buyer[4], "123456");
		MineObligateActivity o = open(MineObligateActivity.class, new Intent());
		at(rows(o, 1), 0).findViewById(R.id.item_layout).performClick();
		Intent i = started(OrderDetailActivity.class);
		assertEquals("MineObligateActivity", i.getStringExtra("beform"));
		d = detail(i);
		assertEquals("确认订单", text(d, R.id.title));
		assertTrue(shown(d.findViewById(R.id.pay_layout)));
		// The countdown minute must match 2 followed by one digit, that is 20 to 29.
		assertTrue(text(d, R.id.minute).matches("2\\d")); // about half an hour to pay
		assertEquals("收货人：小红", text(d, R.id.rece_name));
		assertEquals("￥25.00", text(d, R.id.total_price));
		click(d, R.id.operation2);
		Intent pay = started(PayDepositActivity.class);
		// The checkout gets the order number as "goods_id" and the price in yuan: 2500 fen becomes
		// "25.00".
		assertEquals(no, pay.getStringExtra("goods_id"));
		assertEquals("25.00", pay.getStringExtra("price"));
		// A RESULT_OK from the checkout closes the detail and opens the to-ship list.
		shadowOf(d).receiveResult(pay, Activity.RESULT_OK, null);
		assertTrue(d.isFinishing());
		started(MineSendGoodsActivity.class);

		// The same intent is opened again, on an order that is still unpaid, to try cancelling. A
		// confirmed cancel closes the detail with RESULT_OK, and the order ends up in list type 11
		// with status 9.
		d = detail(i);
		click(d, R.id.operation1);
		sure("您确定要取消订单吗？");
		waitFinished(d);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals("9", row(buyer, "11", "", no).get("order_status").getAsString());
	}

	@Test
	public void toShipDetailSellerContactsAndShips() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String no = order(seller, buyer, "台灯", 2);
		signIn(seller[4], "123456");
		((BaseApplication) app()).setService_rate("3"); // as the splash loads it
		MineSendGoodsActivity s = open(MineSendGoodsActivity.class, new Intent());
		rows(s, 0);
		click(s, R.id.sell_goods);
		tap(rows(s, 1), "台灯");
		OrderDetailActivity d = detail(started(OrderDetailActivity.class));
		assertEquals("待发货", text(d, R.id.title));
		// The service fee is the rate set above applied to the price: 3% of 25.00 is 0.75, so the
		// seller receives 25.00 - 0.75 = 24.25.
		assertEquals("服务费(3%)", text(d, R.id.fuwu_text));
		assertEquals("-￥0.75", text(d, R.id.fuwi_price));
		assertEquals("24.25", text(d, R.id.shou_price));
		click(d, R.id.link_seller);
		// The contact button opens the chat with the buyer's phone number, prefixed with "dd", as
		// the user name.
		assertEquals("dd" + buyer[4], started(InfoActivity.class).getStringExtra("username"));
		click(d, R.id.operation1);
		started(CenterActivity.class);
		// Confirming shipment closes the detail. Back on the list the seller's tab is empty, and
		// the order is in list type 3 on the seller side (2) with status 3.
		click(d, R.id.operation2);
		sure("宝贝交给买家后，请务必提醒买家点击确认收货");
		waitFinished(d);
		returnTo(s, d);
		rows(s, 0);
		assertEquals("3", row(seller, "3", "2", no).get("order_status").getAsString());
	}

	@Test
	public void toReceiveAndToConfirmDetailsEndTheDeal() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String no = order(seller, buyer, "台灯", 3);
		signIn(buyer[4], "123456");
		MineDeliveryActivity r = open(MineDeliveryActivity.class, new Intent());
		tap(rows(r, 1), "台灯");
		OrderDetailActivity d = detail(started(OrderDetailActivity.class));
		// As the buyer, a shipped order offers receiving it. Confirming moves the order to list
		// type 4 with status 4.
		assertEquals("确认收货", text(d, R.id.title));
		click(d, R.id.operation2);
		sure("请确认宝贝与卖家描述一致后，点击确认收货（仍享有兜兜售后服务）");
		waitFinished(d);
		assertEquals("4", row(buyer, "4", "1", no).get("order_status").getAsString());

		MineComfirmActivity c = open(MineComfirmActivity.class, new Intent());
		tap(rows(c, 1), "台灯");
		d = detail(started(OrderDetailActivity.class));
		assertEquals("等待您确认", text(d, R.id.title));
		// The confirm stage hides the address. Confirming the deal ends the order with status 5 in
		// the bought history (type 11).
		assertFalse(shown(d.findViewById(R.id.address_layout)));
		click(d, R.id.operation2);
		sure("确认交易后，不再享有兜兜售后服务  是否确认交易");
		waitFinished(d);
		assertEquals("5", row(buyer, "11", "", no).get("order_status").getAsString());
	}
}
