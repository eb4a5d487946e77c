package com.cyveno.doudou.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.view.popupwindow.NewOldWindow;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Orders made through the server as the parties would, and the steps the after-sale screens share. */
abstract class AfterSaleBase extends AppTestBase {
	static final long DAY = 24 * 3600 * 1000L;
	private static long advanced;

	/** Moves the server's clock on (undone after the test, so other tests keep their deadlines). */
	static void advance(long ms) {
		server.advanceClock(ms);
		advanced += ms;
	}

	@After
	public void clockBack() {
		server.advanceClock(-advanced);
		advanced = 0;
	}

	/** Lets the app's own clock (its countdown handlers) run on by that much at once. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A seller and a buyer (each {cust_id, id, sessionid, sid, phone}) and their order's order_no. */
	static final class Deal {
		String[] seller, buyer;
		String no;
	}

	/** A new user (password 123456, school 1), logged in through the server. */
	static String[] newUser(String nick) throws IOException {
		return newUser(nick, "1");
	}

	/**
	 * A new listing at that price (fen) and its order by a new buyer, brought to stage 2 (paid: the
	 * provider's notice), 3 (shipped) or 4 (received, awaiting the deal's confirmation).
	 */
	static Deal deal(String price, int stage) throws IOException {
		return deal(price, stage, null);
	}

	/** The same, the buyer using a red envelope of that campaign (taken on the coupon page, as the checkout offers it). */
	static Deal deal(String price, int stage, String campaign) throws IOException {
		return deal(newUser("卖家"), newUser("买家"), price, stage, campaign);
	}

	/** The same between these two users (the buyer's address is added again). */
	static Deal deal(String[] seller, String[] buyer, String price, int stage, String campaign) throws IOException {
		Deal d = new Deal();
		d.seller = seller;
		d.buyer = buyer;
		String goods = publish(d.seller, "台灯", "1", "302", price, true);
		as(d.buyer, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", "1",
				"delivery_name", "小红", "delivery_phone", d.buyer[4], "delivery_addr", "东区1栋");
		String addr = as(d.buyer, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list").get(0).getAsJsonObject()
				.get("addrId").getAsString();
		String coupon = "";
		if (campaign != null) {
			page("/shop/coupon_target.shtml?sid=" + d.buyer[3] + "&school_id=1&take=" + campaign);
			Matcher m = Pattern.compile("couponAction\\('(\\d+)'").matcher(page("/client/pay_coupon.shtml?sid=" + d.buyer[3] + "&order_fund=" + price));
			assertTrue(m.find());
			coupon = m.group(1);
		}
		d.no = as(d.buyer, "MY_ORDER_CREATE_ORDER", "addr_id", addr, "goods_id", goods, "total_amount", price,
				"coupon_id", coupon, "coupon_amount", "0").get("order_no").getAsString();
		as(d.buyer, "PUB_PAY", "business_type", "1", "business_no", d.no, "payment", "2", "pay_amount", price);
		server.notifyPaid(server.lastTradeNo());
		if (stage >= 3) as(d.seller, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "2");
		if (stage >= 4) as(d.buyer, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "3");
		return d;
	}

	/** The order as that party's MY_ORDER_ORDER_INFO shows it. */
	static JsonObject info(String[] who, String no) throws IOException {
		return as(who, "MY_ORDER_ORDER_INFO", "order_no", no, "buyorsell", "1");
	}

	/** The order's row in that party's list (1-6, 11, 12) on that side ("1" bought, "2" sold), or null. */
	static JsonObject row(String[] who, String type, String side, String no) throws IOException {
		for (JsonElement e : as(who, "MY_ORDER_ORDER_LIST", "type", type, "buyorsell", side, "page_now", "1", "page_size", "100")
				.getAsJsonArray("order_list"))
			if (e.getAsJsonObject().get("order_no").getAsString().equals(no)) return e.getAsJsonObject();
		return null;
	}

	/** The screen the user opens (logged in as that party). */
	static <T extends Activity> T screen(String[] who, Class<T> cls) throws IOException {
		signIn(who[4], "123456");
		return open(cls, new Intent(app(), cls));
	}

	/** Waits until the list shows that many rows (header and footer not counted). */
	static ListView rows(Activity a, int n) {
		ListView lv = (ListView) a.findViewById(R.id.xlistview);
		waitFor(n + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == n);
		shadowOf(lv).populateItems();
		return lv;
	}

	/** The view of the list's first order row. */
	static TextView inRow(ListView lv, int id) {
		return (TextView) lv.getChildAt(lv.getHeaderViewsCount()).findViewById(id);
	}

	static void tapRow(ListView lv) {
		int p = lv.getHeaderViewsCount();
		lv.performItemClick(lv.getChildAt(p), p, p);
	}

	/** Waits until the view shows that text. */
	static void shows(Activity a, int id, String s) {
		waitFor(s, () -> text(a, id).equals(s));
	}

	/** Waits until that toast has been shown (a reload may show another one after it), then forgets the toasts. */
	static void toasted(String s) {
		waitFor("toast " + s, () -> ShadowToast.showedToast(s));
		ShadowToast.reset();
	}

	/** Types the offer (whole yuan) on the price keypad the screen opens, then its 确定. */
	static void offer(Activity a, String yuan) {
		click(a, R.id.negotiate_price_layout);
		View pad = shadowOf(app()).getLatestPopupWindow().getContentView();
		int[] keys = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6,
				R.id.number7, R.id.number8, R.id.number9};
		for (char c : yuan.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
		pad.findViewById(R.id.comfirm).performClick();
	}

	/** Picks the refund reason from the list the screen opens. */
	static void reason(FragmentActivity a, String name) {
		click(a, R.id.refund_cause);
		ListView l = (ListView) a.getSupportFragmentManager().findFragmentByTag(NewOldWindow.TAG).getView()
				.findViewById(R.id.menu_listview);
		shadowOf(l).populateItems();
		for (int i = 0; i < l.getChildCount(); i++)
			if (((TextView) l.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(name))
				l.performItemClick(l.getChildAt(i), i, i);
		idle(0);
	}

	/** Adds a photo to the screen's picture grid as the user does: the last cell, the camera, a picture taken. */
	static void photo(BaseActivity a) throws Exception {
		GridView gv = (GridView) a.findViewById(R.id.images_gv);
		waitFor("the pictures", () -> gv.getAdapter() != null);
		int n = gv.getAdapter().getCount();
		shadowOf(gv).populateItems();
		gv.performItemClick(gv.getChildAt(n - 1), n - 1, n - 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.photograph).performClick();
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(a.path);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		waitFor("the photo", () -> gv.getAdapter().getCount() == Math.min(n + 1, 10));
	}
}
