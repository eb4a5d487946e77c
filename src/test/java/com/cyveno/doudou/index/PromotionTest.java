/*
 * Each test builds its data through the server with new users and a published listing, places the
 * device with at(), launches the app at a campus, and then drives the screens. It checks the
 * intents they start and the pages their WebViews load. Page bridge calls are replayed with js(),
 * which finds the call in the served HTML and invokes it on the registered bridge, so detail
 * screens open as a tap on the page would open them. The seckill test walks every matching row of
 * the served page. The banner test compares what a click starts with the PUB_GETIMAGE answers.
 */
package com.cyveno.doudou.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.cyveno.doudou.R;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.WebActivity;
import com.cyveno.doudou.ui.index.ClassfyGoodsListActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.SecondActivity;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The promotion pages of the home tab: activity gatherings, seckill, banner and title-image links. */
public class PromotionTest extends IndexBase {

	@Test
	public void activityImageOpensItsGathering() throws Exception {
		// The listing exists before launch, so js(g, "toGoodsDetailAction", id) succeeds only if
		// the gathering page lists it; otherwise js throws "no obj.toGoodsDetailAction with <id>
		// on the page".
		String id = newGoods(newUser("数码卖家", "1"), "数码耳机", "1", "103");
		at(30.54, 114.37);
		MainActivity m = launch("东湖大学");
		Intent i = HomeTest.assertActivity(m, "1");
		ClassfyGoodsListActivity g = open(ClassfyGoodsListActivity.class, i);
		assertEquals(i.getStringExtra("classfy_name"), text(g, R.id.title));
		// sid is empty because no one signed in here, whereas the seckill test expects the session
		// id returned by signIn. ggid is the intent's goods_id extra, not the listing's id.
		assertEquals("http://203.0.113.10/shop/goods_gather.shtml?sid=&ggid=" + i.getStringExtra("goods_id") + "&school_id=1", loaded(g));
		js(g, "toGoodsDetailAction", id);
		assertEquals(id, follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));
	}

	@Test
	public void gatheringLinkToAnotherSiteOpensInTheBrowser() {
		// Opened straight from an intent without launching the app, with the three extras the
		// gathering screen reads.
		assertOtherSitesOutside(open(ClassfyGoodsListActivity.class, new Intent(app(), ClassfyGoodsListActivity.class)
				.putExtra("classfy_name", "数码节").putExtra("goods_id", "1").putExtra("school_id", "1")));
	}

	@Test
	public void seckillListingsAreBoughtOnlyInTheirWindow() throws Exception {
		// Signing in before launch is what puts me.sessionid into the seckill page address checked
		// below.
		LoginReceive me = signIn(newUser("秒杀买家", "1")[4], PWD);
		click(launch("东湖大学"), R.id.seckill);
		SecondActivity sk = follow(SecondActivity.class);
		String url = loaded(sk);
		assertEquals("http://203.0.113.10/ms/index.shtml?sid=" + me.sessionid + "&school_id=1", url);
		// each seckill listing of the shipped seller and the state its row shows
		Matcher row = Pattern.compile("toGoodsDetailAction\\('(\\d+)','[^']*','1'\\).*?<span class=btn>([^<]+)</span>", Pattern.DOTALL)
				.matcher(page(url));
		// n counts the matched rows so the final check can reject a page with zero or one seckill
		// row instead of passing vacuously.
		int n = 0;
		for (; row.find(); n++) {
			String id = row.group(1), state = row.group(2);
			js(sk, "toGoodsDetailAction", id);
			Intent i = nextStarted();
			// saleType "1" must reach the detail screen and also end its loaded URL, so the detail
			// is shown at the seckill price.
			assertEquals("1", i.getStringExtra("saleType"));
			GoodsDetailActivity d = open(GoodsDetailActivity.class, i);
			assertTrue(loaded(d).endsWith("&gid=" + id + "&saleType=1"));
			click(d, R.id.buy);
			// Only a row in the in-progress state leads to the confirm-order screen carrying this
			// listing; continue skips the toast check.
			if (state.equals("进行中")) {
				Intent buy = startedIntent();
				assertStarted(ComfirmOrderActivity.class, buy);
				assertEquals(id, ((IndexGoods) buy.getSerializableExtra("goods")).goods_id);
				continue;
			}
			// Not-started and ended each have their own toast; any other state is expected to show
			// the just-sold toast, and in all three cases no screen may start.
			waitForToast(state.equals("未开始") ? "秒杀活动还未开始，不能以秒杀价购买该商品！"
					: state.equals("已结束") ? "手慢了哟，秒杀活动已结束，不能以秒杀价购买该商品！" : "手慢了哟，该商品刚被拍下，可先点击收藏，说不定还有机会!");
			assertNull(nextStarted());
		}
		assertTrue(n >= 2);
	}

	@Test
	public void bannerAndTitleImageOpenTheirLinks() throws Exception {
		at(31.03, 121.45);
		final MainActivity m = launch("南江师范大学");
		// The first entry of the type "1" image list is taken as the one shown on the banner's
		// first page.
		JsonObject b = call("PUB_GETIMAGE", "type", "1", "business_no", "3").getAsJsonArray("pic_list").get(0).getAsJsonObject();
		String banner = b.get("pic_link_url").getAsString();
		// R.id.viewpager is a container; the ViewPager that holds the pages is its first child.
		final ViewPager pager = (ViewPager) ((ViewGroup) m.findViewById(R.id.viewpager)).getChildAt(0);
		waitFor("the banner", () -> pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		Intent web = nextStarted();
		assertStarted(WebActivity.class, web);
		assertEquals(banner, web.getStringExtra("url"));
		assertEquals(banner, loaded(open(WebActivity.class, web)));
		assertShowsPromotion(banner, b);

		JsonObject t = call("PUB_GETIMAGE", "type", "2", "business_no", "3").getAsJsonArray("pic_list").get(0).getAsJsonObject();
		// pic_link_url is appended to this prefix to form the full address the title image is
		// expected to pass as its url extra.
		final String link = "http://203.0.113.1" + t.get("pic_link_url").getAsString();
		// The click is repeated on every poll until a started intent carries the expected link, so
		// a tap made before the title image has its link does not fail the test.
		waitFor("the title image's link", () -> {
			click(m, R.id.adv_title_image);
			return link.equals(nextStarted().getStringExtra("url"));
		});
		assertShowsPromotion(link, t);
	}

	/** A plain viewer shows the whole page: the promotion's name and picture, and no bridge call that would do nothing. */
	private static void assertShowsPromotion(String url, JsonObject pic) throws Exception {
		String html = page(url);
		assertTrue(html.contains(pic.get("pic_name").getAsString()));
		assertTrue(html.contains("file=" + pic.get("pic_url").getAsString()));
		// Any "obj." text counts, so the page may not refer to the bridge object at all.
		assertFalse(html.contains("obj."));
	}
}
