/*
 * Checks the messages tab: receive() sends text messages through the chat SDK as if written by a
 * peer, and the main screen shows an unread badge and a conversation list that update
 * asynchronously. Rows are read by asking the adapter for a fresh view and joining the visible
 * name, last message and unread count, and the tests poll with waitFor until text matches.
 */
package com.cyveno.doudou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.MainActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The messages tab: the conversations with their unread counts, and the main screen's badge. */
public class InfoTest extends ChatTestBase {

	/**
	 * Hidden views count as "", so a row with no unread count ends in "|" rather than a stale
	 * number.
	 */
	private static String shownText(View row, int id) {
		TextView t = row.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** A conversation row as shown: name|last message|unread count ("" when none). */
	private static String row(ListView list, int i) {
		// A null convertView makes the adapter build a new row from its current data on each call,
		// so polling sees updates.
		View row = list.getAdapter().getView(i, null, list);
		return shownText(row, R.id.name) + "|" + shownText(row, R.id.message) + "|" + shownText(row, R.id.unread_msg_number);
	}

	private static void waitForText(final TextView t, final String text) {
		waitFor(text, new Cond() {
			public boolean holds() {
				return t.getText().toString().equals(text);
			}
		});
	}

	@Test
	public void conversationsNewestFirstOpenTheChatAndTheBadgeFollows() throws Exception {
		final String[] me = newUser("小明"), seller = newUser("卖家"), mate = newUser("同学");
		signIn(me);
		// The controller is kept so the screen can be paused and stopped while the chat is open,
		// then restarted, as a real activity switch would do.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = c.get();
		TextView badge = main.findViewById(R.id.message_amout);
		// Before any message the badge area is invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.message_layout).getVisibility());
		receive(seller, me, "在吗？");
		receive(seller, me, "台灯还在吗");
		// Two unread messages from the seller give a badge of "2".
		waitForText(badge, "2");
		assertEquals(View.VISIBLE, main.findViewById(R.id.message_layout).getVisibility());

		// a reminder as the order screens send it, without names
		EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage("请尽快发货", seller[5]));

		click(main, R.id.tab_info);
		final ListView list = main.findViewById(R.id.list);
		// The user's own reminder becomes the last message but adds nothing to the unread count,
		// which stays 2.
		assertEquals("卖家|请尽快发货|2", row(list, 0));
		receive(mate, me, "一起拼单吗");
		waitFor("the new conversation on top", new Cond() {
			public boolean holds() {
				return row(list, 0).equals("同学|一起拼单吗|1");
			}
		});
		waitForText(badge, "3");

		// Position 1 is the seller's conversation now that the classmate's newer one is on top.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor("the chat", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		c.pause().stop();
		InfoActivity chat = follow(InfoActivity.class);
		assertEquals(seller[5], chat.getIntent().getStringExtra("username"));
		assertEquals("卖家", chat.getIntent().getStringExtra("linkname"));
		assertEquals("小明", chat.getIntent().getStringExtra("myname"));
		// Each line is "nickname：text"; the user's own reminder carries no names yet shows the
		// user's nickname.
		assertEquals(Arrays.asList("卖家：在吗？", "卖家：台灯还在吗", "小明：请尽快发货"), chatLines(chat));
		chat.finish();
		c.restart().resume();
		// Opening the seller's chat reads its 2 messages, so only the classmate's 1 is left on the
		// badge.
		waitForText(badge, "1");
		assertEquals("卖家|请尽快发货|", row(list, 1));
	}

	@Test
	public void peerWhoBlockedTheUserCannotBeOpened() throws Exception {
		String[] me = newUser("小明"), seller = newUser("卖家");
		signIn(me);
		receive(seller, me, "再见");
		MainActivity main = open(MainActivity.class, new Intent());
		click(main, R.id.tab_info);
		ListView list = main.findViewById(R.id.list);
		// The block happens after the list is shown, so only the tap's server check can refuse the
		// chat.
		as(seller, "MY_BLACKLIST_EDIT", "type", "1", "user_ids", me[1]);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForToast("对不起，对方已将你拉黑，不能进行聊天！");
		assertNull(nextStarted());
	}
}
