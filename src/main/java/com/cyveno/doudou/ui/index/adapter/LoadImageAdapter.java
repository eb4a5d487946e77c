/*
 * Grid of square picture cells. An entry with an empty pic_id shows a bundled drawable whose
 * resource id is stored as text in pic_url. Any other entry loads a rounded image from the
 * image-server prefix plus pic_url.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.utils.DPUtil;

import java.util.List;

/**
 * 加载多张图片时使用
 */
public class LoadImageAdapter extends MyBaseAdapter {

	public LoadImageAdapter(Context context, List<ImageInfo> lists) {
		super(context);
		this.setData(lists);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(
					R.layout.activity_mine_userinfo_item, null);
		final ImageInfo ima = (ImageInfo) getData().get(position);
		RelativeLayout layout=ViewHolder.get(convertView, R.id.layout);
		ImageView image = ViewHolder.get(convertView, R.id.image);
		// Cell side is (width − 50dp in px) / 4; with width 1080 and Dp2Px giving 150, each cell
		// is 232 px square.
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams((BaseApplication.getInstance().width-DPUtil.Dp2Px(context, 50))/4, (BaseApplication.getInstance().width-DPUtil.Dp2Px(context, 50))/4);
		layout.setLayoutParams(layoutParams);
		
		if(ima.pic_id.equals("")){
			// pic_url must hold a decimal resource id here, otherwise parseInt throws.
			image.setImageResource(Integer.parseInt(ima.pic_url));
		}else{
			imageUtil.displayRadius(image, "http://203.0.113.10/pub/pic_show.jsp?file="+ima.pic_url, context);
		}

		return convertView;
	}
}
