/*
 * Follows an order reminder from the buyer's screens to the seller's messages: the buyer orders
 * and pays, sends the reminder once from the order's row and once from its detail screen, and each
 * button is disabled after use. The test then signs in as the seller and checks the conversation's
 * last message, its unread count of 2 and the two chat lines. withText and row search the live
 * view trees, so only rows currently laid out can be found.
 */
package com.cyveno.doudou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;
import com.cyveno.doudou.ui.mine.order.OrderDetailActivity;

import org.junit.Test;

import java.util.Arrays;

/** The messages the order screens send arrive in the conversation of buyer and seller. */
public class OrderMessageTest extends ChatTestBase {

	/** The first view under root showing text. */
	private static TextView withText(View root, String text) {
		// isShown needs the view and all its ancestors visible, so a hidden button with the same
		// label is skipped.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = withText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	@Test
	public void buyersRemindersReachTheSellersMessages() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String orderNo = order(buyer, newGoods(seller, "护眼台灯"));
		as(buyer, "PUB_PAY", "business_type", "1", "business_no", orderNo, "payment", "2", "pay_amount", "2500");
		// The test server is told the last trade was paid, which puts the order among those
		// awaiting shipment that this list shows.
		server.notifyPaid(server.lastTradeNo());
		String reminder = "宝贝【护眼台灯】已被我拍下啦，请尽快发货或与我联系。";
		signIn(buyer);

		MineSendGoodsActivity list = open(MineSendGoodsActivity.class, new Intent());
		final ListView orders = list.findViewById(R.id.xlistview);
		waitFor("the order", new Cond() {
			public boolean holds() {
				return row(orders, "护眼台灯") != null;
			}
		});
		View row = row(orders, "护眼台灯");
		withText(row, "提醒TA").performClick();
		shadowOf(list.getMainLooper()).idle();
		// The row is looked up again after the click because the list may have rebuilt its rows;
		// the button is then disabled.
		assertFalse(withText(row(orders, "护眼台灯"), "提醒TA").isEnabled());
		orders.performItemClick(row, orders.getPositionForView(row), 0);
		final OrderDetailActivity detail = follow(OrderDetailActivity.class);
		waitFor("the order detail", new Cond() {
			public boolean holds() {
				return detail.findViewById(R.id.layout).isShown();
			}
		});
		// The detail screen offers the same reminder as operation2 and also disables it once
		// clicked.
		assertEquals("提醒TA", ((TextView) detail.findViewById(R.id.operation2)).getText().toString());
		click(detail, R.id.operation2);
		assertFalse(detail.findViewById(R.id.operation2).isEnabled());

		signIn(seller);
		MainActivity main = open(MainActivity.class, new Intent());
		click(main, R.id.tab_info);
		ListView conversations = main.findViewById(R.id.list);
		View conversation = conversations.getAdapter().getView(0, null, null);
		assertEquals(reminder, ((TextView) conversation.findViewById(R.id.message)).getText().toString());
		// Two reminders, one from the list and one from the detail, give an unread count of 2.
		assertEquals("2", ((TextView) conversation.findViewById(R.id.unread_msg_number)).getText().toString());
		conversations.performItemClick(conversations.getChildAt(0), 0, 0);
		waitFor("the chat", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		InfoActivity chat = follow(InfoActivity.class);
		assertEquals(buyer[5], chat.getIntent().getStringExtra("username"));
		assertEquals("买家", chat.getIntent().getStringExtra("linkname"));
		// Both reminders appear under the buyer's nickname even though the order screens sent
		// them.
		assertEquals(Arrays.asList("买家：" + reminder, "买家：" + reminder), chatLines(chat));
	}

	/** The list row of the order of that goods. */
	private static View row(ListView list, String title) {
		// Only laid-out children are searched, so an order scrolled out of view gives null;
		// startsWith also accepts a name with more text after the title.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = row.findViewById(R.id.goods_name);
			if (name != null && name.getText().toString().startsWith(title)) return row;
		}
		return null;
	}
}
