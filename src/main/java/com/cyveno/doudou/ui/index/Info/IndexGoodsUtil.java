/*
 * Goods-list response: a row_count plus the IndexGoods entries of goods_list, on top of
 * CommonReceive's fields.
 */
package com.cyveno.doudou.ui.index.Info;

import com.cyveno.doudou.entity.CommonReceive;

import java.util.List;

/**
 * 闲置商品集合
 * 
 */
public class IndexGoodsUtil extends CommonReceive {
	public int row_count;
	public List<IndexGoods> goods_list;

	public IndexGoodsUtil() {
	}

}
