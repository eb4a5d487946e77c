/*
 * Tests the address book screens against the server, logged in as a fresh user made by newUser.
 * Addresses are created both through the UI, where MineAddressActivity starts EditAddressActivity
 * and answer hands the result back, and directly at the server through as, so that the screen must
 * reload what it did not create itself. Rows are counted from the ListView's children. Opened from
 * the profile, a row tap picks nothing; opened from ComfirmOrderActivity, tapping a row returns
 * that address to the order. The input checks are run on the edit screen in the order it applies
 * them.
 */
package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;
import com.cyveno.doudou.ui.mine.userinfo.EditAddressActivity;
import com.cyveno.doudou.ui.mine.userinfo.MineAddressActivity;
import com.cyveno.doudou.ui.mine.userinfo.MineUserInfoActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** My addresses: the list, add, edit, set default, delete, the input checks, and picking one for an order. */
public class AddressTest extends MineBase {
	/**
	 * Posts an address with an empty addr_id straight to the server, and the tests then see it as
	 * a new row; def is "1" for the default address or "0" otherwise, and the address text is the
	 * name plus a suffix, for example "李四的宿舍".
	 */
	private static void addAddr(String phone, String name, String def) throws Exception {
		as(phone, "MY_CLIENT_EDIT_ADDR", "type", "1", "addr_id", "", "school_id", "1", "is_default", def,
				"delivery_name", name, "delivery_phone", "13712345678", "delivery_addr", name + "的宿舍");
	}

	private static JsonArray addrs(String phone) throws Exception {
		return as(phone, "MY_CLIENT_ADDR_LIST").getAsJsonArray("client_addr_list");
	}

	/**
	 * getChildAt indexes the visible child views, which here are the whole list because the lists
	 * hold at most two rows.
	 */
	private static View row(Activity a, int i) {
		return ((ListView) a.findViewById(R.id.listview)).getChildAt(i);
	}

	private static int rows(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listview);
		// Returns -1 until the list has an adapter, so a wait for 0 rows cannot pass before the
		// list has loaded.
		return l.getAdapter() == null ? -1 : l.getChildCount();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Saves the edit screen the list started and hands its result back to the list. */
	private static void save(MineAddressActivity list, EditAddressActivity edit) {
		// The save button is the title bar's right text; the screen finishes only after the server
		// has saved.
		click(edit, R.id.right_text);
		waitFor("the save", edit::isFinishing);
		assertEquals("保存成功！", toast());
		// Hands the edit screen's result to the list, which then reloads its rows.
		answer(list, edit);
	}

	@Test
	public void addEditSetDefaultAndDelete() throws Exception {
		String me = newUser("小明");
		signIn(me, "123456");
		MineUserInfoActivity profile = open(MineUserInfoActivity.class, new Intent(app(), MineUserInfoActivity.class));
		click(profile, R.id.address_layout);
		MineAddressActivity a = follow(MineAddressActivity.class);
		// The new user has no addresses, so the loaded list is empty.
		waitFor("the empty list", () -> rows(a) == 0);

		click(a, R.id.add_addr);
		EditAddressActivity add = started(a, EditAddressActivity.class);
		// Opened with no address to edit, the screen is titled for a new address.
		assertEquals("新增地址", text(add, R.id.title));
		type(add, R.id.name_edit, "张三");
		type(add, R.id.phone_edit, "13712345678");
		type(add, R.id.addr_edit, "东区3栋101");
		save(a, add);
		waitFor("the new row", () -> rows(a) == 1);
		assertEquals("张三", text(row(a, 0), R.id.user_name));
		assertEquals("默认地址", text(row(a, 0), R.id.set_default)); // the only address is the default

		// Added at the server, not as default, so it shows up only after the list next reloads.
		addAddr(me, "李四", "0");
		row(a, 0).findViewById(R.id.edit).performClick();
		EditAddressActivity edit = started(a, EditAddressActivity.class);
		// The edit screen opens filled with the row's current values.
		assertEquals("张三", ((EditText) edit.findViewById(R.id.name_edit)).getText().toString());
		type(edit, R.id.addr_edit, "西区5栋202");
		save(a, edit);
		waitFor("both rows", () -> rows(a) == 2);
		// After the edit, the edited address stays in the first row and the other row is not the
		// default.
		assertEquals("西区5栋202", text(row(a, 0), R.id.address));
		assertEquals("设为默认", text(row(a, 1), R.id.set_default));

		// Setting the second row as default must move the default mark off the first row.
		row(a, 1).findViewById(R.id.set_default).performClick();
		waitForToast("操作成功！");
		waitFor("the new default", () -> text(row(a, 1), R.id.set_default).equals("默认地址"));
		assertEquals("设为默认", text(row(a, 0), R.id.set_default));

		row(a, 0).findViewById(R.id.delete).performClick();
		assertEquals("您确定要删除收货地址吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		// After the delete, the server's own list shows that the remaining address is the second
		// one.
		waitFor("one row left", () -> rows(a) == 1);
		assertEquals("李四", addrs(me).get(0).getAsJsonObject().get("deliveryName").getAsString());

		((ListView) a.findViewById(R.id.listview)).performItemClick(row(a, 0), 0, 0);
		assertFalse(a.isFinishing()); // from the profile a tap picks nothing
	}

	@Test
	public void inputChecks() throws Exception {
		signIn(newUser("小明"), "123456");
		// Opened with no address extra, so every field starts empty and the checks fire in order.
		EditAddressActivity e = open(EditAddressActivity.class, new Intent(app(), EditAddressActivity.class));
		click(e, R.id.right_text);
		assertEquals("请输入联系人名称！", toast());
		type(e, R.id.name_edit, "张三");
		click(e, R.id.right_text);
		assertEquals("请输入联系人手机号码！", toast());
		// Eleven digits but starting with "2", so the format check refuses it.
		type(e, R.id.phone_edit, "23712345678");
		click(e, R.id.right_text);
		assertEquals("手机号有误，请重新输入！", toast());
		type(e, R.id.phone_edit, "13712345678");
		click(e, R.id.right_text);
		assertEquals("请输入详细地址！", toast());
		// The icon beside the name field clears it.
		click(e, R.id.name_image);
		assertEquals("", ((EditText) e.findViewById(R.id.name_edit)).getText().toString());
	}

	@Test
	public void pickedForAnOrder() throws Exception {
		String me = newUser("小明");
		// Both addresses exist before login, and 张三 is the default.
		addAddr(me, "张三", "1");
		addAddr(me, "李四", "0");
		signIn(me, "123456");
		// One real goods item from the public list is needed to build the order screen's intent.
		JsonObject list = call("PUB_GOODS_LIST", "type", "1", "page_now", "1", "page_size", "1", "school_id", "1");
		IndexGoods goods = new Gson().fromJson(list.getAsJsonArray("goods_list").get(0), IndexGoods.class);
		ComfirmOrderActivity order = open(ComfirmOrderActivity.class, new Intent(app(), ComfirmOrderActivity.class).putExtra("goods", goods));
		// The order screen loads the default address on its own.
		waitFor("the default address", () -> text(order, R.id.rece_name).equals("收货人：张三"));
		click(order, R.id.address_layout);
		MineAddressActivity a = started(order, MineAddressActivity.class);
		waitFor("the rows", () -> rows(a) == 2);
		((ListView) a.findViewById(R.id.listview)).performItemClick(row(a, 1), 1, 1);
		// The picked row's result goes back to the order screen, which replaces the shown address
		// with that row's.
		answer(order, a);
		assertEquals("收货人：李四", text(order, R.id.rece_name));
	}
}
