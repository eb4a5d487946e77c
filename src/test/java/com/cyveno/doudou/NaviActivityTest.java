/*
 * Checks that NaviActivity's guide pager shows the pictures a subclass passes to initView, and
 * that it calls jumpToActivity and finishes only when the user swipes past the last page. Guide
 * records the jump calls and the pager's latest scroll state. swipe drives touch events through
 * the window, then draws frames until that state is idle again. The test swipes three times and
 * checks the page and the jump count after each swipe.
 */
package com.cyveno.doudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyveno.doudou.ui.NaviActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The guide pager that NaviActivity offers to subclasses. */
public class NaviActivityTest extends AppTestBase {

	/** A guide of three pictures, as a subclass would write it. */
	public static class Guide extends NaviActivity {
		/**
		 * The count and drawable checks below depend on this array having exactly three entries.
		 */
		static final int[] IMAGES = {R.drawable.banner1_noimg, R.drawable.banner2_noimg, R.drawable.cashier_wx};
		/**
		 * state starts at 0, which is the value of ViewPager.SCROLL_STATE_IDLE; it is updated only
		 * through the listener added in onCreate.
		 */
		int jumps, state;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			initView(IMAGES);
			// Registered after initView, so it only sees scrolls that come from the test's swipes.
			navi_viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int s) {
					state = s;
				}
			});
		}

		@Override
		public void jumpToActivity() {
			// This override only counts calls, so the isFinishing checks in the test depend on
			// NaviActivity finishing by itself.
			jumps++;
		}
	}

	/** A finger's swipe across the pager, dx pixels (negative: towards the next page). */
	private static void swipe(final Guide g, float dx) {
		ViewPager p = g.navi_viewpager;
		int[] xy = new int[2];
		p.getLocationInWindow(xy);
		// Centre of the pager in window coordinates, because the events go in through the
		// activity's window and not straight to the pager.
		float x = xy[0] + p.getWidth() / 2f, y = xy[1] + p.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 20 ms apart, each adding a tenth of dx. With a 360 px pager and dx = -252,
		// the finger is at x - 252 at t + 200, so the pager sees a drag past its touch slop rather
		// than a single jump.
		for (int i = 1; i <= 10; i++)
			g.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Reused by every draw while waiting. It is sized like the pager, although the whole decor
		// view is drawn into it.
		final Canvas frame = new Canvas(Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor("the pager to rest", new Cond() {
			public boolean holds() {
				g.getWindow().getDecorView().draw(frame); // a frame: the pager's settling scroll moves on
				return g.state == ViewPager.SCROLL_STATE_IDLE;
			}
		});
	}

	@Test
	public void showsImagesAndLeavesOnSwipePastTheLast() {
		Guide g = Robolectric.buildActivity(Guide.class).setup().get();
		// Runs work that setup posted to the paused main looper before the pager is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, g.navi_viewpager.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
			assertEquals(Guide.IMAGES[i], shadowOf(((ImageView) g.views.get(i)).getDrawable()).getCreatedFromResId());
		// Checks that the pager hosts the very view objects the activity keeps, not copies.
		assertEquals(g.views.get(0), g.navi_viewpager.getChildAt(0));
		float w = g.navi_viewpager.getWidth();
		// 0.7 of the width is past the halfway point, so the pager moves on by distance even
		// without a fling speed.
		swipe(g, -0.7f * w);
		assertEquals(1, g.navi_viewpager.getCurrentItem());
		swipe(g, -0.7f * w);
		assertEquals(2, g.navi_viewpager.getCurrentItem());
		assertEquals("coming to the last page by a swipe does not leave", 0, g.jumps);
		assertFalse(g.isFinishing());
		// From the last page there is nothing to scroll to, so this swipe is the one that must
		// call jumpToActivity.
		swipe(g, -0.7f * w);
		assertEquals(1, g.jumps);
		assertTrue(g.isFinishing());
	}
}
