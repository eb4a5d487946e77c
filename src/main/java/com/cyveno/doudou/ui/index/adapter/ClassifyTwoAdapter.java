/*
 * Grid of second-level items: each cell shows a goods name and a cover image loaded by appending
 * goods_image to the fixed image-server prefix. Tapping anywhere in the cell passes that GoodsInfo
 * to the inherited item listener.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.GoodsInfo;

import java.util.List;

public class ClassifyTwoAdapter extends MyBaseAdapter {

	public ClassifyTwoAdapter(Context context,List<GoodsInfo> returndata) {
		super(context);
		this.setData(returndata);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = inflater.inflate(R.layout.activity_index_twoclassify_item, null);
		}
		
		ImageView goods_image=ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name=ViewHolder.get(convertView, R.id.goods_name);
		
		final GoodsInfo info = (GoodsInfo) getData().get(position);
		goods_name.setText(info.goods_name);
		imageUtil.displayUncropped(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file="+info.goods_image);
		
		// A fresh listener is set on every bind, so a recycled cell reports the item it currently
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				itemBtnClickListener.itemBtnClick(info);
			}
		});
		
		return convertView;
	}
	
}
