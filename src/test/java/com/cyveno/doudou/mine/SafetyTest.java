/*
 * Exercises the account and security screen and two of its child screens against the local server.
 * WeChat is faked in two layers. wechat() installs the client's package in the shadow package
 * manager, and, given a user id, also sets the WX system properties to that id and a token. The
 * @After method clears those properties after each test. Contacts serves a fixed list of numbers
 * under the contacts authority. The last test answers the contacts permission request with a
 * denial.
 */
package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.mine.set.MineSetBindActivity;
import com.cyveno.doudou.ui.mine.set.MineSetPhoneListActivity;
import com.cyveno.doudou.ui.mine.set.MineSetSafetyActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Account and security: binding WeChat, the payout account, following the phone's contacts. */
public class SafetyTest extends MineBase {
	/**
	 * Property names for the faked WeChat user id and token.
	 */
	private static final String[] WX = {"sharesdk.wechat.userId", "sharesdk.wechat.token"};

	/** The phone's contacts (numbers as people save them). */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so each test can set it before the provider is registered. Each entry becomes one
		 * row, duplicates and landlines included.
		 */
		static String[] numbers = {};

		/**
		 * Ignores projection, selection and order, so every query gets all numbers in list order
		 * under the single NUMBER column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			for (String n : numbers) c.addRow(new Object[] {n});
			return c;
		}

		/**
		 * Only query is used; the other operations return null or 0 and change nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@After
	public void noWechatAccount() {
		// Clearing both properties keeps one test's WeChat account from reaching the next test.
		for (String k : WX) System.clearProperty(k);
	}

	private static void wechat(String userId) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(pi);
		// With null only the package exists, which the first test expects to end in a cancelled
		// authorisation.
		if (userId != null) {
			System.setProperty(WX[0], userId);
			System.setProperty(WX[1], "tok" + userId);
		}
	}

	private static MineSetSafetyActivity safety(String phone) throws Exception {
		signIn(phone, "123456");
		return open(MineSetSafetyActivity.class, new Intent(app(), MineSetSafetyActivity.class));
	}

	@Test
	public void bindsWechatThroughTheSignIn() throws Exception {
		String me = newUser("小明"), other = newUser("小红");
		// other already holds this WeChat id on the server, so binding it again as me must be
		// refused.
		as(other, "MY_BIND_WEIXIN", "wx_id", "wx" + other, "access_token", "t");
		MineSetSafetyActivity a = safety(me);
		assertEquals("未绑定", text(a, R.id.weixin));
		// The taps run in order: no client gives the install toast, a client with no account
		// cancels, other's id is refused, and me's own id binds.
		click(a, R.id.wei_xin_layout);
		assertEquals("您还没有安装微信客户端！", toast());
		wechat(null);
		click(a, R.id.wei_xin_layout);
		waitForToast("微信授权取消");
		wechat("wx" + other);
		click(a, R.id.wei_xin_layout);
		waitForToast("该微信号已绑定其他账号！");
		wechat("wx" + me);
		click(a, R.id.wei_xin_layout);
		waitFor("the binding", () -> text(a, R.id.weixin).equals("已绑定"));
		JsonObject p = profile(me);
		assertEquals("1", p.get("is_wx_id_binding").getAsString());
		assertEquals("wx" + me, p.get("wx_id").getAsString());
	}

	@Test
	public void payoutAccountAlipayThenWechat() throws Exception {
		String me = newUser("小明");
		MineSetSafetyActivity s = safety(me);
		click(s, R.id.bind_layout);
		MineSetBindActivity a = follow(MineSetBindActivity.class);
		assertEquals("未绑定", text(a, R.id.wx_bind_name));
		// Saving with WeChat selected but unbound is refused. Switching to Alipay unchecks WeChat
		// and shows the name-match hint. The form then demands the account and the real name, in
		// that order.
		click(a, R.id.right_text);
		assertEquals("请先绑定微信！", toast());
		click(a, R.id.zfb);
		assertFalse(((CompoundButton) a.findViewById(R.id.weixin)).isChecked());
		assertEquals("请确保支付宝账号与姓名相匹配，不匹配的账号无法收款哦！", text(a, R.id.tishi));
		click(a, R.id.right_text);
		assertEquals("请设置支付宝收款账号！", toast());
		((EditText) a.findViewById(R.id.zfb_bind_name)).setText("ming@example.com");
		click(a, R.id.right_text);
		assertEquals("请设置真实姓名！", toast());
		((EditText) a.findViewById(R.id.name)).setText("王小明");
		click(a, R.id.right_text);
		// Success finishes the screen, and the server stores account_type 2 with the Alipay
		// fields.
		waitForToast("绑定成功！");
		assertTrue(a.isFinishing());
		JsonObject p = profile(me);
		assertEquals("2", p.get("account_type").getAsString());
		assertEquals("ming@example.com", p.get("zfb_bind_account").getAsString());
		assertEquals("王小明", p.get("zfb_bind_realname").getAsString());
		s = open(MineSetSafetyActivity.class, new Intent(app(), MineSetSafetyActivity.class));
		assertEquals("支付宝", text(s, R.id.bind_type));

		// The bind screen reopens on the saved Alipay choice. Tapping wx_bind_name binds WeChat,
		// and the kept real name is enough to save it as account_type 1.
		wechat("wx" + me);
		a = open(MineSetBindActivity.class, new Intent(app(), MineSetBindActivity.class));
		assertTrue(((CompoundButton) a.findViewById(R.id.zfb)).isChecked());
		assertEquals("ming@example.com", text(a, R.id.zfb_bind_name));
		click(a, R.id.weixin);
		click(a, R.id.wx_bind_name);
		// An effectively final copy of a for the lambdas below.
		MineSetBindActivity b = a;
		waitFor("WeChat bound", () -> text(b, R.id.wx_bind_name).equals("待绑定（请输入真实姓名后绑定）"));
		click(a, R.id.right_text);
		waitFor("the second binding", b::isFinishing);
		p = profile(me);
		assertEquals("1", p.get("account_type").getAsString());
		assertEquals("wx" + me, p.get("wx_bind_account").getAsString());
		assertEquals("王小明", p.get("wx_bind_realname").getAsString());
	}

	@Test
	public void backAsksBeforeDiscarding() throws Exception {
		signIn(newUser("小明"), "123456");
		MineSetBindActivity a = open(MineSetBindActivity.class, new Intent(app(), MineSetBindActivity.class));
		// The first back shows the confirmation, and its sure button keeps the screen. The second
		// attempt, through the back arrow, is answered with cancel, which finishes the screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("取消对收款账号信息的修改？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
		assertFalse(a.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick(); // 继续修改
		assertFalse(a.isFinishing());
		click(a, R.id.back);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick(); // 取消
		assertTrue(a.isFinishing());
	}

	@Test
	public void followsContactsFromThePhone() throws Exception {
		String me = newUser("小明"), red = newUser("小红"), gang = newUser("小刚"), old = newUser("老朋友");
		as(me, "MY_FRIEND_EDIT", "user_ids", idOf(old), "type", "1");
		// red's number is written with a country prefix and a dash. gang appears twice, old is
		// already followed, and the list also holds the user's own number and a landline. Only red
		// and gang may be listed, once each.
		Contacts.numbers = new String[] {"+86 " + red.substring(0, 3) + "-" + red.substring(3), gang, old, me, "010-12345678", gang};
		// Registers the provider under the contacts authority so the app's contact queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MineSetSafetyActivity s = safety(me);
		assertEquals("未匹配", text(s, R.id.match));
		click(s, R.id.phone_list);
		MineSetPhoneListActivity a = follow(MineSetPhoneListActivity.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Row 0 shows red's nickname on its checkbox and row 1 shows gang's number.
		waitFor("the matched contacts", () -> list.getAdapter() != null && list.getChildCount() == 2);
		assertEquals("小红", ((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).getText().toString());
		assertEquals(gang, ((TextView) list.getChildAt(1).findViewById(R.id.phone_no)).getText().toString());
		// Ticking gang alone and confirming must follow only gang.
		list.getChildAt(1).findViewById(R.id.checkbox).performClick();
		click(a, R.id.cancle);
		waitForToast("恭喜您已成功关注！");
		// type 3 reads back the follow state, where iscollect "1" means followed.
		assertEquals("1", as(me, "MY_FRIEND_EDIT", "user_ids", idOf(gang), "type", "3").get("iscollect").getAsString());
		assertEquals("0", as(me, "MY_FRIEND_EDIT", "user_ids", idOf(red), "type", "3").get("iscollect").getAsString());
		s = open(MineSetSafetyActivity.class, new Intent(app(), MineSetSafetyActivity.class));
		assertEquals("已匹配", text(s, R.id.match));
	}

	@Test
	public void contactsRefused() throws Exception {
		MineSetSafetyActivity s = safety(newUser("小明"));
		// With READ_CONTACTS denied, tapping the entry makes the screen request it. The test
		// answers with a denial under the request code the screen sent, which must raise the
		// refusal toast.
		shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
		click(s, R.id.phone_list);
		int code = shadowOf(s).getLastRequestedPermission().requestCode;
		s.onRequestPermissionsResult(code, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("您已拒绝兜兜访问手机通讯录！", toast());
	}
}
