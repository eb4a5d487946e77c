package com.cyveno.doudou.sell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyveno.doudou.AppTestBase;
import com.cyveno.doudou.R;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.utils.DBSellListUtil;
import com.google.gson.JsonArray;

import org.junit.After;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Helpers of the selling tests: fresh sellers, the app from its launcher, photos, the price keypad, results. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class SellBase extends AppTestBase {
	static final int[] KEYS = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5,
			R.id.number6, R.id.number7, R.id.number8, R.id.number9};

	@After
	@Override
	public void finishRequests() throws Exception {
		super.finishRequests(); // an answer may still open the drafts
		DBSellListUtil.close(); // its handle is static: don't carry it into the next test
	}

	/** A new user of school 1, signed in; returns {"cust_id", user_id, "sessionid", sessionid} for calls as them. */
	static String[] newSeller() throws IOException {
		LoginReceive u = signIn(newUser("卖家", "1")[4], "123456");
		return new String[] {"cust_id", u.user_id, "sessionid", u.sessionid};
	}

	/** A listing the seller publishes through the server with one photo; its deposit paid (on sale) or not; returns its goods_id. */
	static String listing(String[] who, String title, boolean paid) throws IOException {
		return publish(who, title, "1", "302", "2500", paid);
	}

	/** The seller's goods of PUB_GOODS_LIST type 3 (awaiting the deposit) or 4 (published), newest first. */
	static JsonArray goods(String[] who, String type) throws IOException {
		return as(who, "PUB_GOODS_LIST", "type", type, "page_now", "1", "page_size", "20").getAsJsonArray("goods_list");
	}

	/** Waits until `from` has started cls for a result, and returns it created. */
	static <T extends Activity> T child(final Activity from, Class<T> cls) {
		waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()
				.equals(cls.getName()));
		return open(cls, shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	/** Hands the finished child's result back to the activity that started it. */
	protected static void returnTo(Activity from, Activity child) {
		waitFor(child.getClass().getSimpleName() + " to finish", () -> child.isFinishing());
		Intent i;
		do i = shadowOf(from).getNextStartedActivityForResult().intent; // plain starts are listed too
		while (!i.filterEquals(child.getIntent()));
		shadowOf(from).receiveResult(i, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle(50);
	}

	static int cells(Activity a, int grid) {
		return ((AbsListView) a.findViewById(grid)).getAdapter().getCount();
	}

	static void tapCell(Activity a, int grid, int pos) {
		settle(50);
		AbsListView g = (AbsListView) a.findViewById(grid);
		g.performItemClick(g.getChildAt(pos), pos, pos);
		settle(50);
	}

	/** Adds a photo to that grid as the user does: the add cell, then the camera or the gallery. */
	static void photo(Activity a, int grid, boolean camera) throws Exception {
		final int n = cells(a, grid);
		tapCell(a, grid, n - 1);
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.photograph : R.id.select).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(camera ? 0xff3366cc : 0xffcc6633);
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
			Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // content://…fileprovider/cache/IMG_….jpg
			assertEquals("cache", out.getPathSegments().get(0));
			File f = new File(app().getCacheDir(), out.getLastPathSegment());
			try (FileOutputStream os = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, os);
			}
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			File f = new File(app().getCacheDir(), "g" + n + ".jpg");
			try (FileOutputStream os = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, os);
			}
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		}
		waitFor("the uploaded photo", () -> cells(a, grid) == n + 1);
	}

	static View keypad() {
		PopupWindow w = shadowOf(app()).getLatestPopupWindow();
		assertNotNull("no keypad", w);
		return w.getContentView();
	}

	/** Types keys on the keypad (digits, '<' = delete) into the price field, or the old price field when old. */
	static void type(boolean old, String digits) {
		View pad = keypad();
		long t = SystemClock.uptimeMillis();
		pad.findViewById(old ? R.id.oldprice_edit : R.id.price_edit).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		for (char c : digits.toCharArray()) pad.findViewById(c == '<' ? R.id.delete : KEYS[c - '0']).performClick();
	}

	static void confirm() {
		keypad().findViewById(R.id.comfirm).performClick();
		settle(50);
	}

	/** The rows of a list, laid out. */
	static AbsListView rows(Activity a, int id) {
		AbsListView lv = (AbsListView) a.findViewById(id);
		if (lv instanceof ListView) shadowOf((ListView) lv).populateItems();
		else settle(50);
		return lv;
	}
}
