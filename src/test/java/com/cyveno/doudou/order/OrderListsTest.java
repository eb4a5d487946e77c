/*
 * Drives the unpaid, to-ship and to-receive order screens from both the seller's and the buyer's
 * account, against the server the base class runs. Each test makes fresh users, places orders in a
 * chosen state with order(), signs one side in, opens a screen and reads its rows, badges and
 * buttons. After an action taken from a row, the test reads the order back from the server to
 * check its status. The server clock is shared by every test, so the one test that moves it winds
 * it back in a finally block.
 */
package com.cyveno.doudou.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.MineDeliveryActivity;
import com.cyveno.doudou.ui.mine.order.MineObligateActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

/** The unpaid, to-ship and to-receive lists, both sides. */
public class OrderListsTest extends OrderBase {

	@Test
	public void unpaidListShowsBothSidesAndTheBuyerPaysContactsOrCancels() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		// The last argument picks where the order lands, as the screens below show: 1 in the
		// unpaid list, 2 in to-ship, 3 in to-receive. Two unpaid orders give the badge its 2.
		order(seller, buyer, "台灯", 1);
		String no = order(seller, buyer, "书架", 1);
		signIn(seller[4], "123456");
		MineObligateActivity s = open(MineObligateActivity.class, new Intent());
		// The screen opens on the bought tab, which is empty for the seller, so the no-data toast
		// comes before the sold tab is read.
		waitForToast("暂无相关数据");
		assertEquals("2", badge(s, R.id.check_sell_goods));
		click(s, R.id.sell_goods);
		ListView lv = rows(s, 2);
		assertEquals("待买家支付", inRow(lv, 0, R.id.text_title).getText().toString());
		assertTrue(shown(inRow(lv, 0, R.id.link_buyller)));
		assertFalse(shown(inRow(lv, 0, R.id.text_news)));

		signIn(buyer[4], "123456");
		MineObligateActivity o = open(MineObligateActivity.class, new Intent());
		lv = rows(o, 2);
		assertEquals("2", badge(o, R.id.check_buy_goods));
		assertEquals("请您付款", inRow(lv, 0, R.id.text_title).getText().toString());
		// A fresh order shows twenty-some minutes left; the next test shows it closing once 30
		// minutes have passed.
		assertTrue(inRow(lv, 0, R.id.text_news).getText().toString().matches("支付剩余时间：2\\d分\\d+秒"));
		// Row 0 is the later order, 书架, since its number is the one handed to the pay screen.
		inRow(lv, 0, R.id.order_pay).performClick();
		Intent pay = started(PayDepositActivity.class);
		assertEquals(no, pay.getStringExtra("goods_id"));
		// The amount reaches the pay screen in yuan with two decimals.
		assertEquals("25.00", pay.getStringExtra("price"));
		inRow(lv, 0, R.id.link_seller).performClick();
		assertEquals("dd" + seller[4], started(InfoActivity.class).getStringExtra("username"));
		inRow(lv, 0, R.id.delete_order).performClick();
		sure("您确定要取消订单吗？");
		toasted("操作成功！");
		rows(o, 1);
		// A cancelled order stays on the server with status 9.
		assertEquals("9", row(buyer, "11", "", no).get("order_status").getAsString());
	}

	@Test
	public void unpaidOrderClosesWhenItsTimeRunsOut() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String no = order(seller, buyer, "台灯", 1);
		// After 29 of the order's 30 minutes, under a minute is left, so the text shows seconds
		// only.
		long moved = 29 * 60 * 1000L;
		server.advanceClock(moved);
		try {
			signIn(buyer[4], "123456");
			MineObligateActivity o = open(MineObligateActivity.class, new Intent());
			ListView lv = rows(o, 1);
			assertTrue(inRow(lv, 0, R.id.text_news).getText().toString().matches("支付剩余时间：\\d+秒"));
			server.advanceClock(60 * 1000L);
			moved += 60 * 1000L;
			// One more server minute passes the deadline. Idling the main looper 61 seconds lets
			// the screen's timers run, so the row goes and the badge empties.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			rows(o, 0);
			assertEquals("9", row(buyer, "11", "", no).get("order_status").getAsString());
			assertEquals("", badge(o, R.id.check_buy_goods));
			order(seller, buyer, "书架", 1); // a new unpaid order: the list's refresh shows the badge again
			o.onRefresh();
			rows(o, 1); // may be an earlier refresh's list: the badge comes with this refresh's counts
			waitFor("the badge 1", () -> badge(o, R.id.check_buy_goods).equals("1"));
		} finally {
			// `moved` sums both advances, so the clock returns to its start even when an assertion
			// fails midway.
			server.advanceClock(-moved); // other tests keep their deadlines
		}
	}

	@Test
	public void toShipSellerPagesOnCallsServiceAndShips() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String lamp = order(seller, buyer, "台灯", 2);
		// Eleven to-ship sales in all, one more than the first page holds, so the list shows 10
		// rows until the footer loads the next page.
		for (int n = 0; n < 10; n++) order(seller, buyer, "书" + n, 2);
		signIn(seller[4], "123456");
		MineSendGoodsActivity s = open(MineSendGoodsActivity.class, new Intent());
		rows(s, 0);
		click(s, R.id.sell_goods);
		ListView lv = rows(s, 10);
		((View) lv.findViewById(R.id.xlistview_footer_hint_textview).getParent()).performClick();
		lv = rows(s, 11);
		assertEquals("请发货", in(lv, "台灯", R.id.text_title).getText().toString());
		in(lv, "台灯", R.id.link_center).performClick();
		started(CenterActivity.class);
		// In the seller's to-ship row, order_pay is the ship button. After confirming, the order
		// leaves the list (10 rows left) and its status becomes 3.
		in(lv, "台灯", R.id.order_pay).performClick();
		sure("宝贝交给买家后，请务必提醒买家点击确认收货");
		toasted("操作成功！");
		rows(s, 10);
		assertEquals("3", row(seller, "3", "2", lamp).get("order_status").getAsString());
	}

	@Test
	public void toReceiveBuyerConfirmsReceipt() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String no = order(seller, buyer, "台灯", 3);
		signIn(seller[4], "123456");
		MineDeliveryActivity s = open(MineDeliveryActivity.class, new Intent());
		rows(s, 0);
		click(s, R.id.sell_goods);
		ListView lv = rows(s, 1);
		assertEquals("请买家确认收货", inRow(lv, 0, R.id.text_title).getText().toString());
		// Only the buyer can confirm receipt, so the seller's row hides the button.
		assertFalse(shown(inRow(lv, 0, R.id.order_pay)));

		signIn(buyer[4], "123456");
		MineDeliveryActivity d = open(MineDeliveryActivity.class, new Intent());
		lv = rows(d, 1);
		assertEquals("确认宝贝描述无误后确认收货", inRow(lv, 0, R.id.text_title).getText().toString());
		inRow(lv, 0, R.id.order_pay).performClick();
		sure("请确认宝贝与卖家描述一致后，点击确认收货（仍享有兜兜售后服务）");
		toasted("操作成功！");
		rows(d, 0);
		assertEquals("4", row(buyer, "4", "1", no).get("order_status").getAsString());
	}

	@Test
	public void theSoldTabCanBeTappedBeforeTheListHasCome() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		// One order in each state, so each of the three screens has exactly one sold row.
		order(seller, buyer, "台灯", 1);
		order(seller, buyer, "书架", 2);
		order(seller, buyer, "书桌", 3);
		signIn(seller[4], "123456");
		for (Class<? extends Activity> cls : Arrays.asList(MineObligateActivity.class, MineSendGoodsActivity.class, MineDeliveryActivity.class)) {
			Activity a;
			synchronized (server) { // holds the server's answers back until the tab is tapped
				a = open(cls, new Intent());
				a.findViewById(R.id.sell_goods).performClick();
			}
			// The sold list must still arrive with its one row, although the tab was tapped while
			// the lists were loading.
			rows(a, 1);
		}
	}

	@Test
	public void theUnpaidCountdownRunsWhenTheFirstListWasEmpty() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		signIn(buyer[4], "123456");
		MineObligateActivity o = open(MineObligateActivity.class, new Intent());
		rows(o, 0);
		order(seller, buyer, "台灯", 1);
		// The countdown must start on this refresh even though the first load had no rows to time.
		o.onRefresh();
		String left = inRow(rows(o, 1), 0, R.id.text_news).getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotEquals(left, inRow(rows(o, 1), 0, R.id.text_news).getText().toString());
	}

	@Test
	public void aPageThatFailedToLoadLoadsOnTheNextTry() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		// Each round adds one order to each of the four buyer screens, so every screen ends with
		// 11 rows, one past the first page.
		for (int n = 0; n < 11; n++) {
			order(seller, buyer, "书" + n, 1);
			order(seller, buyer, "画" + n, 3);
			order(seller, buyer, "灯" + n, 2);
			as(buyer, "MY_ORDER_DISPOSE", "order_no", order(seller, buyer, "琴" + n, 3), "type", "3"); // received: to confirm
		}
		signIn(buyer[4], "123456");
		for (Class<? extends Activity> cls : Arrays.asList(MineObligateActivity.class, MineDeliveryActivity.class,
				MineSendGoodsActivity.class, MineComfirmActivity.class)) {
			Activity a = open(cls, new Intent());
			View more = (View) rows(a, 10).findViewById(R.id.xlistview_footer_hint_textview).getParent();
			// The message names the screen, so this toast can't be mistaken for an earlier
			// screen's.
			server.failNext("MY_ORDER_ORDER_LIST", "服务器繁忙：" + cls.getSimpleName());
			more.performClick();
			toasted("服务器繁忙：" + cls.getSimpleName());
			// After the failure, a second tap must load the page again, bringing the 11th row.
			more.performClick();
			rows(a, 11);
		}
	}
}
