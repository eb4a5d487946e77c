/*
 * Category record from the server: a type id and name with the GoodsInfo entries listed under that
 * category.
 */
package com.cyveno.doudou.ui.index.Info;

import com.cyveno.doudou.entity.CommonReceive;

import java.util.List;

/**
 * 商品分类
 * 
 */
public class GoodsClassifyInfo extends CommonReceive {
	public String type_id;//分类门类id
	public String type_name;//分类门类名称
	public List<GoodsInfo> goodsList;
	
	
}
