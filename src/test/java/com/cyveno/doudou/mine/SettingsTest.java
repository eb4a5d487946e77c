/*
 * Drives the settings screens in Robolectric, each test signing in a new user first. The cache
 * test writes a 3 KB file into Glide's photo cache folder, reads the size the settings screen
 * shows, clears the cache through the confirm dialog, and checks that a freshly opened screen also
 * reads 0KB. The notification test flips two check boxes, then opens a new screen to see that the
 * choices were kept. The help test checks the version line and the two screens its links start.
 */
package com.cyveno.doudou.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.login.RegisterInfoActivity;
import com.cyveno.doudou.ui.mine.set.MineSetActivity;
import com.cyveno.doudou.ui.mine.set.MineSetHelpActivity;
import com.cyveno.doudou.ui.mine.set.MineSetInformActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Settings: the cache size and clearing it, the notification switches, help. */
public class SettingsTest extends MineBase {
	@Test
	public void cacheIsSizedAndCleared() throws Exception {
		signIn(newUser("小明"), "123456");
		// Nulling both statics makes Glide build its singleton and disk cache again for this
		// test's application, so the size read later counts only the file written below.
		for (Field f : new Field[] {Glide.class.getDeclaredField("glide"), DiskLruCacheWrapper.class.getDeclaredField("wrapper")}) {
			f.setAccessible(true); // Glide keeps the disk cache of the first test's phone in statics
			f.set(null, null);
		}
		File cache = Glide.getPhotoCacheDir(app());
		FileOutputStream out = new FileOutputStream(new File(cache, "picture.0"));
		// 3 * 1024 = 3072 zero bytes, which the screen must report as 3KB.
		out.write(new byte[3 * 1024]);
		out.close();
		MineSetActivity a = open(MineSetActivity.class, new Intent(app(), MineSetActivity.class));
		assertEquals("当前缓存3KB", text(a, R.id.cacheutil_amount));
		click(a, R.id.clean);
		assertEquals("确定清除缓存", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
		assertEquals("清除成功！", toast());
		assertEquals("当前缓存0KB", text(a, R.id.cacheutil_amount));
		waitFor("the disk cache to empty", () -> !new File(cache, "picture.0").exists());
		// A new screen reads the size from disk again, so this checks that the file is really gone
		// and not just that the label was reset.
		assertEquals("当前缓存0KB", text(open(MineSetActivity.class, new Intent(app(), MineSetActivity.class)), R.id.cacheutil_amount));
	}

	@Test
	public void notificationSwitchesAreKept() throws Exception {
		signIn(newUser("小明"), "123456");
		MineSetActivity set = open(MineSetActivity.class, new Intent(app(), MineSetActivity.class));
		click(set, R.id.news);
		MineSetInformActivity a = follow(MineSetInformActivity.class);
		// These are the defaults: the first two boxes are off and the detail box is on.
		assertFalse(((CheckBox) a.findViewById(R.id.inform_cb)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.dialogue_inform_cb)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.inform_detail_cb)).isChecked());
		// Each click flips one box: inform_cb goes from off to on and inform_detail_cb from on to
		// off. dialogue_inform_cb is left alone.
		click(a, R.id.inform_cb);
		click(a, R.id.inform_detail_cb);
		a.finish();
		// A new instance has no views in common with the finished one, so the states it shows must
		// come from what the app stored.
		MineSetInformActivity again = open(MineSetInformActivity.class, new Intent(app(), MineSetInformActivity.class));
		assertTrue(((CheckBox) again.findViewById(R.id.inform_cb)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.dialogue_inform_cb)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.inform_detail_cb)).isChecked());
	}

	@Test
	public void helpShowsVersionAgreementAndService() throws Exception {
		signIn(newUser("小明"), "123456");
		MineSetActivity set = open(MineSetActivity.class, new Intent(app(), MineSetActivity.class));
		click(set, R.id.help);
		MineSetHelpActivity a = follow(MineSetHelpActivity.class);
		assertEquals("版本 1.0", text(a, R.id.update));
		// Both links are followed from the help screen itself: the agreement leads to
		// RegisterInfoActivity and the help entry to CenterActivity.
		click(a, R.id.agreement);
		follow(RegisterInfoActivity.class);
		click(a, R.id.help);
		follow(CenterActivity.class);
	}
}
