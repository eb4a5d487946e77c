/*
 * Stores a user's published goods and their images in a local SQLite database through xUtils
 * DbUtils, linking each image row to its goods row by foreign_key equal to major_key. Every method
 * opens one shared static connection on first use, and close releases it so the next call reopens
 * it. Failures are printed and swallowed, so callers get no error signal.
 */
package com.cyveno.utils;

import android.content.Context;

import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DBSellListUtil {
	/**
	 * Shared by all methods; null means not yet opened or already closed.
	 */
	private static DbUtils dbUtils = null;

	private static String DB_NAME = "selllist.db";
	
	/**
	 * 根据 用户ID 获取 发布的信息列表
	 */
	public static List<IndexGoods> getSellGoods(Context conncal,String user_id) {
		if(dbUtils == null){
			dbUtils = DbUtils.create(conncal, DB_NAME);
		}
		List<IndexGoods> goodsList = new ArrayList<IndexGoods>();
		try {
			// Descending by id, so the row with the highest id comes first.
			Selector s = Selector.from(IndexGoods.class).where("seller_id", "==", user_id).orderBy("id", true);
			goodsList = dbUtils.findAll(s);
			if(goodsList != null){
				for(IndexGoods goodsInfo:goodsList){
					String major_key = goodsInfo.major_key;
					//从图片表里取图片
					Selector s2 = Selector.from(ImageInfo.class).where("foreign_key", "==", major_key);
					List<ImageInfo> imageList = dbUtils.findAll(s2);
					// A goods row with no images gets an empty list rather than null.
					goodsInfo.images = imageList != null ? imageList : new ArrayList<ImageInfo>();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// If a query throws, the list held at that point is returned: empty if the goods query
		// failed, or the goods found with images filled only before the failing row.
		if(goodsList == null){
			goodsList = new ArrayList<IndexGoods>();
		}
		return goodsList;
	}
	
	/**
	 * 删掉 某一条 发布信息
	 */
	public static void deleteSellInfo(Context conncal,String major_key)
	{
		if(dbUtils == null){
			dbUtils = DbUtils.create(conncal, DB_NAME);
		}
		
		try {
			// Only the goods row is removed; its images stay until deleteImages is called with the
			// same key.
			dbUtils.delete(IndexGoods.class ,WhereBuilder.b("major_key", "=", major_key));
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 删掉 某一条 发布信息的所有图片
	 */
	public static void deleteImages(Context conncal,String major_key)
	{
		if(dbUtils == null){
			dbUtils = DbUtils.create(conncal, DB_NAME);
		}
		
		try {
			dbUtils.delete(ImageInfo.class, WhereBuilder.b("foreign_key", "=", major_key));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 删除 所有信息
	 */
	public static void drapGoods(Context conncal)
	{
		if(dbUtils == null){
			dbUtils = DbUtils.create(conncal, DB_NAME);
		}
		try {
			// Drops the whole table rather than deleting rows; images are handled separately by
			// drapiamges.
			dbUtils.dropTable(IndexGoods.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除所有图片
	 */
	public static void drapiamges(Context conncal)
	{
		if(dbUtils == null){
			dbUtils = DbUtils.create(conncal, DB_NAME);
		}
		try {
			dbUtils.dropTable(ImageInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 保存 一条 商品信息
	 */
	public static void saveSellGoods(Context conncal , IndexGoods goodsinfo )
	{
		if(dbUtils == null){
			dbUtils = DbUtils.create(conncal, DB_NAME);
		}
		try {
			dbUtils.save(goodsinfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 保存 商品信息 的 所有图片
	 */
	public static void saveImageinfos(Context conncal , List<ImageInfo> objs)
	{
		if(dbUtils == null){
			dbUtils = DbUtils.create(conncal, DB_NAME);
		}
		try {
			// All images are saved in one call; each needs foreign_key set to its goods' major_key
			// for getSellGoods to find it.
			dbUtils.saveAll(objs);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭 数据库
	 */
	public static void close()
	{
		if(dbUtils != null){
			dbUtils.close();
			// Resetting to null makes the next call create a fresh connection.
			dbUtils = null;
		}
	}
	
}
