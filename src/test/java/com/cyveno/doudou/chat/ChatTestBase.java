package com.cyveno.doudou.chat;

import android.app.Activity;
import android.widget.ListView;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.entity.LoginReceive;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the collect/messages/chat tests: fresh users and listings, a page's bridge calls, chat lines. */
public abstract class ChatTestBase extends AppTestBase {

	/** A new user (password 123456, school 1): cust_id, id, sessionid, sid, phone, chat name, nickname. */
	static String[] newUser(String nick) throws IOException {
		return newUser(nick, "1");
	}

	/** Starts the test logged in as that user. */
	static LoginReceive signIn(String[] user) throws IOException {
		return signIn(user[4], "123456");
	}

	/** A new listing of the seller's (sub-category 302, ¥25), on sale; returns its goods_id. */
	static String newGoods(String[] seller, String title) throws IOException {
		return publish(seller, title, "1", "302", "2500", true);
	}

	/** An unpaid order of the buyer's for that listing (a delivery address is added first); returns its order_no. */
	static String order(String[] buyer, String goods) throws IOException {
		as(buyer, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", "1",
				"delivery_name", buyer[6], "delivery_addr", "东区1栋", "delivery_phone", buyer[4]);
		String addr = as(buyer, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list").get(0).getAsJsonObject().get("addrId").getAsString();
		return as(buyer, "MY_ORDER_CREATE_ORDER", "addr_id", addr, "goods_id", goods, "total_amount", "2500",
				"coupon_id", "", "coupon_amount", "0").get("order_no").getAsString();
	}

	/** A message the peer writes to the user from the peer's chat screen (it carries the sender's nickname). */
	static void receive(String[] from, String[] to, String text) throws InterruptedException {
		Thread.sleep(5); // a later message has a later time
		EMMessage m = EMMessage.createTxtSendMessage(text, to[5]);
		m.setFrom(from[5]);
		m.setAttribute("linkname", to[6]);
		m.setAttribute("myname", from[6]);
		EMClient.getInstance().chatManager().sendMessage(m);
	}

	/** The lines a chat screen shows. */
	static List<String> chatLines(Activity chat) {
		ListView list = (ListView) chat.getWindow().getDecorView().findViewWithTag("list");
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add(String.valueOf(list.getAdapter().getItem(i)));
		return lines;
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

	/** The arguments of the page's first bridge call obj.method('a','b',...) among whose arguments is with. */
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
