/*
 * Checks the follows page, which is rendered by a WebView. The activity must load my_friend.shtml
 * with tag=1 plus the signed-in session and user ids. The test then fetches that page itself from
 * the local server and calls the page's JavaScript bridge with the arguments found in the HTML.
 * The bridge must start UserDetailActivity for a result, passing the followed user's id, nickname
 * and chat name.
 */
package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.doudou.ui.mine.MineFriendActivity;

import org.junit.Test;

import java.lang.reflect.Method;
import java.net.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Follows and fans: the my_friend page, and a user on it opening UserDetailActivity. */
public class FriendTest extends MineBase {
	/** The page the activity loaded, fetched from the server as the WebView would. */
	private static String page(MineFriendActivity a) throws Exception {
		// The shadow WebView only records URLs. The last one is therefore requested directly, with
		// its host swapped for the local server's address and port. NO_PROXY keeps any system
		// proxy out of the call.
		String url = shadowOf((WebView) a.findViewById(R.id.wv1)).getLastLoadedUrl();
		Request req = new Request.Builder().url(url.replace("203.0.113.10", "127.0.0.1:" + server.port())).build();
		try (Response r = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(req).execute()) {
			// body().string() reads the whole page before try-with-resources closes the response.
			return r.body().string();
		}
	}

	@Test
	public void followsPageOpensTheUser() throws Exception {
		String me = newUser("小明"), idol = newUser("偶像"), fan = newUser("粉丝");
		// me follows idol and fan follows me, so the follows list must show idol and leave out
		// fan.
		as(me, "MY_FRIEND_EDIT", "user_ids", idOf(idol), "type", "1");
		as(fan, "MY_FRIEND_EDIT", "user_ids", idOf(me), "type", "1");
		signIn(me, "123456");

		// The "type" extra "1" selects follows; the URL check shows it becomes tag=1.
		MineFriendActivity follows = open(MineFriendActivity.class, new Intent(app(), MineFriendActivity.class).putExtra("type", "1"));
		String url = shadowOf((WebView) follows.findViewById(R.id.wv1)).getLastLoadedUrl();
		assertEquals("http://203.0.113.10/client/my_friend.shtml?tag=1&sid=" + BaseApplication.loginReceive.sessionid
				+ "&oid=" + BaseApplication.loginReceive.user_id, url);
		String html = page(follows);
		assertTrue(html.contains("偶像") && !html.contains("粉丝")); // follows only, not fans
		// Captures the four quoted arguments of the first obj.toPersonalDetailAction(...) call in
		// the HTML, which are what a tap on that row would pass.
		Matcher m = Pattern.compile("obj\\.toPersonalDetailAction\\('([^']*)','([^']*)','([^']*)','([^']*)'\\)").matcher(html);
		assertTrue(m.find());
		// The bridge object registered under "obj", the name the page's script calls.
		Object bridge = shadowOf((WebView) follows.findViewById(R.id.wv1)).getJavascriptInterface("obj");
		Method tap = bridge.getClass().getMethod("toPersonalDetailAction", String.class, String.class, String.class, String.class);
		// setAccessible allows the reflective call even when the bridge class itself is not
		// public.
		tap.setAccessible(true);
		tap.invoke(bridge, m.group(1), m.group(2), m.group(3), m.group(4));
		// The started intent must carry the idol's id, nickname and chat username "dd" plus phone.
		Intent detail = shadowOf(follows).getNextStartedActivityForResult().intent;
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(idOf(idol), detail.getStringExtra("userid"));
		assertEquals("偶像", detail.getStringExtra("nickname"));
		assertEquals("dd" + idol, detail.getStringExtra("easemob_username"));
	}
}
