package com.cyveno.doudou.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.cyveno.doudou.AppTestBase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import org.junit.Before;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the collect/messages/chat tests: seed users, a listing on sale, a page's bridge calls. */
public abstract class ChatTestBase extends AppTestBase {
	static final String SELLER = "13900000000", BUYER = "13800000000", PWD = "123456";

	/**
	 * Screens of earlier tests are never destroyed and stay registered with the JVM-wide chat stand-in:
	 * an open chat screen would mark this test's messages read. Forget them.
	 */
	@Before
	public void dropOldChatListeners() throws Exception {
		Field listeners = EMChatManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(EMClient.getInstance().chatManager())).clear();
	}

	/** A session of the user, as another client (the other party) holds it: cust_id, sessionid. */
	static String[] session(String phone) throws IOException {
		JsonObject r = call("LOGIN", "username", phone, "password", PWD);
		return new String[] {"cust_id", r.get("user_id").getAsString(), "sessionid", r.get("sessionid").getAsString()};
	}

	static JsonObject call(String[] session, String service, String... kv) throws IOException {
		String[] all = new String[kv.length + 4];
		System.arraycopy(kv, 0, all, 0, kv.length);
		System.arraycopy(session, 0, all, kv.length, 4);
		JsonObject r = AppTestBase.call(service, all);
		assertTrue(r.toString(), r.get("success").getAsString().equals("true"));
		return r;
	}

	/** A listing of the seller's that is on sale (not a seckill one). */
	static JsonObject onSaleGoods() throws IOException {
		JsonObject seller = call("LOGIN", "username", SELLER, "password", PWD);
		JsonObject r = call("PUB_GOODS_LIST", "type", "1", "page_now", "1", "page_size", "100");
		for (JsonElement e : r.getAsJsonArray("goods_list")) {
			JsonObject g = e.getAsJsonObject();
			if (g.get("seller_id").getAsString().equals(seller.get("user_id").getAsString())
					&& g.get("is_seckill").getAsString().equals("0")) return g;
		}
		throw new AssertionError("the seller has no listing on sale left");
	}

	/** The id of one of the user's delivery addresses (one is added when there is none). */
	static String address(String[] session) throws IOException {
		JsonObject r = call(session, "MY_CLIENT_ADDR_LIST");
		if (r.getAsJsonArray("client_addr_list").size() == 0) {
			call(session, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", "1",
					"delivery_name", "小明", "delivery_addr", "东湖大学 3 栋", "delivery_phone", BUYER);
			r = call(session, "MY_CLIENT_ADDR_LIST");
		}
		return r.getAsJsonArray("client_addr_list").get(0).getAsJsonObject().get("addrId").getAsString();
	}

	/** Calls a method of the object the app registered for a page (the page's bridge call). */
	static void js(Object bridge, String method, String... args) throws Exception {
		for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, (Object[]) args);
				return;
			}
		}
		throw new AssertionError("no bridge method " + method);
	}

	/** A message the peer writes to the user from the peer's chat screen (it carries the sender's nickname). */
	static void receive(String from, String fromNick, String to, String text) throws InterruptedException {
		Thread.sleep(5); // a later message has a later time
		EMMessage m = EMMessage.createTxtSendMessage(text, to);
		m.setFrom(from);
		m.setAttribute("myname", fromNick);
		m.setAttribute("my_head", "");
		EMClient.getInstance().chatManager().sendMessage(m);
	}

	/** Marks the logged-in chat user's earlier conversations (of other tests) read. */
	static void allRead() {
		for (EMConversation c : EMClient.getInstance().chatManager().getAllConversations().values()) c.markAllMessagesAsRead();
	}

	/** The lines a chat screen shows. */
	static List<String> chatLines(Activity chat) {
		ListView list = (ListView) chat.getWindow().getDecorView().findViewWithTag("list");
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add(String.valueOf(list.getAdapter().getItem(i)));
		return lines;
	}

	/** The page a WebView of the app loaded, fetched from the server. */
	static String page(String url) throws IOException {
		Request req = new Request.Builder().url(url.replaceFirst("^http://[^/]+", "http://127.0.0.1:" + server.port())).build();
		try (Response r = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(req).execute()) {
			return r.body().string();
		}
	}

	/** The arguments of the page's first bridge call obj.method('a','b',...) whose arguments contain with. */
	static String[] bridgeArgs(String html, String method, String with) {
		Matcher m = Pattern.compile("obj\\." + method + "\\(((?:'(?:[^'\\\\]|\\\\.)*',?)*)\\)").matcher(html);
		while (m.find()) {
			List<String> args = new ArrayList<String>();
			Matcher a = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(m.group(1));
			while (a.find()) args.add(a.group(1).replaceAll("\\\\(.)", "$1").replace("&amp;", "&"));
			if (args.contains(with)) return args.toArray(new String[0]);
		}
		throw new AssertionError("no obj." + method + " with " + with + " on the page");
	}
}
