/*
 * Saves drafts and their images for two sellers through DBSellListUtil, reopens the store and
 * reads the drafts back by seller id, then deletes one draft and its images. Images belong to a
 * draft through foreign_key, which matches the draft's major_key. The handle is static, so close()
 * after each test keeps one test's handle out of the next.
 */
package com.cyveno.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.Info.IndexGoods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The local "待卖清单" drafts store, through the xUtils DbUtils replacement. */
@RunWith(RobolectricTestRunner.class)
public class DBSellListUtilTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void close() {
		DBSellListUtil.close();
	}

	private static IndexGoods draft(String key, String seller, String title) {
		IndexGoods g = new IndexGoods();
		g.major_key = key;
		g.seller_id = seller;
		g.goods_title = title;
		g.price = "1990";
		return g;
	}

	private static ImageInfo image(String key, String type, String url) {
		ImageInfo i = new ImageInfo("", url);
		i.foreign_key = key;
		i.type = type;
		return i;
	}

	@Test
	public void draftsAreKeptPerSellerWithTheirImagesNewestFirst() {
		DBSellListUtil.saveSellGoods(ctx, draft("k1", "7", "台灯"));
		DBSellListUtil.saveImageinfos(ctx, Arrays.asList(image("k1", "1", "/a.jpg"), image("k1", "2", "/b.jpg")));
		DBSellListUtil.saveSellGoods(ctx, draft("k2", "7", "自行车"));
		DBSellListUtil.saveSellGoods(ctx, draft("k3", "8", "别人的"));
		DBSellListUtil.close(); // read back through a new handle

		List<IndexGoods> mine = DBSellListUtil.getSellGoods(ctx, "7");
		assertEquals(2, mine.size());
		// Newest first: k2 was saved after k1.
		assertEquals("自行车", mine.get(0).goods_title);
		assertEquals("台灯", mine.get(1).goods_title);
		assertEquals("1990", mine.get(1).price);
		assertEquals(2, mine.get(1).images.size());
		assertEquals("/a.jpg", mine.get(1).images.get(0).pic_url);
		assertEquals("2", mine.get(1).images.get(1).type);
		assertTrue(mine.get(0).images.isEmpty());

		// The draft and its images are removed by separate calls, both keyed by major_key.
		DBSellListUtil.deleteSellInfo(ctx, "k1");
		DBSellListUtil.deleteImages(ctx, "k1");
		mine = DBSellListUtil.getSellGoods(ctx, "7");
		assertEquals(1, mine.size());
		assertEquals("k2", mine.get(0).major_key);
		// An unknown seller gets an empty list, not null.
		assertTrue(DBSellListUtil.getSellGoods(ctx, "nobody").isEmpty());
	}
}
