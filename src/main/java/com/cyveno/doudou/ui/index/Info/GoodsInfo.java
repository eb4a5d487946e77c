package com.cyveno.doudou.ui.index.Info;

import com.cyveno.doudou.entity.CommonReceive;

/**
 * 商品信息
 * 
 */
public class GoodsInfo extends CommonReceive {
	public String goods_id;//商品id  3  货物编号
	public String goods_name;//商品名称  农大翼装得   货物名称
	/**
	 * Path on the picture server, appended as the file query parameter.
	 */
	public String goods_image;//商品封面图片地址 icon/pay.png     货物封面图片地址
	
	
}
