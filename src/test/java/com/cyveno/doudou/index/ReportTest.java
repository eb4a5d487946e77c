/*
 * The report screen is reached from a listing's detail page, through the toReportPage bridge call
 * and the report dialog, and from a user page's title menu. Reasons are then picked by their
 * visible names. The rows are checked against PUB_DATA's report_list. The stored report is read
 * back with server.lastReport(), comparing its first five fields: reporter id, business type ("2"
 * listing, "1" user), target id, reason id and typed text.
 */
package com.cyveno.doudou.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.ReportActivity;
import com.cyveno.doudou.view.popupwindow.ReportWindow;
import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.Arrays;

/** The report screen: reasons from the reference data, "other" needs a text, the report is stored. */
public class ReportTest extends IndexBase {

	/** The row of the reason with that name, as the list shows it now. */
	private static View row(ReportActivity r, String name) {
		ListView lv = (ListView) r.findViewById(R.id.listview);
		// populateItems lays out the rows so getChildAt finds them; it runs on every call, so
		// after a click row() sees the list as it is now shown.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++) if (text(lv.getChildAt(i), R.id.report_name).equals(name)) return lv.getChildAt(i);
		throw new AssertionError("no reason " + name);
	}

	private static EditText other(ReportActivity r) {
		return (EditText) row(r, "其他").findViewById(R.id.other);
	}

	private static View menu(GoodsDetailActivity d) {
		// Looked up again on every call, because the dialog appears only after the bridge call.
		return ((DialogFragment) d.getSupportFragmentManager().findFragmentByTag(ReportWindow.TAG)).getView();
	}

	@Test
	public void listingReportNeedsAReasonAndOtherNeedsText() throws Exception {
		String[] me = newUser("举报人", "1");
		String id = newGoods(newUser("被举报卖家", "1"), "可疑台灯", "1", "302");
		signIn(me[4], PWD);
		launch("东湖大学");
		GoodsDetailActivity d = GoodsDetailTest.detail(id);
		js(d, "toReportPage", id);
		waitFor("the report menu", () -> menu(d).isShown());
		menu(d).findViewById(R.id.report).performClick();
		ReportActivity r = follow(ReportActivity.class);
		assertEquals("举报", text(r, R.id.title));
		// row() throws for a reason with no row, so each reference-data reason must be listed.
		for (JsonElement e : call("PUB_DATA").getAsJsonArray("report_list")) row(r, e.getAsJsonObject().get("report_name").getAsString());
		click(r, R.id.commit);
		// Committing with nothing selected only toasts; the text field stays hidden until the "其他"
		// row is chosen.
		assertEquals("请选择举报类型!", toast());
		assertEquals(View.GONE, other(r).getVisibility());
		row(r, "其他").performClick();
		assertEquals(View.VISIBLE, other(r).getVisibility());
		click(r, R.id.commit);
		assertEquals("请输入举报理由!", toast());
		other(r).setText("图片与实物不符");
		click(r, R.id.commit);
		waitForToast("举报成功！");
		assertTrue(r.isFinishing());
		// The "其他" reason is stored with reason id "0" and the typed text; copyOf keeps only the
		// five compared fields.
		assertArrayEquals(new String[] {me[1], "2", id, "0", "图片与实物不符"}, Arrays.copyOf(server.lastReport(), 5));
	}

	@Test
	public void aListedReasonIsSentWithoutTheText() throws Exception {
		String[] other = newUser("骚扰者", "1"), me = newUser("受害者", "1");
		signIn(me[4], PWD);
		launch("东湖大学");
		UserDetailTest.menu(UserDetailTest.user(other, "骚扰者"), R.id.jubao, "举报");
		ReportActivity r = follow(ReportActivity.class);
		row(r, "其他").performClick();
		other(r).setText("半夜发消息");
		// Picking a listed reason after "其他" hides the field, and the text typed there is not
		// sent: the last field must be "".
		row(r, "骚扰谩骂").performClick();
		assertEquals(View.GONE, other(r).getVisibility());
		click(r, R.id.commit);
		waitForToast("举报成功！");
		// If no reason had this name, reason would stay "" and the comparison below would fail.
		String reason = "";
		for (JsonElement e : call("PUB_DATA").getAsJsonArray("report_list"))
			if (e.getAsJsonObject().get("report_name").getAsString().equals("骚扰谩骂")) reason = e.getAsJsonObject().get("report_id").getAsString();
		assertArrayEquals(new String[] {me[1], "1", other[1], reason, ""}, Arrays.copyOf(server.lastReport(), 5));
	}
}
