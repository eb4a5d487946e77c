/*
 * Goods-detail response wrapping one IndexGoods under goods_detail.
 */
package com.cyveno.doudou.ui.index.Info;

import com.cyveno.doudou.entity.CommonReceive;

/**
 * 闲置商品详情
 * 
 */
public class GoodsDetailUtil extends CommonReceive {
	public IndexGoods goods_detail;
	
}
