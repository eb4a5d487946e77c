package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.ChooseSchoolActivity;
import com.cyveno.doudou.ui.mine.userinfo.EditUserInfoActivity;
import com.cyveno.doudou.ui.mine.userinfo.MineUserInfoActivity;
import com.cyveno.doudou.view.popupwindow.SexWindow;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** The profile screen: the photo wall and the profile fields. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends MineBase {
	private static void jpeg(OutputStream out) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridview);
	}

	private static void tapCell(Activity a, int pos) {
		settle(100);
		grid(a).performItemClick(grid(a).getChildAt(pos), pos, pos);
		settle(100);
	}

	private static int cells(Activity a) {
		return grid(a).getAdapter() == null ? -1 : grid(a).getAdapter().getCount();
	}

	/** The user's photos as the server lists them (pic_ids, first = avatar). */
	private static String photos(String phone) throws Exception {
		JsonArray l = as(phone, "PUB_GETIMAGE", "type", "5", "business_no", idOf(phone)).getAsJsonArray("pic_list");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++) b.append(i > 0 ? "," : "").append(l.get(i).getAsJsonObject().get("pic_id").getAsString());
		return b.toString();
	}

	private static String first(Activity a) {
		return ((ImageInfo) grid(a).getAdapter().getItem(0)).pic_id;
	}

	private static MineUserInfoActivity profileScreen(String phone) throws Exception {
		signIn(phone, "123456");
		return open(MineUserInfoActivity.class, new Intent(app(), MineUserInfoActivity.class));
	}

	@Test
	public void photoWallAddsByCameraAndGalleryAndReordersByDrag() throws Exception {
		String me = newUser("小明");
		MineUserInfoActivity a = profileScreen(me);
		waitFor("the wall", () -> cells(a) == 1);
		tapCell(a, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.photograph).performClick();
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		jpeg(new FileOutputStream(a.path));
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		waitFor("the camera photo", () -> cells(a) == 2);

		tapCell(a, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.select).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File f = new File(app().getCacheDir(), "g.jpg");
		jpeg(new FileOutputStream(f));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		waitFor("the gallery photo", () -> cells(a) == 3);
		String[] ids = photos(me).split(",");
		assertEquals(2, ids.length);

		// a long press on the second photo, dragged onto the first
		int[] l0 = new int[2], l1 = new int[2];
		grid(a).getChildAt(0).getLocationInWindow(l0);
		grid(a).getChildAt(1).getLocationInWindow(l1);
		int h = grid(a).getChildAt(0).getWidth() / 2;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, l1[0] + h, l1[1] + h, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held: a long press
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, l0[0] + h, l0[1] + h, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, l0[0] + h, l0[1] + h, 0));
		waitFor("the new order", () -> photos(me).equals(ids[1] + "," + ids[0]));
		waitFor("the avatar", () -> BaseApplication.loginReceive.mypic_url.equals(profile(me).get("mypic_url").getAsString()));
	}

	@Test
	public void fullWallSetsAvatarAndDeletes() throws Exception {
		String me = newUser("小明");
		String[] p = new String[8];
		for (int i = 0; i < 8; i++) p[i] = upload(me, "3");
		MineUserInfoActivity a = profileScreen(me);
		waitFor("the full wall", () -> cells(a) == 8);
		tapCell(a, 7);
		TextView avatar = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.right_text);
		assertEquals("设为头像", avatar.getText().toString());
		avatar.performClick();
		waitFor("the avatar first on the wall", () -> first(a).equals(p[7]));
		assertEquals(p[7] + "," + p[0], photos(me).substring(0, p[7].length() + p[0].length() + 1));
		tapCell(a, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
		assertEquals("您确定要删除照片吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		waitFor("the next photo as avatar", () -> first(a).equals(p[0]) && photos(me).split(",").length == 7);
		assertEquals("", ((ImageInfo) grid(a).getAdapter().getItem(7)).pic_id); // the add cell is back
		assertEquals(profile(me).get("mypic_url").getAsString(), BaseApplication.loginReceive.mypic_url);
	}

	@Test
	public void fieldsAreSavedOnTheServer() throws Exception {
		String me = newUser("小明");
		as(me, "MY_PROFILE_EDIT", "birthdate", "2000-05-20");
		signIn(me, "123456");
		MainActivity main = mineTab();
		shown(main).getView().findViewById(R.id.user_layout).performClick();
		MineUserInfoActivity a = follow(MineUserInfoActivity.class);

		click(a, R.id.nickname_layout);
		EditUserInfoActivity edit = open(EditUserInfoActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
		click(edit, R.id.name_image);
		((EditText) edit.findViewById(R.id.nickname)).setText("大明");
		click(edit, R.id.right_text);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor("the nickname", () -> profile(me).get("nickname").getAsString().equals("大明"));
		assertEquals("大明", ((TextView) a.findViewById(R.id.nickname)).getText().toString());

		click(a, R.id.sex_layout);
		ListView sexes = (ListView) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SexWindow.TAG)).getView().findViewById(R.id.menu_listview);
		sexes.performItemClick(sexes.getChildAt(1), 1, 1);
		waitFor("the sex", () -> profile(me).get("sex").getAsString().equals("2"));
		assertEquals("女生", ((TextView) a.findViewById(R.id.sex)).getText().toString());

		click(a, R.id.date_layout);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker dp = picker.getDatePicker();
		assertEquals("2000-4-20", dp.getYear() + "-" + dp.getMonth() + "-" + dp.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(500);
		assertEquals("2000-05-20", profile(me).get("birthdate").getAsString());

		assertTrue(a.findViewById(R.id.school_layout).isClickable());
		click(a, R.id.school_layout);
		ChooseSchoolActivity choose = open(ChooseSchoolActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
		ListView schools = (ListView) choose.findViewById(R.id.listview);
		schools.performItemClick(schools.getChildAt(1), 1, 1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		waitFor("the campus", () -> profile(me).get("school_id").getAsString().equals("2"));
		assertEquals("西山理工学院", ((TextView) a.findViewById(R.id.school)).getText().toString());
	}
}
