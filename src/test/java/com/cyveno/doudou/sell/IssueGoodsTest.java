/*
 * Publishes a listing from the main screen's publish tab as a seller would: camera and gallery
 * photos, a category, the price and days keypads, then the deposit screen. It checks what the
 * server stored and what the form refuses. Payments go through the Alipay PayTask class, whose
 * static resultStatus alipay() sets. Each test that sets 9000 puts 6001 back in a finally block,
 * and the other tests rely on that value.
 */
package com.cyveno.doudou.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.GoodsClassifyActivity;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.utils.DBSellListUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Publishing a listing: the publish screen, its photos and keypads, the deposit. */
public class IssueGoodsTest extends SellBase {
	/**
	 * Looks up the static field by name through reflection, so a missing class or field throws
	 * instead of passing silently.
	 */
	static void alipay(String status) throws Exception {
		Field f = Class.forName("com.alipay.sdk.app.PayTask").getDeclaredField("resultStatus");
		f.setAccessible(true);
		f.set(null, status);
	}

	@Test
	public void publishFromThePublishTabPaysTheDepositAndListsTheGoods() throws Exception {
		String[] me = newSeller();
		MainActivity m = launchApp();
		click(m, R.id.tab_releree);
		IssueGoodsActivity a = child(m, IssueGoodsActivity.class);
		assertEquals("东湖大学", text(a, R.id.school_name));
		// One camera photo and two gallery photos go into the goods grid, and one photo into the
		// pinzimage grid.
		photo(a, R.id.goodsimage_gv, true);
		photo(a, R.id.goodsimage_gv, false);
		photo(a, R.id.goodsimage_gv, false);
		photo(a, R.id.pinzimage_gv, false);
		tapCell(a, R.id.goodsimage_gv, 1); // the second photo: shown large, deleted
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
		sure("您确定要删除照片吗？");
		// The grid's count includes its add cell: three photos made four cells, and one deletion
		// leaves three.
		waitFor("the deleted photo", () -> cells(a, R.id.goodsimage_gv) == 3);
		((EditText) a.findViewById(R.id.goods_title)).setText("宿舍小冰箱");
		((EditText) a.findViewById(R.id.goods_content)).setText("用了一学期，制冷好");
		click(a, R.id.classify_layout);
		GoodsClassifyActivity c = child(a, GoodsClassifyActivity.class);
		rows(c, R.id.two_classify_lv).getChildAt(1).performClick();
		returnTo(a, c);
		assertEquals("电脑", text(a, R.id.classify_text));
		click(a, R.id.price_layout);
		type(false, "25");
		type(true, "60");
		confirm();
		click(a, R.id.day_layout);
		type(false, "7");
		confirm();
		assertEquals("￥25 ￥60 7天", text(a, R.id.price_text) + " " + text(a, R.id.old_text) + " " + text(a, R.id.day_text));

		click(a, R.id.issue);
		PayDepositActivity pay = child(a, PayDepositActivity.class);
		// The keypad takes yuan, but the server keeps cents: 25 is stored as 2500 and 60 as 6000.
		// Type 3 lists goods still awaiting their deposit.
		assertEquals("1.00", text(pay, R.id.price));
		JsonObject g = goods(me, "3").get(0).getAsJsonObject();
		assertEquals("宿舍小冰箱 2500 6000 7 102 2 1", g.get("goods_title").getAsString() + " " + g.get("price").getAsString()
				+ " " + g.get("old_price").getAsString() + " " + g.get("publish_days").getAsString() + " "
				+ g.get("smalltype_id").getAsString() + " " + g.getAsJsonArray("goods_pic_ids").size() + " "
				+ g.getAsJsonArray("voucher_pic_ids").size());
		alipay("9000");
		try {
			click(pay, R.id.pay_layout);
			waitFor("the payment", () -> pay.isFinishing());
		} finally {
			alipay("6001");
		}
		returnTo(a, pay);
		ShadowDialog.getLatestDialog().findViewById(R.id.right_text).performClick();
		returnTo(m, a);
		// Once the deposit is paid, the listing moves to type 4 with goods_status 2.
		assertEquals("2", goods(me, "4").get(0).getAsJsonObject().get("goods_status").getAsString());
		click(m, R.id.rb_new_arrival);
		waitFor("the new listing on the home tab", () -> {
			return text(rows(m, R.id.new_listview).getChildAt(0), R.id.content).contains("宿舍小冰箱");
		});
	}

	@Test
	public void keypadsAndTheFormRefuseWrongInput() throws Exception {
		newSeller();
		MainActivity m = launchApp();
		click(m, R.id.tab_releree);
		IssueGoodsActivity a = child(m, IssueGoodsActivity.class);
		click(a, R.id.issue);
		// Photos are checked first, before any price or days.
		assertEquals("请上传宝贝图片！", toast());
		click(a, R.id.price_layout);
		confirm();
		assertEquals("请输入宝贝价格！", toast());
		type(false, "0");
		confirm();
		assertEquals("宝贝价格必须大于0，请重新输入！", toast());
		// '<' deletes the 0 typed earlier, so the price becomes 50.
		type(false, "<50");
		type(true, "30");
		confirm();
		assertEquals("宝贝价格不能大于原价，请重新输入！", toast()); // 50 > 30
		assertEquals("", text(a, R.id.price_text));
		// A 0 after 30 makes the old price 300, above 50, so the pair is accepted.
		type(true, "0");
		confirm();
		assertEquals("￥50 ￥300", text(a, R.id.price_text) + " " + text(a, R.id.old_text));
		click(a, R.id.day_layout);
		confirm();
		assertEquals("请输入宝贝上架天数！", toast());
		type(false, "0");
		confirm();
		assertEquals("宝贝上架天数必须大于0，请重新输入！", toast());
		assertEquals("", text(a, R.id.day_text));

		click(a, R.id.back); // nothing worth keeping: no draft, no answer
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// With only empty fields, leaving saves no draft.
		assertTrue(DBSellListUtil.getSellGoods(a, BaseApplication.loginReceive.user_id).isEmpty());
	}
}
