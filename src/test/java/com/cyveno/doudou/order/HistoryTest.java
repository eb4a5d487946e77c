/*
 * Builds three orders between a new seller and buyer through server calls, then moves each to an
 * ended state: cancelled, refunded and completed. With those in place, it checks the sold history
 * (type 12) as the seller and the bought history (type 11) as the buyer. It deletes the cancelled
 * order from the list and checks it is also gone from the server. It then opens the completed
 * order's web page and calls its page bridge by reflection, which should open the seller's
 * profile.
 */
package com.cyveno.doudou.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.doudou.ui.mine.MineOrderDetailActivity;
import com.cyveno.doudou.ui.mine.goods.MineGoodsActivity;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bought (11) and sold (12) history: ended orders, their status, delete, the order page. */
public class HistoryTest extends OrderBase {

	@Test
	public void historyShowsEndedOrdersDeletesAndOpensTheOrderPage() throws Exception {
		String[] seller = newUser("卖家"), buyer = newUser("买家");
		// The three orders are made at stages 1, 2 and 3: unpaid, paid and shipped.
		String lamp = order(seller, buyer, "台灯", 1), shelf = order(seller, buyer, "书架", 2), desk = order(seller, buyer, "书桌", 3);
		as(buyer, "MY_ORDER_DISPOSE", "order_no", lamp, "type", "1");
		as(buyer, "MY_ORDER_REFUND", "order_no", shelf, "type", "1", "order_status", "2", "reason", "其他原因", "reason_id", "3", "desc", "");
		as(buyer, "MY_ORDER_DISPOSE", "order_no", desk, "type", "3");
		as(buyer, "MY_ORDER_DISPOSE", "order_no", desk, "type", "7");
		// The order id, which is separate from the order number, is what the order page and the
		// started intent use.
		String deskId = row(buyer, "11", "", desk).get("order_id").getAsString();

		signIn(seller[4], "123456");
		MineGoodsActivity sold = open(MineGoodsActivity.class, new Intent().putExtra("type", "12"));
		assertEquals("我卖出的", ((TextView) sold.findViewById(R.id.title)).getText().toString());
		// The seller's sold list shows all three ended orders, and each row's link offers to
		// contact the buyer.
		assertEquals("联系买家", in(rows(sold, 3), "台灯", R.id.link).getText().toString());

		signIn(buyer[4], "123456");
		MineGoodsActivity h = open(MineGoodsActivity.class, new Intent().putExtra("type", "11"));
		ListView lv = rows(h, 3);
		assertEquals("交易关闭（已取消）", in(lv, "台灯", R.id.status).getText().toString());
		assertEquals("交易关闭（退款情况：退款成功）", in(lv, "书架", R.id.status).getText().toString());
		assertEquals("交易成功（到账情况：打款成功）", in(lv, "书桌", R.id.status).getText().toString());
		assertEquals("联系卖家", in(lv, "书桌", R.id.link).getText().toString());
		// The delete button asks for confirmation. After it succeeds the list shrinks from 3 rows
		// to 2, and the server's type 11 list no longer has the lamp order.
		rowOf(lv, "台灯").findViewById(R.id.delete).performClick();
		sure("您确定要删除订单吗？");
		toasted("操作成功！");
		lv = rows(h, 2);
		assertTrue(row(buyer, "11", "", lamp) == null);

		tap(lv, "书桌");
		Intent i = started(MineOrderDetailActivity.class);
		assertEquals(deskId, i.getStringExtra("order_id"));
		// buyorsell "1" marks the buyer side. The page URL repeats it as bors=1.
		assertEquals("1", i.getStringExtra("buyorsell"));
		MineOrderDetailActivity d = open(MineOrderDetailActivity.class, i);
		WebView wv = (WebView) d.findViewById(R.id.wv1);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://203.0.113.10/shop/order_detail.shtml?sid=") && url.endsWith("&oid=" + deskId + "&bors=1"));
		// substring(19) drops the scheme and host so page() fetches the same path and query from
		// the test server.
		String html = page(url.substring(19));
		assertTrue(html.contains("交易成功（到账情况：打款成功）"));
		// The regex captures the four quoted arguments of the page's first toPersonalDetailAction
		// call. Invoking the "obj" bridge with them must start UserDetailActivity for the seller's
		// id.
		Matcher m = Pattern.compile("obj\\.toPersonalDetailAction\\('([^']*)','([^']*)','([^']*)','([^']*)'\\)").matcher(html);
		assertTrue(m.find());
		Object obj = shadowOf(wv).getJavascriptInterface("obj");
		Method js = obj.getClass().getMethod("toPersonalDetailAction", String.class, String.class, String.class, String.class);
		js.setAccessible(true);
		js.invoke(obj, m.group(1), m.group(2), m.group(3), m.group(4));
		assertEquals(seller[1], started(UserDetailActivity.class).getStringExtra("userid"));
		// The title bar's right text opens CenterActivity while the order page stays open.
		click(d, R.id.right_text);
		started(CenterActivity.class);
		assertFalse(d.isFinishing());
	}
}
