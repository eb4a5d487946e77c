package com.cyveno.doudou.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.google.gson.JsonObject;
import com.hyphenate.chat.ChatClient;

import org.junit.Test;

/** The chat screens: one-to-one (InfoActivity) and customer service (CenterActivity). */
public class ChatScreenTest extends ChatTestBase {

	private static String title(Activity chat) {
		return ((TextView) chat.getWindow().getDecorView().findViewWithTag("title")).getText().toString();
	}

	/** Opens the chat with the seller, as the contact buttons do. */
	private static InfoActivity chatWithSeller(LoginReceive me, JsonObject seller) {
		Intent i = new Intent(app(), InfoActivity.class);
		i.putExtra("username", seller.get("easemob_username").getAsString());
		i.putExtra("linkname", seller.get("nickname").getAsString());
		i.putExtra("user_head", seller.get("mypic_url").getAsString());
		i.putExtra("myname", me.nickname);
		i.putExtra("my_head", me.mypic_url);
		return open(InfoActivity.class, i);
	}

	@Test
	public void chatScreensShowTheirConversation() throws Exception {
		LoginReceive me = signIn(BUYER, PWD);
		JsonObject seller = call("LOGIN", "username", SELLER, "password", PWD);
		receive(seller.get("easemob_username").getAsString(), "兜兜小铺", me.easemob_username, "明天下午可以面交");
		InfoActivity chat = chatWithSeller(me, seller);
		assertEquals("兜兜小铺", title(chat));
		assertTrue(chatLines(chat).contains("兜兜小铺：明天下午可以面交"));
		assertEquals("kf1", title(open(CenterActivity.class, new Intent())));
	}

	@Test
	public void withoutChatLoginTheChatComesBackAfterLogin() throws Exception {
		LoginReceive me = signIn(BUYER, PWD);
		ChatClient.getInstance().logout(true, NO_CALLBACK);
		InfoActivity chat = chatWithSeller(me, call("LOGIN", "username", SELLER, "password", PWD));
		assertEquals("环信登录信息失效，请重新登录！", toast());
		Intent toLogin = nextStarted();
		assertEquals("InfoActivity", toLogin.getStringExtra("befrom"));
		final LoginActivity login = open(LoginActivity.class, toLogin);
		((EditText) login.findViewById(R.id.user_name)).setText(BUYER);
		((EditText) login.findViewById(R.id.user_password)).setText(PWD);
		click(login, R.id.login);
		waitFor("the login", new Cond() {
			public boolean holds() {
				return login.isFinishing();
			}
		});
		shadowOf(chat).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		shadowOf(chat.getMainLooper()).idle();
		assertEquals("兜兜小铺", title(chat));
		assertTrue(!chat.isFinishing());
	}

	@Test
	public void withoutChatLoginTheChatClosesWhenLoginIsCancelled() throws Exception {
		signIn(BUYER, PWD);
		ChatClient.getInstance().logout(true, NO_CALLBACK);
		CenterActivity chat = open(CenterActivity.class, new Intent());
		Intent toLogin = nextStarted();
		LoginActivity login = open(LoginActivity.class, toLogin);
		click(login, R.id.back);
		assertTrue(login.isFinishing());
		shadowOf(chat).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		assertTrue(chat.isFinishing());
	}
}
