package com.cyveno.doudou.sell;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScratchTest extends SellBase {
	@Test
	public void detailEdit() throws Exception {
		String[] me = newSeller();
		String id = listing(me, "旧台灯", true);
		launch();
		GoodsDetailActivity d = open(GoodsDetailActivity.class, new Intent(app(), GoodsDetailActivity.class).putExtra("goods_id", id));
		waitFor("seller bar", () -> d.findViewById(R.id.operation2).getVisibility() == View.VISIBLE && text(d, R.id.operation2).equals("编辑"));
		click(d, R.id.operation2);
		IssueGoodsActivity e = child(d, IssueGoodsActivity.class);
		System.out.println("DBG " + text(e, R.id.title) + " " + text(e, R.id.goods_title) + " " + text(e, R.id.goods_content) + " " + text(e, R.id.school_name) + " " + text(e, R.id.classify_text) + " " + text(e, R.id.price_text) + " " + text(e, R.id.old_text) + " " + text(e, R.id.day_text) + " " + cells(e, R.id.goodsimage_gv));
		((EditText) e.findViewById(R.id.goods_title)).setText("新台灯");
		click(e, R.id.issue);
		waitFor("the published dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.penyou) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.right_text).performClick();
		returnTo(d, e);
		System.out.println("DBG detail finishing=" + d.isFinishing() + " " + goods(me, "4"));
	}
}
