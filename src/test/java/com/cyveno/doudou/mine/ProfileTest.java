/*
 * Drives MineUserInfoActivity against the local server. The photo wall is a grid whose adapter
 * holds ImageInfo items. With fewer than eight photos the wall ends in an add cell whose pic_id is
 * empty; tapping it opens a chooser for camera or gallery. At eight photos there is no add cell.
 * photos reads the wall back from the server, so each test compares the grid, the server order and
 * the cached mypic_url. The last test edits nickname, sex, birthday and campus through their child
 * screens and dialogs, checking each change on the server.
 */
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
import com.cyveno.doudou.ui.index.ChooseSchoolActivity;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.mine.userinfo.EditUserInfoActivity;
import com.cyveno.doudou.ui.mine.userinfo.MineUserInfoActivity;
import com.cyveno.doudou.view.DragGridView;
import com.cyveno.doudou.view.popupwindow.SexWindow;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The profile screen: the photo wall and the profile fields. */
public class ProfileTest extends MineBase {
	/**
	 * Writes a 40x30 solid-colour JPEG at quality 90, giving the screen a real image file to read
	 * as a camera or gallery result.
	 */
	private static void jpeg(File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridview);
	}

	private static void tapCell(Activity a, int pos) {
		settle(100); // laid out
		// The child view, pos as position and pos as row id are passed the way a real tap on that
		// cell would pass them.
		grid(a).performItemClick(grid(a).getChildAt(pos), pos, pos);
	}

	private static int cells(Activity a) {
		// Returns -1 while no adapter is set, so waits on a cell count keep polling until the wall
		// has loaded.
		return grid(a).getAdapter() == null ? -1 : grid(a).getAdapter().getCount();
	}

	private static String cell(Activity a, int pos) {
		// The add cell's pic_id is the empty string, as the full-wall test asserts.
		return ((ImageInfo) grid(a).getAdapter().getItem(pos)).pic_id;
	}

	/** The chooser's or a dialog's button. */
	private static void tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** The user's photos as the server lists them (pic_ids, the first is the avatar). */
	private static String photos(String phone) throws Exception {
		JsonArray l = as(phone, "PUB_GETIMAGE", "type", "5", "business_no", idOf(phone)).getAsJsonArray("pic_list");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++) b.append(i > 0 ? "," : "").append(l.get(i).getAsJsonObject().get("pic_id").getAsString());
		return b.toString();
	}

	/**
	 * Signs in first so the screen loads with this user's session.
	 */
	private static MineUserInfoActivity profileScreen(String phone) throws Exception {
		signIn(phone, "123456");
		return open(MineUserInfoActivity.class, new Intent(app(), MineUserInfoActivity.class));
	}

	@Test
	public void photoWallAddsByCameraAndGalleryAndReordersByDrag() throws Exception {
		String me = newUser("小明");
		MineUserInfoActivity a = profileScreen(me);
		// A new user has no photos, so the wall holds only the add cell.
		waitFor("the wall", () -> cells(a) == 1);
		tapCell(a, 0);
		tapDialog(R.id.photograph);
		// The camera intent is only recorded. The test writes the picture to a.path itself, then
		// returns RESULT_OK with no data intent; the wall then has the new photo plus the add
		// cell.
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		jpeg(new File(a.path));
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		waitFor("the camera photo", () -> cells(a) == 2);

		tapCell(a, 1);
		tapDialog(R.id.select);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File f = new File(app().getCacheDir(), "g.jpg");
		jpeg(f);
		// The gallery answers with a file Uri in the data intent.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		waitFor("the gallery photo", () -> cells(a) == 3);
		// Two photos exist on the server; the third cell is the add cell.
		String[] ids = photos(me).split(",");
		assertEquals(2, ids.length);

		// Dropping the second photo on the first swaps them on the server. The new first photo
		// becomes the avatar, so the cached mypic_url must match the server's.
		dragSecondOntoFirst(a, MotionEvent.ACTION_UP);
		waitFor("the new order", () -> photos(me).equals(ids[1] + "," + ids[0]));
		waitFor("the avatar", () -> BaseApplication.loginReceive.mypic_url.equals(profile(me).get("mypic_url").getAsString()));
	}

	/** A long press on the second photo, dragged onto the first, ended by the release or a cancel. */
	private static void dragSecondOntoFirst(Activity a, int end) {
		// Cell 0's half-width h is added to both x and y of each cell's window position to land
		// inside cells 0 and 1.
		int[] l0 = new int[2], l1 = new int[2];
		grid(a).getChildAt(0).getLocationInWindow(l0);
		grid(a).getChildAt(1).getLocationInWindow(l1);
		int h = grid(a).getChildAt(0).getWidth() / 2;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, l1[0] + h, l1[1] + h, 0));
		// Idling the main looper for a second lets the long-press timeout fire, which starts the
		// drag before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, l0[0] + h, l0[1] + h, 0));
		// end is ACTION_UP for a release or ACTION_CANCEL for a system cancel; all three events
		// share down time t.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, end, l0[0] + h, l0[1] + h, 0));
	}

	@Test
	public void dragCancelledByTheSystemEndsAndKeepsTheNewOrder() throws Exception {
		String me = newUser("小明");
		// Two own photos (upload type 3) give three cells once the add cell is counted.
		String p0 = upload(me, "3"), p1 = upload(me, "3");
		MineUserInfoActivity a = profileScreen(me);
		waitFor("the wall", () -> cells(a) == 3);
		settle(100); // laid out
		dragSecondOntoFirst(a, MotionEvent.ACTION_CANCEL);
		// A cancel must reset the grid's static ismove flag and still save the swapped order
		// p1,p0.
		assertFalse(DragGridView.ismove);
		waitFor("the new order", () -> photos(me).equals(p1 + "," + p0));
	}

	@Test
	public void fullWallSetsAvatarAndDeletes() throws Exception {
		String me = newUser("小明");
		String[] p = new String[8];
		// Eight photos fill the wall, so cell 7 is a photo rather than the add cell.
		for (int i = 0; i < 8; i++) p[i] = upload(me, "3");
		MineUserInfoActivity a = profileScreen(me);
		waitFor("the full wall, no add cell", () -> cells(a) == 8 && cell(a, 7).equals(p[7]));
		tapCell(a, 7);
		assertEquals("设为头像", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.right_text)).getText().toString());
		tapDialog(R.id.right_text);
		waitFor("the avatar first on the wall", () -> cell(a, 0).equals(p[7]));
		// p[7] moves to the front while the rest keep their order, so the list starts with p7 then
		// p0.
		assertTrue(photos(me).startsWith(p[7] + "," + p[0] + ","));
		// The avatar's cancle button leads to a delete confirmation. Confirming it removes p[7],
		// which makes p[0] first and the avatar. The server then keeps seven photos, and the add
		// cell returns in cell 7.
		tapCell(a, 0);
		tapDialog(R.id.cancle);
		assertEquals("您确定要删除照片吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
		tapDialog(R.id.dialog_sure);
		waitFor("the next photo as avatar", () -> cell(a, 0).equals(p[0]) && photos(me).split(",").length == 7);
		assertEquals("", cell(a, 7)); // the add cell is back
		assertEquals(profile(me).get("mypic_url").getAsString(), BaseApplication.loginReceive.mypic_url);
	}

	@Test
	public void fieldsAreSavedOnTheServer() throws Exception {
		String me = newUser("小明");
		// Set on the server beforehand so the date picker's opening date can be checked.
		as(me, "MY_PROFILE_EDIT", "birthdate", "2000-05-20");
		signIn(me, "123456");
		shown(mineTab()).getView().findViewById(R.id.user_layout).performClick();
		MineUserInfoActivity a = follow(MineUserInfoActivity.class);

		click(a, R.id.nickname_layout);
		// The edit screen is started for a result, and answer delivers that result back to the
		// profile screen after saving.
		EditUserInfoActivity edit = started(a, EditUserInfoActivity.class);
		click(edit, R.id.name_image);
		((EditText) edit.findViewById(R.id.nickname)).setText("大明");
		click(edit, R.id.right_text);
		answer(a, edit);
		waitFor("the nickname", () -> text(a, R.id.nickname).equals("大明"));
		assertEquals("大明", profile(me).get("nickname").getAsString());

		click(a, R.id.sex_layout);
		ListView sexes = (ListView) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SexWindow.TAG)).getView().findViewById(R.id.menu_listview);
		// Row 1 of the sex menu shows 女生 and is stored on the server as "2".
		sexes.performItemClick(sexes.getChildAt(1), 1, 1);
		waitFor("the sex", () -> text(a, R.id.sex).equals("女生"));
		assertEquals("2", profile(me).get("sex").getAsString());

		click(a, R.id.date_layout);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker dp = picker.getDatePicker();
		// DatePicker months count from zero, so the stored 2000-05-20 opens as month 4. Likewise
		// updateDate(2001, 0, 2) means January 2 and is saved as 2001-01-02.
		assertEquals("2000-4-20", dp.getYear() + "-" + dp.getMonth() + "-" + dp.getDayOfMonth()); // opens on the birthday
		dp.updateDate(2001, 0, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the birthday", () -> profile(me).get("birthdate").getAsString().equals("2001-01-02"));
		assertEquals("2001-01-02", text(a, R.id.date));

		assertTrue(a.findViewById(R.id.school_layout).isClickable()); // the server lets users change campus
		click(a, R.id.school_layout);
		ChooseSchoolActivity choose = started(a, ChooseSchoolActivity.class);
		ListView schools = (ListView) choose.findViewById(R.id.listview);
		// Row 1 of the campus list is school id 2, shown as 西山理工学院.
		schools.performItemClick(schools.getChildAt(1), 1, 1);
		answer(a, choose);
		waitFor("the campus", () -> text(a, R.id.school).equals("西山理工学院"));
		assertEquals("2", profile(me).get("school_id").getAsString());
	}
}
