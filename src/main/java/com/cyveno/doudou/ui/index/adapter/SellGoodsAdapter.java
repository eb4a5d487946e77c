/*
 * Rows of the user's goods, both uploaded ones and local drafts, each with edit, delete and pay
 * actions. A row with a null or empty goods_id counts as a draft. Its cover is taken from its
 * local images, and its pay button is hidden. Each action calls Onclick.onGoodsOperate with the
 * row's IndexGoods and an operation code.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.Info.IndexGoods;

import java.util.List;

public class SellGoodsAdapter extends MyBaseAdapter {
	private Onclick onclick;

	public SellGoodsAdapter(Context context, List<IndexGoods> goods, Onclick onclick) {
		super(context);
		this.setData(goods);
		this.onclick = onclick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.activity_index_sellgoods_item, null);
		final IndexGoods goods = (IndexGoods) getData().get(position);
		ImageView goods_image = ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name = ViewHolder.get(convertView, R.id.goods_name);
		goods_name.getPaint().setFakeBoldText(true);
		TextView goods_remark = ViewHolder.get(convertView, R.id.goods_remark);
		LinearLayout edit = ViewHolder.get(convertView, R.id.edit);
		LinearLayout delete = ViewHolder.get(convertView, R.id.delete);
		LinearLayout pay = ViewHolder.get(convertView, R.id.pay);
		String url = "";
		Log.e("TAG", "goods_id=="+goods.goods_id);
		// 未上传的商品从本地图片中取封面图
		pay.setVisibility(View.GONE);// 本地草稿还没有保证金可付
		if (goods.goods_id == null || goods.goods_id.equals("")) {
			// Picks the first local image whose pic_id equals major_key. If none matches, url
			// stays empty and only the prefix is requested. images must be non-null for drafts.
			for (ImageInfo img : goods.images) {
				if (img.pic_id.equals(goods.major_key)) {
					url = img.pic_url;
					break;
				}
			}
		} else {
			url = goods.goods_cover_url;
			pay.setVisibility(View.VISIBLE);
		}
		// Both drafts and uploaded goods load through the same image-server prefix.
		imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + url, context);

		goods_name.setText(goods.goods_title);
		goods_remark.setText(goods.goods_desc);
		
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listeners are rebound on each bind, so they always carry the IndexGoods this row
				// now shows.
				onclick.onGoodsOperate(goods, 1);
			}
		});
		
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onclick.onGoodsOperate(goods, 2);
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onclick.onGoodsOperate(goods, 3);
			}
		});
		return convertView;
	}

	public interface Onclick {
		void onGoodsOperate(IndexGoods goods, int operate);// 1立即支付2编辑3删除
	}
}
