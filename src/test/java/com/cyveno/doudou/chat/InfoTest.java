package com.cyveno.doudou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The messages tab: conversations, unread counts, the main screen's badge. */
public class InfoTest extends ChatTestBase {

	private static String text(View row, int id) {
		TextView t = row.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** The conversation rows: name, last message, unread count ("" when none). */
	private static String row(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return text(row, R.id.name) + "|" + text(row, R.id.message) + "|" + text(row, R.id.unread_msg_number);
	}

	@Test
	public void conversationsNewestFirstOpenTheChatAndTheBadgeFollows() throws Exception {
		final LoginReceive me = signIn(BUYER, PWD);
		JsonObject seller = call("LOGIN", "username", SELLER, "password", PWD);
		String sellerChat = seller.get("easemob_username").getAsString();
		allRead();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		final MainActivity main = c.get();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.message_layout).getVisibility());
		receive(sellerChat, "兜兜小铺", me.easemob_username, "在吗？");
		receive(sellerChat, "兜兜小铺", me.easemob_username, "手机还要吗");
		receive("kf1", "", me.easemob_username, "您好，有什么可以帮您");
		final TextView badge = main.findViewById(R.id.message_amout);
		waitFor("the badge", new Cond() {
			public boolean holds() {
				return badge.getText().toString().equals("3");
			}
		});
		assertEquals(View.VISIBLE, main.findViewById(R.id.message_layout).getVisibility());

		click(main, R.id.tab_info);
		ListView list = main.findViewById(R.id.list);
		assertEquals("kf1|您好，有什么可以帮您|1", row(list, 0));
		assertEquals("兜兜小铺|手机还要吗|2", row(list, 1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor("the chat", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		c.pause().stop();
		InfoActivity chat = follow(InfoActivity.class);
		assertEquals(sellerChat, chat.getIntent().getStringExtra("username"));
		assertEquals("兜兜小铺", chat.getIntent().getStringExtra("linkname"));
		assertEquals(me.nickname, chat.getIntent().getStringExtra("myname"));
		assertEquals(Arrays.asList("兜兜小铺：在吗？", "兜兜小铺：手机还要吗"),
				chatLines(chat).subList(chatLines(chat).size() - 2, chatLines(chat).size()));
		chat.finish();
		c.restart().resume();
		waitFor("the badge to drop", new Cond() {
			public boolean holds() {
				return badge.getText().toString().equals("1");
			}
		});
		assertEquals("兜兜小铺|手机还要吗|", row(list, 1));
	}

	@Test
	public void peerWhoBlockedTheUserCannotBeOpened() throws Exception {
		LoginReceive me = signIn(BUYER, PWD);
		JsonObject seller = call("LOGIN", "username", SELLER, "password", PWD);
		String[] sellerSession = {"cust_id", seller.get("user_id").getAsString(), "sessionid", seller.get("sessionid").getAsString()};
		receive(seller.get("easemob_username").getAsString(), "兜兜小铺", me.easemob_username, "再见");
		MainActivity main = open(MainActivity.class, new Intent());
		click(main, R.id.tab_info);
		ListView list = main.findViewById(R.id.list);
		call(sellerSession, "MY_BLACKLIST_EDIT", "type", "1", "user_ids", me.user_id);
		try {
			list.performItemClick(list.getChildAt(0), 0, 0);
			waitForToast("对不起，对方已将你拉黑，不能进行聊天！");
			assertNull(nextStarted());
		} finally {
			call(sellerSession, "MY_BLACKLIST_EDIT", "type", "2", "user_ids", me.user_id);
		}
	}
}
