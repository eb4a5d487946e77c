/*
 * Checks red envelopes: the home button opens the claiming screen, whose page link for 新人红包 is
 * handed to the WebViewClient as a tap would be, and the claimed envelope then appears on the
 * user's own list. A logged-out user is sent to log in first and then reaches the claiming page of
 * the account's campus.
 */
package com.cyveno.doudou.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.GetCouponActivity;
import com.cyveno.doudou.ui.mine.MineCouponActivity;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Red envelopes: claiming one on the claiming page, the viewer's own on "my red envelopes". */
public class CouponTest extends IndexBase {

	@Test
	public void claimedRedEnvelopeShowsInMyRedEnvelopes() throws Exception {
		LoginReceive me = signIn(newUser("领红包", "1")[4], PWD);
		MainActivity m = launch("东湖大学");
		click(m, R.id.redenvelopes);
		GetCouponActivity g = follow(GetCouponActivity.class);
		assertEquals("红包领取", text(g, R.id.title));
		String url = loaded(g);
		assertEquals("http://203.0.113.10/shop/coupon_target.shtml?sid=" + me.sessionid + "&school_id=1", url);
		// the user taps "领取" of 新人红包: the page's link, opened in place
		Matcher link = Pattern.compile("新人红包.*?href=\"([^\"]+)\">领取<", Pattern.DOTALL).matcher(page(url));
		assertTrue(link.find());
		// The href is relative to the claiming page, and &amp; is the HTML form of & that the page
		// source uses.
		String take = "http://203.0.113.10/shop/coupon_target.shtml" + link.group(1).replace("&amp;", "&");
		WebView wv = (WebView) g.findViewById(R.id.wv1);
		// Returning true with the URL loaded shows that the link opens inside the same WebView.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, take));
		assertEquals(take, shadowOf(wv).getLastLoadedUrl());
		assertTrue(page(take).contains("领取成功"));

		click(m, R.id.tab_mine);
		click(m, R.id.me_envelopes);
		String html = page(loaded(follow(MineCouponActivity.class)));
		assertTrue(html.contains("新人红包"));
		// The page marks greyed envelopes with "item off", so its absence means this one is
		// usable.
		assertFalse("shown as usable, not greyed", html.contains("item off"));
		assertFalse("nothing to tap in a plain viewer", html.contains("obj."));
	}

	@Test
	public void loggedOutRedEnvelopeLogsInFirst() throws Exception {
		String[] u = newUser("后领红包", "1");
		MainActivity m = launch("东湖大学");
		click(m, R.id.redenvelopes);
		Intent toLogin = nextStarted();
		assertEquals(Activity.RESULT_OK, logIn(toLogin, u[4]));
		// The login's result is handed back by hand, after which the claiming screen opens.
		shadowOf(m).receiveResult(toLogin, Activity.RESULT_OK, null);
		// the viewer's campus (the screen is opened without one)
		assertTrue(page(loaded(follow(GetCouponActivity.class))).contains("东湖数码节"));
	}
}
