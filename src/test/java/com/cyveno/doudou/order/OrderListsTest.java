package com.cyveno.doudou.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.mine.order.ApplyRefundActivity;
import com.cyveno.doudou.ui.mine.order.MineDeliveryActivity;
import com.cyveno.doudou.ui.mine.order.MineObligateActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;

import java.time.Duration;

/** The unpaid, to-ship and to-receive lists, both sides. */
public class OrderListsTest extends OrderBase {

	@Test
	public void unpaidListShowsBothSidesAndTheBuyerPaysContactsOrCancels() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		order(seller, buyer, "台灯", 1);
		String no = order(seller, buyer, "书架", 1);
		signIn(seller[4], "123456");
		MineObligateActivity s = open(MineObligateActivity.class, new Intent());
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
		assertTrue(inRow(lv, 0, R.id.text_news).getText().toString().startsWith("支付剩余时间：29分"));
		inRow(lv, 0, R.id.order_pay).performClick();
		Intent pay = started(PayDepositActivity.class);
		assertEquals(no, pay.getStringExtra("goods_id"));
		assertEquals("25.00", pay.getStringExtra("price"));
		inRow(lv, 0, R.id.link_seller).performClick();
		assertEquals("dd" + seller[4], started(InfoActivity.class).getStringExtra("username"));
		inRow(lv, 0, R.id.delete_order).performClick();
		sure("您确定要取消订单吗？");
		waitForToast("操作成功！");
		rows(o, 1);
		assertEquals("9", row(buyer, "11", "", no).get("order_status").getAsString());
	}

	@Test
	public void unpaidOrderClosesWhenItsTimeRunsOut() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String no = order(seller, buyer, "台灯", 1);
		server.advanceClock(29 * 60 * 1000L);
		signIn(buyer[4], "123456");
		MineObligateActivity o = open(MineObligateActivity.class, new Intent());
		ListView lv = rows(o, 1);
		assertTrue(inRow(lv, 0, R.id.text_news).getText().toString().matches("支付剩余时间：\\d+秒"));
		server.advanceClock(60 * 1000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		rows(o, 0);
		assertEquals("9", row(buyer, "11", "", no).get("order_status").getAsString());
	}

	@Test
	public void toShipBuyerRemindsOnceOrIsRefundedAtOnceAndTheSellerShips() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String lamp = order(seller, buyer, "台灯", 2), shelf = order(seller, buyer, "书架", 2);
		signIn(buyer[4], "123456");
		MineSendGoodsActivity b = open(MineSendGoodsActivity.class, new Intent());
		ListView lv = rows(b, 2);
		assertEquals("待卖家发货", in(lv, "台灯", R.id.text_title).getText().toString());
		in(lv, "台灯", R.id.order_pay).performClick();
		EMMessage m = EMClient.getInstance().chatManager().getAllConversations().get("dd" + seller[4]).getLastMessage();
		assertEquals("宝贝【台灯】已被我拍下啦，请尽快发货或与我联系。", m.getBody().getMessage());
		shadowOf(lv).populateItems();
		assertFalse(in(lv, "台灯", R.id.order_pay).isEnabled());

		in(lv, "书架", R.id.delete_order).performClick();
		returnTo(b, refund(started(ApplyRefundActivity.class), "您确定要申请退款吗？"));
		rows(b, 1);
		JsonObject refunded = row(buyer, "11", "", shelf);
		assertEquals("7", refunded.get("order_status").getAsString());
		assertEquals("7", refunded.get("pay_status").getAsString());

		signIn(seller[4], "123456");
		MineSendGoodsActivity s = open(MineSendGoodsActivity.class, new Intent());
		rows(s, 0);
		click(s, R.id.sell_goods);
		lv = rows(s, 1);
		assertEquals("请发货", inRow(lv, 0, R.id.text_title).getText().toString());
		inRow(lv, 0, R.id.link_center).performClick();
		started(CenterActivity.class);
		inRow(lv, 0, R.id.order_pay).performClick();
		sure("宝贝交给买家后，请务必提醒买家点击确认收货");
		waitForToast("操作成功！");
		rows(s, 0);
		assertEquals("3", row(seller, "3", "2", lamp).get("order_status").getAsString());
	}

	@Test
	public void toReceiveBuyerConfirmsReceiptOrAsksRefund() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String lamp = order(seller, buyer, "台灯", 3), shelf = order(seller, buyer, "书架", 3);
		signIn(seller[4], "123456");
		MineDeliveryActivity s = open(MineDeliveryActivity.class, new Intent());
		rows(s, 0);
		click(s, R.id.sell_goods);
		ListView lv = rows(s, 2);
		assertEquals("请买家确认收货", inRow(lv, 0, R.id.text_title).getText().toString());
		assertFalse(shown(inRow(lv, 0, R.id.order_pay)));

		signIn(buyer[4], "123456");
		MineDeliveryActivity d = open(MineDeliveryActivity.class, new Intent());
		lv = rows(d, 2);
		assertEquals("确认宝贝描述无误后确认收货", in(lv, "台灯", R.id.text_title).getText().toString());
		in(lv, "台灯", R.id.order_pay).performClick();
		sure("请确认宝贝与卖家描述一致后，点击确认收货（仍享有兜兜售后服务）");
		waitForToast("操作成功！");
		lv = rows(d, 1);
		assertEquals("4", row(buyer, "4", "1", lamp).get("order_status").getAsString());
		in(lv, "书架", R.id.delete_order).performClick();
		returnTo(d, refund(started(ApplyRefundActivity.class), "卖家已发货，退款需卖家确认或等待24小时"));
		rows(d, 0);
		assertEquals("1", row(buyer, "5", "1", shelf).get("refund_type").getAsString());
	}
}
