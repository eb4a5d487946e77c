package com.cyveno.doudou.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.R;
import com.cyveno.doudou.view.BadgeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Helpers of the order tests: fresh users and listings, calls as a party, list rows and dialogs. */
abstract class OrderBase extends AppTestBase {
	/** A new user (password 123456, school 1); returns a session of theirs: cust_id, sessionid, phone. */
	static String[] newUser(String nick) throws IOException {
		return newUser(nick, "1");
	}

	/** A new listing of the seller's, on sale at that price (fen); returns its goods_id. */
	static String newGoods(String[] seller, String title, String price) throws IOException {
		return publish(seller, title, "1", "302", price, true);
	}

	/** Adds a default delivery address of the user's; returns its addr_id. */
	static String address(String[] who, String name) throws IOException {
		as(who, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", "1",
				"delivery_name", name, "delivery_phone", who[4], "delivery_addr", "东区1栋");
		for (JsonElement e : as(who, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list"))
			if (e.getAsJsonObject().get("deliveryName").getAsString().equals(name)) return e.getAsJsonObject().get("addrId").getAsString();
		throw new AssertionError("no address " + name);
	}

	/** An order of the buyer's for a new listing of the seller's (¥25), at the stage given (1 unpaid, 2 paid, 3 shipped). */
	static String order(String[] seller, String[] buyer, String title, int stage) throws IOException {
		String goods = newGoods(seller, title, "2500");
		JsonArray addrs = as(buyer, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list");
		String addr = addrs.size() > 0 ? addrs.get(0).getAsJsonObject().get("addrId").getAsString() : address(buyer, "小红");
		String no = as(buyer, "MY_ORDER_CREATE_ORDER", "addr_id", addr, "goods_id", goods, "total_amount", "2500",
				"coupon_id", "", "coupon_amount", "0").get("order_no").getAsString();
		if (stage >= 2) {
			as(buyer, "PUB_PAY", "business_type", "1", "business_no", no, "payment", "2", "pay_amount", "2500");
			server.notifyPaid(server.lastTradeNo());
		}
		if (stage >= 3) as(seller, "MY_ORDER_DISPOSE", "order_no", no, "type", "2");
		return no;
	}

	/** The order's row in list type (1-6, 11, 12) as that party sees it on that side, or null. */
	static JsonObject row(String[] who, String type, String buyorsell, String orderNo) throws IOException {
		for (JsonElement e : as(who, "MY_ORDER_ORDER_LIST", "type", type, "buyorsell", buyorsell, "page_now", "1", "page_size", "100")
				.getAsJsonArray("order_list"))
			if (e.getAsJsonObject().get("order_no").getAsString().equals(orderNo)) return e.getAsJsonObject();
		return null;
	}

	/** Waits until the list shows that many rows (its header not counted). */
	static ListView rows(Activity a, final int n) {
		final ListView lv = (ListView) a.findViewById(R.id.xlistview);
		waitFor(n + " rows", new Cond() {
			public boolean holds() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == n;
			}
		});
		shadowOf(lv).populateItems();
		return lv;
	}

	/** A view of the list's row i (0 = the first order). */
	static TextView inRow(ListView lv, int i, int id) {
		return (TextView) at(lv, i).findViewById(id);
	}

	static View at(ListView lv, int i) {
		return lv.getChildAt(i + lv.getHeaderViewsCount());
	}

	/** The list's row of that goods. */
	static View rowOf(ListView lv, String title) {
		for (int i = lv.getHeaderViewsCount(); i < lv.getChildCount(); i++) {
			TextView name = (TextView) lv.getChildAt(i).findViewById(R.id.goods_name);
			if (name != null && name.getText().toString().startsWith(title)) return lv.getChildAt(i);
		}
		throw new AssertionError("no row of " + title);
	}

	static TextView in(ListView lv, String title, int id) {
		return (TextView) rowOf(lv, title).findViewById(id);
	}

	/** Taps the list's row of that goods (as the list reports a tap: the header counts). */
	static void tap(ListView lv, String title) {
		View v = rowOf(lv, title);
		int p = lv.indexOfChild(v);
		lv.performItemClick(v, p, p);
	}

	/** Waits until a toast with that text has shown (a later one may cover it, e.g. an empty list's). */
	static void toasted(final String text) {
		waitFor("toast " + text, new Cond() {
			public boolean holds() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return ((TextView) d.findViewById(R.id.dialog_content)).getText().toString();
	}

	/** The count badge on a tab label ("" when none shows). */
	static String badge(Activity a, int label) {
		ViewGroup box = (ViewGroup) a.findViewById(label).getParent();
		View b = box.getChildAt(box.getChildCount() - 1);
		return b instanceof BadgeView && shown(b) ? ((TextView) b).getText().toString() : "";
	}

	/** Waits until the app has started an activity, and returns its intent after checking its class. */
	static Intent started(Class<?> cls) {
		waitFor(cls.getSimpleName(), new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		Intent i = nextStarted();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}
}
