/*
 * Takes deals to the 待评价 stage and rates them from both sides, checking the evaluate screen's
 * stars, the finish screen, the server's order page and its picture list. In each test, the
 * buyer's MY_ORDER_DISPOSE call with type 7 is what puts a deal in the evaluate list. stars reads
 * the rating from the star drawables, and orderPage fetches one party's HTML page of the order so
 * the stored stars and text can be compared. Later tests cover tapping before the order's details
 * arrive and a page of the list that failed to load.
 */
package com.cyveno.doudou.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.doudou.ui.mine.order.ComfrimFinishActivity;
import com.cyveno.doudou.ui.mine.order.EvaluateGoodsActivity;
import com.cyveno.doudou.ui.mine.order.MineEvaluateActivity;

import org.junit.Test;

/** Evaluating a done deal (待评价), by the buyer and by the seller. */
public class EvaluateTest extends AfterSaleBase {
	/**
	 * Star views in rating order, lowest first, so position i holds star i+1.
	 */
	private static final int[] STARS = {R.id.bad_ji, R.id.bad, R.id.yiban, R.id.good, R.id.good_ji};

	/** The rating the stars show: how many are orange, checking they come first. */
	private static int stars(EvaluateGoodsActivity e) {
		int n = 0;
		for (int i = 0; i < 5; i++) {
			TextView t = (TextView) e.findViewById(STARS[i]);
			// Index 1 of getCompoundDrawables is the top drawable. Each orange star must sit at
			// the index equal to the count so far, so orange stars form an unbroken run from the
			// first. Orange, orange, gray, gray, gray gives 2, while gray then orange fails at i=1
			// with n=0.
			if (shadowOf(t.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.content_icon_evaluation) {
				assertEquals("orange star after a gray one", i, n);
				n++;
			}
		}
		return n;
	}

	/** The order's page (what it shows of the evaluations) as that party sees it from its list 11 or 12. */
	private static String orderPage(String[] who, String list, String no) throws Exception {
		// who[3] goes in as sid and the order id comes from the party's row in that list; bors is
		// 1 for list 11 and 2 for any other.
		return page("/shop/order_detail.shtml?sid=" + who[3] + "&oid=" + row(who, list, "", no).get("order_id").getAsString()
				+ "&bors=" + (list.equals("11") ? "1" : "2"));
	}

	@Test
	public void buyerRatesWithTextAndPhotoAndTheOrderLeavesOnlyTheBuyersList() throws Exception {
		Deal d = deal("2500", 4);
		as(d.buyer, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "7");
		MineEvaluateActivity list = screen(d.buyer, MineEvaluateActivity.class);
		tapRow(rows(list, 1));
		EvaluateGoodsActivity e = follow(EvaluateGoodsActivity.class);
		assertEquals("联系卖家", text(e, R.id.link_seller));
		// A new evaluation starts at four stars. Tapping the fifth gives five, and tapping the
		// second lowers it to two, which the order page later shows as ★★☆☆☆.
		assertEquals(4, stars(e));
		click(e, R.id.good_ji);
		assertEquals(5, stars(e));
		click(e, R.id.bad);
		assertEquals(2, stars(e));
		photo(e);
		((EditText) e.findViewById(R.id.evaluate_content)).setText("包装一般");
		click(e, R.id.evaluate);
		toasted("操作成功！");
		ComfrimFinishActivity f = follow(ComfrimFinishActivity.class);
		assertEquals("评价成功", text(f, R.id.title));
		assertEquals("返回首页", text(f, R.id.text));
		click(f, R.id.text);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		returnTo(list, e);
		rows(list, 0);
		// The seller still lists the order, so the buyer's rating removed it only from the buyer's
		// side.
		assertNotNull(row(d.seller, "6", "2", d.no));
		String p = orderPage(d.buyer, "11", d.no);
		assertTrue(p, p.contains("买家评价：<span class=p>★★☆☆☆</span>") && p.contains("包装一般"));
		assertEquals(1, as(d.buyer, "PUB_GETIMAGE", "type", "8", "business_no", d.no).getAsJsonArray("pic_list").size());
	}

	@Test
	public void sellerRatesFromTheSoldTab() throws Exception {
		Deal d = deal("2500", 4);
		as(d.buyer, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "7");
		MineEvaluateActivity list = screen(d.seller, MineEvaluateActivity.class);
		rows(list, 0);
		click(list, R.id.sell_goods);
		// The seller submits the default four stars, which the page shows as ★★★★☆.
		inRow(rows(list, 1), R.id.evaluate).performClick();
		EvaluateGoodsActivity e = follow(EvaluateGoodsActivity.class);
		assertEquals("联系买家", text(e, R.id.link_seller));
		click(e, R.id.evaluate);
		toasted("操作成功！");
		returnTo(list, e);
		rows(list, 0);
		String p = orderPage(d.seller, "12", d.no);
		assertTrue(p, p.contains("卖家评价：<span class=p>★★★★☆</span>"));
		assertNotNull(row(d.buyer, "6", "1", d.no));
	}

	@Test
	public void theOtherPartysPageOpensOnceTheOrderHasCome() throws Exception {
		Deal d = deal("2500", 4);
		as(d.buyer, "MY_ORDER_DISPOSE", "order_no", d.no, "type", "7");
		ListView lv = rows(screen(d.buyer, MineEvaluateActivity.class), 1);
		final EvaluateGoodsActivity e;
		synchronized (server) { // the order's details are still on their way
			tapRow(lv);
			e = follow(EvaluateGoodsActivity.class);
			click(e, R.id.user_layout);
		}
		// Taps made before the order's details arrive start nothing, so the tap is repeated until
		// an activity has been started.
		waitFor("the seller's page", () -> {
			click(e, R.id.user_layout);
			return shadowOf(app()).peekNextStartedActivity() != null;
		});
		Intent i = nextStarted();
		assertEquals(UserDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(d.seller[1], i.getStringExtra("userid"));
	}

	@Test
	public void aPageOfTheListThatFailedToLoadLoadsOnTheNextTry() throws Exception {
		Deal d = deal("2500", 4);
		for (int n = 0; n < 11; n++)
			as(d.buyer, "MY_ORDER_DISPOSE", "order_no", n == 0 ? d.no : deal(d.seller, d.buyer, "2500", 4, null).no, "type", "7");
		MineEvaluateActivity list = screen(d.buyer, MineEvaluateActivity.class);
		// The load-more view is the parent of the footer's hint text.
		View more = (View) rows(list, 10).findViewById(R.id.xlistview_footer_hint_textview).getParent();
		server.failNext("MY_ORDER_ORDER_LIST", "服务器繁忙");
		more.performClick();
		toasted("服务器繁忙");
		// The failed page must not block the next request: the second tap loads the eleventh row.
		more.performClick();
		rows(list, 11);
	}
}
