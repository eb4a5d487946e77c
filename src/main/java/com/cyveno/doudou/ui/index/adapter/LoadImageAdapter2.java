/*
 * Same picture grid as LoadImageAdapter, but it also marks the first remote picture with the
 * fm_text label. Entries with an empty pic_id are bundled drawables whose resource id is in
 * pic_url, and they never get the label. Remote entries load from the image-server prefix plus
 * pic_url.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
public class LoadImageAdapter2 extends MyBaseAdapter {

	public LoadImageAdapter2(Context context, List<ImageInfo> lists) {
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
		TextView fm_text = ViewHolder.get(convertView, R.id.fm_text);
		// Square cell of (width − 50dp in px) / 4; for width 1080 and a 150 px margin that is 232
		// px.
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams((BaseApplication.getInstance().width-DPUtil.Dp2Px(context, 50))/4, (BaseApplication.getInstance().width-DPUtil.Dp2Px(context, 50))/4);
		layout.setLayoutParams(layoutParams);
		
		if(ima.pic_id.equals("")){
			fm_text.setVisibility(View.GONE);
			image.setImageResource(Integer.parseInt(ima.pic_url));
		}else{
			// Only position 0 gets the label; every other branch hides it explicitly so recycled
			// cells don't keep it.
			if(position==0){
				fm_text.setVisibility(View.VISIBLE);
			}else{
				fm_text.setVisibility(View.GONE);
			}
			imageUtil.displayRadius(image, "http://203.0.113.10/pub/pic_show.jsp?file="+ima.pic_url, context);
		}

		return convertView;
	}
}
