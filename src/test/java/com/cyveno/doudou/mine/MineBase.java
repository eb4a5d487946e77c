package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.StartActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.Proxy;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Helpers of the mine tests: fresh users, calls as a user, the app from its launcher to the mine tab. */
abstract class MineBase extends AppTestBase {
	/** Registers a new user (password 123456, school 1) as the register screens would; returns the phone. */
	static String newUser(String nick) throws IOException {
		for (long n = System.nanoTime(); ; n += 7919) {
			String phone = "135" + String.format("%08d", n % 100000000L);
			if (!call("AUTHCODE", "phone", phone, "tos", "10", "authcode", "").get("success").getAsBoolean()) continue;
			call("REGISTER", "username", phone, "password", "123456", "authcode", server.lastAuthCode(phone),
					"nickname", nick, "sex", "1", "school_id", "1");
			return phone;
		}
	}

	/** A service called by that user (a new session of theirs); fails the test unless it succeeds. */
	static JsonObject as(String phone, String service, String... kv) throws IOException {
		JsonObject me = profile(phone);
		String[] all = Arrays.copyOf(kv, kv.length + 4);
		all[kv.length] = "cust_id";
		all[kv.length + 1] = me.get("user_id").getAsString();
		all[kv.length + 2] = "sessionid";
		all[kv.length + 3] = me.get("sessionid").getAsString();
		JsonObject r = call(service, all);
		assertEquals(r.toString(), "true", r.get("success").getAsString());
		return r;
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
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("service_name", "PUB_UPLOADIMAGE").addFormDataPart("type", type)
				.addFormDataPart("business_no", "").addFormDataPart("user_id", s.get("user_id").getAsString())
				.addFormDataPart("sessionid", s.get("sessionid").getAsString())
				.addFormDataPart("Filedata", "a.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[] {1, 2, 3}))
				.build();
		Request req = new Request.Builder().url("http://127.0.0.1:" + server.port() + "/app/service.shtml").post(body).build();
		try (Response r = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(req).execute()) {
			return JsonParser.parseString(r.body().string()).getAsJsonObject().get("pic_id").getAsString();
		}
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
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Robolectric.buildActivity(StartActivity.class, launch).setup();
		final Intent[] main = new Intent[1];
		waitFor("the splash", () -> (main[0] = nextStarted()) != null);
		assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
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

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Fragment shown(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}
}
