/*
 * Runs buying end to end against the test server. confirm() opens a listing, waits for its web
 * page, taps buy and follows to the order confirmation. checkout() confirms the order and builds
 * the started PayDepositActivity from its intent. Payment outcomes are set by writing static
 * fields of the payment SDK classes through setStatic, and each is written back in a finally block
 * so a failing test does not leak a success result. Results are checked on screen and through the
 * server's order lists via row() and as().
 */
package com.cyveno.doudou.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.common.Constants;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;
import com.cyveno.doudou.ui.mine.order.PayCouponActivity;
import com.cyveno.doudou.ui.mine.userinfo.MineAddressActivity;
import com.cyveno.doudou.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

/** Placing an order (from the goods detail) and paying it at the checkout. */
public class BuyTest extends OrderBase {

	/** The buyer opens the listing, taps buy and gets the order confirmation. */
	private ComfirmOrderActivity confirm(String goods) {
		// The listing id goes to the detail screen as the "goods_id" extra.
		GoodsDetailActivity detail = open(GoodsDetailActivity.class, new Intent().putExtra("goods_id", goods));
		// Buy is tapped only after the detail's web view has loaded a URL, which means the listing
		// is on screen.
		waitFor("the listing", new Cond() {
			public boolean holds() {
				return shadowOf((WebView) detail.findViewById(R.id.wv1)).getLastLoadedUrl() != null;
			}
		});
		click(detail, R.id.buy);
		waitFor("the order confirmation", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		final ComfirmOrderActivity c = follow(ComfirmOrderActivity.class);
		// The confirmation loads the buyer's address in the background. The wait ends either when
		// the address line gets its "收货地址：" prefix or when the receiver name is hidden, which is
		// the no-address case of the fourth test.
		waitFor("the address", new Cond() {
			public boolean holds() {
				return text(c, R.id.address).startsWith("收货地址：") || !shown(c.findViewById(R.id.rece_name));
			}
		});
		return c;
	}

	/** Confirms the order and opens the checkout it starts. */
	private ActivityController<PayDepositActivity> checkout(ComfirmOrderActivity c) {
		click(c, R.id.comfirm_order);
		waitFor("the checkout", new Cond() {
			public boolean holds() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		Intent i = nextStarted();
		assertEquals(PayDepositActivity.class.getName(), i.getComponent().getClassName());
		// The controller is returned rather than the activity so that tests can pause and resume
		// the checkout later, as the WeChat test does. setup() runs the activity up to resumed.
		return Robolectric.buildActivity(PayDepositActivity.class, i).setup();
	}

	/** The phone's back key. */
	static void pressBack(Activity a) {
		// A back press is sent as a down event followed by an up event. Idling the main looper
		// afterwards runs whatever back posted, such as the dialog or finish, before the caller
		// asserts.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reflection lets a test write a static field of a class that is only known by name. Passing
	 * null as the target only works for static fields.
	 */
	static void setStatic(String cls, String field, Object value) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Picks the address of that name on the address screen the confirmation opens. */
	private static void pickAddress(ComfirmOrderActivity c, String name) {
		// Clicking the address line opens the address list. Each row whose name contains the given
		// name gets an item click, and returnTo hands the list's result back to the confirmation.
		click(c, R.id.address_layout);
		MineAddressActivity addrs = follow(MineAddressActivity.class);
		final ListView al = (ListView) addrs.findViewById(R.id.listview);
		waitFor("the addresses", new Cond() {
			public boolean holds() {
				return al.getAdapter() != null && al.getAdapter().getCount() > 0;
			}
		});
		shadowOf(al).populateItems();
		for (int i = 0; i < al.getChildCount(); i++)
			if (((TextView) al.getChildAt(i).findViewById(R.id.user_name)).getText().toString().contains(name)) shadowOf(al).performItemClick(i);
		returnTo(c, addrs);
	}

	/** Picks the first coupon the coupon page offers (its couponAction call); returns the page's address. */
	private static String pickCoupon(ComfirmOrderActivity c) throws Exception {
		click(c, R.id.red_layout);
		PayCouponActivity coupons = follow(PayCouponActivity.class);
		WebView wv = (WebView) coupons.findViewById(R.id.wv1);
		String url = shadowOf(wv).getLastLoadedUrl();
		// substring(19) drops the scheme and host of the page URL, so page() fetches the path and
		// query from the test server. The pattern captures the two numeric arguments of the first
		// couponAction call in the page.
		Matcher m = Pattern.compile("obj\\.couponAction\\('(\\d+)','(\\d+)'\\)").matcher(page(url.substring(19)));
		assertTrue(m.find());
		// The bridge registered as "obj" is called directly with the captured arguments, as the
		// page's script would call it on a tap.
		Method js = shadowOf(wv).getJavascriptInterface("obj").getClass().getMethod("couponAction", String.class, String.class);
		js.setAccessible(true);
		js.invoke(shadowOf(wv).getJavascriptInterface("obj"), m.group(1), m.group(2));
		returnTo(c, coupons);
		return url;
	}

	@Test
	public void orderWithACouponStaysUnpaidAtTheCheckoutAndLeavingAsks() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String goods = newGoods(seller, "台灯", "2500");
		address(buyer, "小红");
		// Fetching the coupon page for this buyer before signing in gives the buyer a coupon to
		// pick at the confirmation.
		page("/shop/coupon_target.shtml?sid=" + buyer[3] + "&school_id=1&take=2");
		String sid = signIn(buyer[4], "123456").sessionid;
		ComfirmOrderActivity c = confirm(goods);
		assertEquals("收货人：小红", text(c, R.id.rece_name));
		assertEquals("25.00", text(c, R.id.all_price));
		// The coupon page URL carries the session id and the order amount in fen
		// (order_fund=2500).
		assertEquals("http://203.0.113.10/client/pay_coupon.shtml?sid=" + sid + "&order_fund=2500", pickCoupon(c));
		assertEquals("￥2.00", text(c, R.id.red_price));
		assertEquals("23.00", text(c, R.id.all_price));

		PayDepositActivity pay = checkout(c).get();
		assertEquals("23.00", text(pay, R.id.pay_price));
		// The first back press only asks for confirmation. Cancelling the dialog keeps the
		// checkout open.
		pressBack(pay);
		assertEquals("您的订单支付未完成,是否确认取消支付！", dialogText());
		assertFalse(pay.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		// With the SDK status left at its default, paying ends in the user-cancelled toast and the
		// checkout stays open.
		click(pay, R.id.pay_layout);
		waitForToast("用户中途取消");
		assertFalse(pay.isFinishing());
		String orderNo = pay.getIntent().getStringExtra("goods_id");
		// The order stays in list type 1 on the buyer side, with the discounted amount: 2500 - 200
		// = 2300 fen.
		JsonObject row = row(buyer, "1", "1", orderNo);
		assertEquals("2300", row.get("pay_amount").getAsString());
		// After the failed payment, a second back press starts MainActivity.
		pressBack(pay);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void paidWithAlipayTheOrderWaitsForShipping() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String goods = newGoods(seller, "台灯", "2500");
		address(buyer, "小红");
		signIn(buyer[4], "123456");
		ComfirmOrderActivity c = confirm(goods);
		final PayDepositActivity pay = checkout(c).get();
		String orderNo = pay.getIntent().getStringExtra("goods_id");
		// "9000" is the status this test writes for a paid result. "6001" is the value put back in
		// the finally block.
		setStatic("com.alipay.sdk.app.PayTask", "resultStatus", "9000");
		try {
			click(pay, R.id.pay_layout);
			waitFor("the payment", new Cond() {
				public boolean holds() {
					return pay.isFinishing();
				}
			});
		} finally {
			setStatic("com.alipay.sdk.app.PayTask", "resultStatus", "6001");
		}
		// A paid checkout finishes with RESULT_OK and the order moves to list type 2 with
		// pay_status 2. Returning that result to the confirmation closes it and starts
		// MineSendGoodsActivity.
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertEquals("2", row(buyer, "2", "1", orderNo).get("pay_status").getAsString());
		returnTo(c, pay);
		assertTrue(c.isFinishing());
		assertEquals(MineSendGoodsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void paidWithWechatTheOrderMovesOnlyOnceTheNoticeIsTaken() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String goods = newGoods(seller, "台灯", "2500");
		address(buyer, "小红");
		signIn(buyer[4], "123456");
		ActivityController<PayDepositActivity> ctl = checkout(confirm(goods));
		PayDepositActivity pay = ctl.get();
		String orderNo = pay.getIntent().getStringExtra("goods_id");
		click(pay, R.id.weixin);
		// payErrCode 0 is the value written for a paid result, and -2 is the value put back. The
		// WeChat SDK class then starts an activity, and its intent is kept for WXPayEntryActivity.
		setStatic("com.tencent.mm.sdk.openapi.WXAPIFactory", "payErrCode", 0);
		Intent wxPaid;
		try {
			click(pay, R.id.pay_layout);
			waitFor("WeChat", new Cond() {
				public boolean holds() {
					return shadowOf(app()).peekNextStartedActivity() != null;
				}
			});
			wxPaid = nextStarted();
		} finally {
			setStatic("com.tencent.mm.sdk.openapi.WXAPIFactory", "payErrCode", -2);
		}
		// the server refuses the notice (an unknown trade): not paid
		String notice = Constants.PAY_OK_CALLBACK;
		// Every trade number in the notice URL is replaced with 0. For example, "trade_no=12345"
		// becomes "trade_no=0", a trade the server does not know.
		Constants.PAY_OK_CALLBACK = notice.replaceAll("trade_no=\\d+", "trade_no=0");
		Robolectric.buildActivity(WXPayEntryActivity.class, wxPaid).setup();
		waitForToast("服务器繁忙，请稍后再试");
		// The checkout is paused and resumed as when the user comes back from the other app. Only
		// after the server has accepted a notice does that close it.
		ctl.pause().resume();
		assertFalse(pay.isFinishing());
		assertNotNull(row(buyer, "1", "1", orderNo));

		Constants.PAY_OK_CALLBACK = notice;
		// The same WeChat intent is delivered again, this time with the real notice URL restored.
		// The wait then runs until the entry screen closes itself.
		final WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, wxPaid).setup().get();
		waitFor("the notice", new Cond() {
			public boolean holds() {
				return wx.isFinishing();
			}
		});
		ctl.pause().resume();
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertEquals("2", row(buyer, "2", "1", orderNo).get("pay_status").getAsString());
	}

	@Test
	public void noOrderWithoutAddressAndNoPaymentWhenTheCouponCoversThePrice() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String goods = newGoods(seller, "贴纸", "150");
		page("/shop/coupon_target.shtml?sid=" + buyer[3] + "&school_id=1&take=2");
		signIn(buyer[4], "123456");
		ComfirmOrderActivity c = confirm(goods);
		// Without an address, confirming is refused with a toast before any order is made.
		assertEquals("设置收货地址", text(c, R.id.address));
		click(c, R.id.comfirm_order);
		assertEquals("请设置收货地址！", toast());

		address(buyer, "小红");
		pickAddress(c, "小红");
		pickCoupon(c);
		// The 150 fen listing costs less than the coupon, so the total shows 0. Confirming then
		// skips the checkout: the confirmation finishes with RESULT_OK and opens
		// MineSendGoodsActivity directly.
		assertEquals("0", text(c, R.id.all_price));
		click(c, R.id.comfirm_order);
		waitFor("the order", new Cond() {
			public boolean holds() {
				return c.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(MineSendGoodsActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The new order is first in the buyer's list type 2 with order_status 2, the same as a
		// paid order.
		assertEquals("2", as(buyer, "MY_ORDER_ORDER_LIST", "type", "2", "buyorsell", "1", "page_now", "1", "page_size", "10")
				.getAsJsonArray("order_list").get(0).getAsJsonObject().get("order_status").getAsString());
	}

	@Test
	public void theCouponPageOpensOtherSitesOutsideAndTheOrderSendsItsTotalToTheFen() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		String goods = newGoods(seller, "台灯", "1999");
		address(buyer, "小红");
		signIn(buyer[4], "123456");
		ComfirmOrderActivity c = confirm(goods);
		click(c, R.id.red_layout);
		WebView wv = (WebView) follow(PayCouponActivity.class).findViewById(R.id.wv1);
		String url = shadowOf(wv).getLastLoadedUrl();
		// For an outside link, the web view client returns true. The web view stays on the coupon
		// page that has the bridge, and an ACTION_VIEW intent is started instead.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.campus-market.example/shop/goods_detail.shtml?gid=1"));
		assertEquals(url, shadowOf(wv).getLastLoadedUrl()); // not in the page that has the bridge
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

		// The interceptor copies every form field of every request made while checkout runs into
		// this map. The static client is put back in finally so later tests use the unchanged one.
		final Map<String, String> sent = new HashMap<String, String>(); // what the app's requests carry
		Field f = CommonOkHttpClient.class.getDeclaredField("mOkHttpClient");
		f.setAccessible(true);
		OkHttpClient client = (OkHttpClient) f.get(null);
		f.set(null, client.newBuilder().addInterceptor(chain -> {
			if (chain.request().body() instanceof FormBody) {
				FormBody b = (FormBody) chain.request().body();
				for (int i = 0; i < b.size(); i++) sent.put(b.name(i), b.value(i));
			}
			return chain.proceed(chain.request());
		}).build());
		try {
			checkout(c);
		} finally {
			f.set(null, client);
		}
		// ¥19.99 must reach the server as exactly 1999 fen.
		assertEquals("1999", sent.get("total_amount"));
	}

	@Test
	public void wechatRegistersTheAppWhenItsBroadcastArrives() throws Exception {
		// registeredAppIds is a static list on the SDK class. Its size is taken first so the entry
		// the broadcast adds can be found at that index.
		Field f = Class.forName("com.tencent.mm.sdk.openapi.WXAPIFactory").getDeclaredField("registeredAppIds");
		f.setAccessible(true);
		List<?> ids = (List<?>) f.get(null);
		int before = ids.size();
		app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// The broadcast is only delivered once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, ids.size());
		assertEquals("YOUR_WECHAT_APP_ID", ids.get(before));
	}
}
