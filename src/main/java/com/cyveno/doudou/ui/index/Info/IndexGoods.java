/*
 * One second-hand goods record as sent by the server and as kept for local drafts. It carries
 * seller and school info, pricing including seckill fields, counters, condition degree, an
 * optional end_time and three picture lists. All values are kept as strings, and the class is
 * Serializable so a whole record can be handed between screens.
 */
package com.cyveno.doudou.ui.index.Info;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.List;

/**
 * 闲置商品
 * 
 */
public class IndexGoods implements Serializable{
	@Id
	public  int id;
	/**
	 * Starts as an empty string, so a record built locally never has a null status.
	 */
	public String goods_status = "";
	
	public String deposit;
	public String collect_count;
	public String view_count;
	public String message_count;
	public String is_seckill;
	public String seckill_price;
	public String old_price;
	public String seckill_start_time;
	public String seckill_end_time;
	
	public String publish_days;
	public String newold_degree_id;
	public String newold_degree_name;
	public String end_time;
	
	public String major_key;//商品id
	public String goods_id;
	public String seller_id;
	public String nickname;//商家昵称
	public String school_name;//院校名称
	public String goods_desc;//商品描述
	public String goods_cover_url;//商品封面图片地址
	public String goods_title;//商品名称
	public String publish_time;//上架时间
	public String price;//出售价格
	public String school_id;
	public String bigtype_id;
	public String bigtype_name;
	public String smalltype_id;
	public String smalltype_name;
	public String iscollect;//是否收藏(1表示已收藏0表示未收藏)
	public String easemob_username;
	public String head_pic_url;
	/**
	 * Thumbnails drawn in the home feed; the feed adapter iterates this list without a null check.
	 */
	public List<ImageInfo> goods_pic_ids;
	public List<ImageInfo> voucher_pic_ids;
	/**
	 * Local draft pictures; for a record with no goods_id, the one whose pic_id equals major_key
	 * becomes the cover.
	 */
	public List<ImageInfo> images;
	public IndexGoods() {
	}
}
