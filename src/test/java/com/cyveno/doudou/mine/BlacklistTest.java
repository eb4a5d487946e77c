/*
 * Drives the blacklist settings screen against the local test server and the chat SDK. Three fresh
 * users are blocked both on the server and in the chat blacklist. One is then unblocked through
 * its own row button. Next, select mode is entered, one row is unticked, and the rest are
 * unblocked with the bottom button. After each step the visible rows, the server list read by
 * blocked and the chat list read by chatBlocked must all agree.
 */
package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.mine.set.MineSetActivity;
import com.cyveno.doudou.ui.mine.set.MineSetBlackActivity;
import com.google.gson.JsonArray;
import com.hyphenate.chat.EMClient;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The blacklist: the list, unblocking one, selecting several and unblocking them, on the server and in chat. */
public class BlacklistTest extends MineBase {
	/**
	 * Joins the nicknames on the first page of up to ten server entries with commas, in reply
	 * order; an empty list gives an empty string. The test expects the latest block first, e.g.
	 * "乙,甲" once 丙 is removed.
	 */
	private static String blocked(String phone) throws Exception {
		JsonArray l = as(phone, "MY_BLACKLIST", "page_now", "1", "page_size", "10").getAsJsonArray("blacklist_list");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++) b.append(i > 0 ? "," : "").append(l.get(i).getAsJsonObject().get("nickname").getAsString());
		return b.toString();
	}

	/**
	 * Usernames in the chat SDK's local blacklist, where each user appears as "dd" plus their
	 * phone, as the setup loop adds them.
	 */
	private static List<String> chatBlocked() {
		return EMClient.getInstance().contactManager().getBlackListUsernames();
	}

	@Test
	public void unblocksOneThenSelected() throws Exception {
		String me = newUser("小明");
		String[] users = {newUser("甲"), newUser("乙"), newUser("丙")};
		for (String u : users) { // blocked as the user page does: on the server and in chat
			// Type 1 adds the user to the server blacklist, so the screen's unblock has two stores
			// to clear.
			as(me, "MY_BLACKLIST_EDIT", "user_ids", idOf(u), "type", "1");
			EMClient.getInstance().contactManager().addUserToBlackList("dd" + u, false);
		}
		signIn(me, "123456");
		MineSetActivity set = open(MineSetActivity.class, new Intent(app(), MineSetActivity.class));
		click(set, R.id.blacklist);
		MineSetBlackActivity a = follow(MineSetBlackActivity.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Row 0 is the last user blocked, 丙.
		waitFor("the blocked users", () -> list.getChildCount() == 3);
		assertEquals("丙", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
		// Outside select mode a row shows its own unblock button and no checkbox.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkbox).getVisibility());

		list.getChildAt(0).findViewById(R.id.cancle).performClick();
		waitForToast("取消拉黑成功！");
		waitFor("two rows", () -> list.getChildCount() == 2);
		assertEquals("乙,甲", blocked(me));
		assertEquals(false, chatBlocked().contains("dd" + users[2]));

		// The all button switches to select mode with every row already ticked, which is why one
		// tap on 乙 leaves it unchecked.
		click(a, R.id.all);
		waitFor("the checkboxes", () -> list.getChildAt(0).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.checkbox).performClick(); // keep 乙
		assertEquals(false, ((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
		((View) a.findViewById(R.id.all).getParent()).findViewById(R.id.cancle).performClick(); // the bottom button
		waitFor("one row", () -> list.getChildCount() == 1);
		assertEquals("乙", blocked(me));
		// After the bulk unblock, 乙 (users[1]) must still be blocked in chat while 甲 (users[0]) is
		// not.
		assertEquals(Arrays.asList(true, false), Arrays.asList(chatBlocked().contains("dd" + users[1]), chatBlocked().contains("dd" + users[0])));
	}
}
