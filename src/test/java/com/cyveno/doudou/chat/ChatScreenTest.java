/*
 * Opens the one-to-one chat InfoActivity and the customer service chat CenterActivity under
 * Robolectric, and checks their title, their messages and how many chats each hosts. When the chat
 * client is logged out, opening a chat shows a toast and starts LoginActivity for a result. The
 * tests hand that result back through shadowOf(chat).receiveResult: the chat stays after a
 * successful login and finishes after a cancelled one. Recreation and picture results must leave
 * exactly one chat on the screen.
 */
package com.cyveno.doudou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.hyphenate.chat.ChatClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The chat screens: one-to-one (InfoActivity) and customer service (CenterActivity), and their chat login. */
public class ChatScreenTest extends ChatTestBase {

	private static String title(Activity chat) {
		// The title view is found by its tag in the window's decor view.
		return ((TextView) chat.getWindow().getDecorView().findViewWithTag("title")).getText().toString();
	}

	/** Opens the chat with the peer, as the contact buttons do. */
	private static InfoActivity chatWith(String[] peer) {
		return open(InfoActivity.class, chatIntent(peer));
	}

	private static Intent chatIntent(String[] peer) {
		Intent i = new Intent(app(), InfoActivity.class);
		// The peer's fields 5 and 6 become the chat's username and linkname; the user's own name
		// and both heads are fixed values.
		i.putExtra("username", peer[5]);
		i.putExtra("linkname", peer[6]);
		i.putExtra("user_head", "");
		i.putExtra("myname", "小明");
		i.putExtra("my_head", "");
		return i;
	}

	private static int chatsShown(Activity chat) {
		// Counts the children of the chat container; more than one means a chat was added twice.
		return ((ViewGroup) chat.findViewById(R.id.main_fragment)).getChildCount();
	}

	@Test
	public void chatScreensShowTheirConversation() throws Exception {
		String[] me = newUser("小明"), seller = newUser("卖家");
		signIn(me);
		receive(seller, me, "明天下午可以面交");
		InfoActivity chat = chatWith(seller);
		assertEquals("卖家", title(chat));
		assertEquals("[卖家：明天下午可以面交]", chatLines(chat).toString());
		// The service chat's title is kf1, and it needs no intent extras.
		assertEquals("kf1", title(open(CenterActivity.class, new Intent())));
	}

	@Test
	public void withoutChatLoginTheChatComesBackAfterLogin() throws Exception {
		String[] me = newUser("小明");
		signIn(me);
		// Logs out only the chat client, leaving the app's own sign-in in place.
		ChatClient.getInstance().logout(true, NO_CALLBACK);
		InfoActivity chat = chatWith(newUser("卖家"));
		assertEquals("环信登录信息失效，请重新登录！", toast());
		Intent toLogin = nextStarted();
		// befrom names the chat screen that started the login.
		assertEquals("InfoActivity", toLogin.getStringExtra("befrom"));
		final LoginActivity login = open(LoginActivity.class, toLogin);
		((EditText) login.findViewById(R.id.user_name)).setText(me[4]);
		((EditText) login.findViewById(R.id.user_password)).setText("123456");
		click(login, R.id.login);
		waitFor("the login", new Cond() {
			public boolean holds() {
				return login.isFinishing();
			}
		});
		// The login's result is handed to the chat by hand, with the login's result code.
		shadowOf(chat).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		// Lets the work posted after the result run before the title is checked.
		shadowOf(chat.getMainLooper()).idle();
		assertEquals("卖家", title(chat));
		assertFalse(chat.isFinishing());
	}

	@Test
	public void withoutChatLoginTheChatClosesWhenLoginIsCancelled() throws Exception {
		signIn(newUser("小明"));
		ChatClient.getInstance().logout(true, NO_CALLBACK);
		CenterActivity chat = open(CenterActivity.class, new Intent());
		Intent toLogin = nextStarted();
		LoginActivity login = open(LoginActivity.class, toLogin);
		click(login, R.id.back);
		assertTrue(login.isFinishing());
		shadowOf(chat).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		// A cancelled login finishes the chat screen too.
		assertTrue(chat.isFinishing());
	}

	@Test
	public void recreatedChatScreensShowOneChat() throws Exception {
		signIn(newUser("小明"));
		ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, chatIntent(newUser("卖家"))).setup();
		// recreate destroys and rebuilds the activity, and the rebuilt screen must not add a
		// second chat next to the restored one.
		assertEquals(1, chatsShown(info.recreate().get()));
		ActivityController<CenterActivity> center = Robolectric.buildActivity(CenterActivity.class, new Intent()).setup();
		assertEquals(1, chatsShown(center.recreate().get()));
	}

	@Test
	public void theChatsPictureRequestsLeaveTheScreenAsItIs() throws Exception {
		signIn(newUser("小明"));
		InfoActivity chat = chatWith(newUser("卖家"));
		Fragment fragment = chat.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		Intent pick = new Intent(Intent.ACTION_PICK);
		fragment.startActivityForResult(pick, 2); // the chat's picture button
		// A cancelled pick must not close the chat.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertFalse(chat.isFinishing());
		fragment.startActivityForResult(pick, 2);
		// A result with an empty intent must leave the screen as it was, still hosting one chat.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals(1, chatsShown(chat));
	}
}
