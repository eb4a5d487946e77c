/*
 * Builds each home-feed row from an IndexGoods: seller head and nickname, a colored condition tag,
 * an optional countdown to end_time, a bold title followed by the description, the formatted
 * price, and a strip of thumbnails. Every countdown is measured against the systime string given
 * to the constructor, not the device clock, so all rows share that one reference time.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.utils.DPUtil;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.date.DateUtil;

import java.util.List;

public class IndexGoodsAdapter extends MyBaseAdapter {
	/**
	 * Reference "now" for countdowns; parsed as yyyyMMdd HH:mm:ss, while end_time uses yyyy-MM-dd
	 * HH:mm:ss.
	 */
	private String systime;
	public IndexGoodsAdapter(Context context,List<IndexGoods> goods,String systime) {
		super(context);
		this.systime = systime;
		this.setData(goods);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.fragment_index_goods_item,
					null);
		final IndexGoods goods = (IndexGoods) getData().get(position);
		ImageView user_head = ViewHolder.get(convertView, R.id.user_head);// 用户头像
		TextView user_name = ViewHolder.get(convertView, R.id.user_name);// 用户名
		TextView tv_time=ViewHolder.get(convertView, R.id.tv_time);// 剩余时间标题
		TextView time = ViewHolder.get(convertView, R.id.time);// 剩余时间
		LinearLayout layout = ViewHolder.get(convertView, R.id.layout);// 图片存放布局
		TextView content = ViewHolder.get(convertView, R.id.content);// 货物内容
		TextView price = ViewHolder.get(convertView, R.id.price);// 货物价格
		TextView rank = ViewHolder.get(convertView, R.id.rank);// 货物等级
		// Four specific degree ids each get their own tag background; any other id falls back to a
		// default. newold_degree_id must be non-null, since equals is called on it.
		if (goods.newold_degree_id.equals("3391")) {// 全新
			rank.setBackgroundResource(R.drawable.index_content_bg_brandnew);
		} else if (goods.newold_degree_id.equals("3392")) {
			rank.setBackgroundResource(R.drawable.index_content_bg_old);
		} else if (goods.newold_degree_id.equals("3393")) {
			rank.setBackgroundResource(R.drawable.bg_old_blue);
		} else if (goods.newold_degree_id.equals("3394")) {
			rank.setBackgroundResource(R.drawable.bg_old_green);
		} else {
			rank.setBackgroundResource(R.drawable.bg_old_gray);
		}
		rank.setText(goods.newold_degree_name);
		user_name.setText(goods.nickname);
		imageUtil.displayHead(user_head, "http://203.0.113.10/pub/pic_show.jsp?file=" + goods.head_pic_url);
		// 判断时间时分显示
		tv_time.setVisibility(View.GONE);// 回收的行先隐藏上一件宝贝的倒计时，没有结束时间的宝贝不显示
		time.setVisibility(View.GONE);
		// A null or empty end_time leaves both countdown views hidden.
		if (!(goods.end_time == null || goods.end_time.equals(""))) {
			long endMillis = DateUtil.StringToDate(goods.end_time,
					"yyyy-MM-dd HH:mm:ss").getTime();
			long nowMillis = DateUtil.StringToDate(systime, "yyyyMMdd HH:mm:ss")
					.getTime();
			// Whole days are truncated first, then the remainder gives whole hours. For example, a
			// gap of 190,800,000 ms is 2 days plus 18,000,000 ms, which shows as 2天5小时.
			final int day = (int) ((endMillis - nowMillis) / (1000 * 60 * 60 * 24));
			final int hour = (int) (endMillis - nowMillis - day * 1000L * 60 * 60
					* 24) / (1000 * 60 * 60);
			// A negative gap means the end time has already passed, so the countdown stays hidden.
			if (endMillis - nowMillis >= 0) {
				tv_time.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				// With under a day left only hours show, so a 30-minute gap reads 0小时.
				if (day > 0) {// 如果天数超过一天则取天数
					time.setText(day + "天" + hour + "小时");
				} else {
					time.setText(hour + "小时");
				}
			} else {// 时间过期
				tv_time.setVisibility(View.GONE);
				time.setVisibility(View.GONE);
			}
		}
		// 设置内容中的粗体字
		String html = "<b><tt>" + goods.goods_title + "</tt></b>&nbsp&nbsp&nbsp<tt>" + goods.goods_desc
				+ "</tt>";
		// fromHtml turns the b and tt tags into styling, so the title shows bold ahead of the
		// description.
		content.setText(Html.fromHtml(html));
		price.setText("");// 回收的行先清空上一件宝贝的价格
		if (!TextUtils.isEmpty(goods.price)){
			// The price string is parsed as a double before formatting; a non-numeric value throws
			// NumberFormatException.
			price.setText(DecimalUtil.DoublePrice(Double.parseDouble(goods.price)));// 货物价格
		}
		// 清空图片视图容器，重新加载，防止回收时未清空视图容器内容
		layout.removeAllViews();
		// Adds one 80dp square image with a 10px right margin per picture, each loaded from the
		// image-server prefix plus pic_url.
		for (int i = 0; i < goods.goods_pic_ids.size(); i++) {
			ImageView image = new ImageView(context);
			LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(
					DPUtil.Dp2Px(context, 80), DPUtil.Dp2Px(context, 80));
			dotlp.setMargins(0, 0, 10, 0);
			image.setLayoutParams(dotlp);
			imageUtil.displayRadius(image, "http://203.0.113.10/pub/pic_show.jsp?file=" + goods.goods_pic_ids.get(i).pic_url, context);
			layout.addView(image);
		}
		return convertView;
	}
}
