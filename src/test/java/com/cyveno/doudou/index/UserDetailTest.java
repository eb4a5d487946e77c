/*
 * Tests open a user's page directly with the extras a goods page passes, then act as a signed-in
 * user or a guest. They use the follow button, the title-bar menu, the chat button and bridge
 * calls. Each action is checked on screen (label, toast or started intent) and again through the
 * server with as(), queried as the acting user. Blocking is also checked in the chat client's
 * blacklist, where the user's chat name is "dd" followed by u[4], the same value signIn takes.
 * user() and menu() are also used by ReportTest.
 */
package com.cyveno.doudou.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.ReportActivity;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.hyphenate.chat.EMClient;

import org.junit.Test;

/** User detail: the user's page, follow, block (server and chat service), chat, share and report. */
public class UserDetailTest extends IndexBase {

	/** The user's page as a goods page opens it (toPersonalDetailAction), once loaded. */
	static UserDetailActivity user(String[] u, String nick) {
		UserDetailActivity a = open(UserDetailActivity.class, new Intent(app(), UserDetailActivity.class).putExtra("userid", u[1])
				.putExtra("nickname", nick).putExtra("easemob_username", "dd" + u[4]).putExtra("head_pic_url", ""));
		// cid is u[1], the same id the report and follow calls send as the user's id.
		assertEquals("http://203.0.113.10/client/detail.shtml?cid=" + u[1], loaded(a));
		assertEquals(nick, text(a, R.id.title));
		return a;
	}

	static void guanzhu(final Activity a, final String label) {
		// Polls until the follow button reads the label, since it changes only after the page has
		// handled an answer.
		waitFor("the label " + label, () -> text(a, R.id.guanzhu).equals(label));
	}

	/** Opens the title bar's menu and taps that item (checking its label). */
	static void menu(Activity a, int item, String label) {
		click(a, R.id.right_image);
		// The label is read from the latest popup before the item is tapped, so the wrong menu
		// state fails here.
		assertEquals(label, text(shadowOf(app()).getLatestPopupWindow().getContentView(), item));
		popup(item);
	}

	@Test
	public void followAndUnfollowAndOpenTheirListing() throws Exception {
		String[] seller = newUser("关注卖家", "1"), fan = newUser("粉丝", "1");
		String id = newGoods(seller, "关注台灯", "1", "302");
		signIn(fan[4], PWD);
		UserDetailActivity a = user(seller, "关注卖家");
		// The user_layout block shows on another user's page and stays hidden on one's own page.
		assertTrue(shown(a, R.id.user_layout));
		guanzhu(a, "关注");
		click(a, R.id.guanzhu);
		waitForToast("恭喜您已成功关注！");
		guanzhu(a, "取消关注");
		// The MY_FRIEND_EDIT query with type "3" reports iscollect "1" after following and "0"
		// after unfollowing.
		assertEquals("1", as(fan, "MY_FRIEND_EDIT", "type", "3", "user_ids", seller[1]).get("iscollect").getAsString());
		click(a, R.id.guanzhu);
		waitForToast("取消关注该商家成功！");
		guanzhu(a, "关注");
		assertEquals("0", as(fan, "MY_FRIEND_EDIT", "type", "3", "user_ids", seller[1]).get("iscollect").getAsString());

		js(a, "toGoodsDetailAction", id);
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));
	}

	private static String blocked(String[] me, String[] u) throws Exception {
		return as(me, "MY_BLACKLIST_EDIT", "type", "3", "user_ids", u[1]).get("blackmine").getAsString();
	}

	@Test
	public void blockAndUnblockReachServerAndChat() throws Exception {
		String[] other = newUser("讨厌鬼", "1"), me = newUser("拉黑者", "1");
		signIn(me[4], PWD);
		UserDetailActivity a = user(other, "讨厌鬼");
		// Waits for every request the page sent, so the menu label is checked against the loaded
		// block state.
		answered();
		menu(a, R.id.toblack, "拉黑");
		waitForToast("您已成功拉黑该用户！");
		assertEquals("1", blocked(me, other));
		assertTrue(EMClient.getInstance().contactManager().getBlackListUsernames().contains("dd" + other[4]));
		click(a, R.id.hello);
		// While blocked, the chat button only toasts and starts no screen.
		waitForToast("对不起，您已拉黑该用户，不能进行聊天！");
		assertNull(nextStarted());

		menu(a, R.id.toblack, "取消拉黑");
		waitForToast("您已取消拉黑该用户！");
		assertEquals("0", blocked(me, other));
		assertFalse(EMClient.getInstance().contactManager().getBlackListUsernames().contains("dd" + other[4]));
		click(a, R.id.hello);
		// After unblocking, the chat screen opens with the user's chat name and nickname.
		Intent chat = startedIntent();
		assertStarted(InfoActivity.class, chat);
		assertEquals("dd" + other[4], chat.getStringExtra("username"));
		assertEquals("讨厌鬼", chat.getStringExtra("linkname"));
	}

	@Test
	public void ownPageSharesAndOthersAreReported() throws Exception {
		String[] other = newUser("被举报者", "1"), me = newUser("自己", "1");
		signIn(me[4], PWD);
		UserDetailActivity own = user(me, "自己");
		assertFalse(shown(own, R.id.user_layout));
		// On one's own page the menu button starts nothing.
		click(own, R.id.right_image);
		assertNull(nextStarted());
		UserDetailActivity a = user(other, "被举报者");
		// Share is only tapped; the report item then starts ReportActivity with business_type "1"
		// and this user's id.
		menu(a, R.id.share, "分享");
		menu(a, R.id.jubao, "举报");
		Intent report = nextStarted();
		assertStarted(ReportActivity.class, report);
		assertEquals("1", report.getStringExtra("business_type"));
		assertEquals(other[1], report.getStringExtra("business_id"));
	}

	@Test
	public void loggedOutFollowLogsInFirst() throws Exception {
		String[] seller = newUser("游客看的卖家", "1"), me = newUser("后登录", "1");
		UserDetailActivity a = user(seller, "游客看的卖家");
		click(a, R.id.guanzhu);
		Intent toLogin = nextStarted();
		assertEquals("UserDetailActivity", toLogin.getStringExtra("befrom"));
		// The follow is recorded on the server as me before the login result reaches the page; the
		// label must then read as followed.
		as(me, "MY_FRIEND_EDIT", "type", "1", "user_ids", seller[1]);
		shadowOf(a).receiveResult(toLogin, logIn(toLogin, me[4]), null);
		guanzhu(a, "取消关注");
	}
}
