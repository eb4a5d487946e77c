package com.cyveno.doudou.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.google.gson.JsonObject;

import java.io.IOException;

/** Helpers of the mine tests: fresh users, calls as a user, the app from its launcher to the mine tab. */
abstract class MineBase extends AppTestBase {
	/** Registers a new user (password 123456, school 1) as the register screens would; returns the phone. */
	static String newUser(String nick) throws IOException {
		return newUser(nick, "1")[4];
	}

	/** A service called by that user (a new session of theirs); fails the test unless it succeeds. */
	static JsonObject as(String phone, String service, String... kv) throws IOException {
		JsonObject me = profile(phone);
		return as(new String[] {"cust_id", me.get("user_id").getAsString(), "sessionid", me.get("sessionid").getAsString()}, service, kv);
	}

	/** The user's profile as the server keeps it (a fresh login reply). */
	static JsonObject profile(String phone) throws IOException {
		return call("LOGIN", "username", phone, "password", "123456");
	}

	static String idOf(String phone) throws IOException {
		return profile(phone).get("user_id").getAsString();
	}

	/** A picture uploaded by that user (upload type: 1 goods, 3 own photos); returns its pic_id. */
	static String upload(String phone, String type) throws IOException {
		JsonObject s = profile(phone);
		return upload(new String[] {"cust_id", s.get("user_id").getAsString(), "sessionid", s.get("sessionid").getAsString()}, type);
	}

	/** An unpaid order of buyer for a new goods of a new seller (the order screens' services). */
	static void unpaidOrder(String buyer) throws IOException {
		String seller = newUser("卖家"), pic = upload(seller, "1");
		String goods = as(seller, "MY_GOODS_ISSUE", "goods_title", "台灯", "goods_desc", "", "school_id", "1",
				"smalltype_id", "302", "price", "1000", "publish_days", "7", "goods_pic_ids", pic).get("goods_id").getAsString();
		as(seller, "PUB_PAY", "business_type", "2", "business_no", goods, "payment", "2", "pay_amount", "100");
		server.notifyPaid(server.lastTradeNo());
		as(buyer, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", "1",
				"delivery_name", "小明", "delivery_phone", buyer, "delivery_addr", "东区1栋");
		String addr = as(buyer, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list").get(0).getAsJsonObject()
				.get("addrId").getAsString();
		as(buyer, "MY_ORDER_CREATE_ORDER", "addr_id", addr, "goods_id", goods, "total_amount", "1000", "coupon_id", "",
				"coupon_amount", "0");
	}

	/** Launches the app as from its icon, lets the splash load, and opens the mine tab; returns MainActivity. */
	static MainActivity mineTab() {
		MainActivity a = launchApp();
		click(a, R.id.tab_mine);
		return a;
	}

	/** Opens the screen that parent started for a result. */
	static <T extends Activity> T started(Activity parent, Class<T> cls) {
		return open(cls, shadowOf(parent).peekNextStartedActivityForResult().intent);
	}

	/** Hands the result of the finished child back to the parent that started it. */
	static void answer(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static Fragment shown(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}
}
