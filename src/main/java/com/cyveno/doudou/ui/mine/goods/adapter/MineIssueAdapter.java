/*
 * Binds each listed IndexGoods to a row with a cover, title, price, view, favourite and message
 * counts, and a badge and button layout chosen by goods_status. When end_time is set, the row
 * shows the time left, measured against the systime string fixed at construction. Because that
 * reference never changes, the countdown stays the same until a new adapter is built. The edit and
 * take-down buttons report through Onclick, and the take-down status value depends on whether the
 * goods are already shelved.
 */
package com.cyveno.doudou.ui.mine.goods.adapter;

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
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.date.DateUtil;

import java.util.List;

public class MineIssueAdapter extends MyBaseAdapter<IndexGoods> {
	private Onclick onclick;
	private String systime;

	public interface Onclick {
		void onSoldOut(String goods_id, String status);

		void onEdit(IndexGoods goodsInfo);
	}

	public MineIssueAdapter(Context context, List<IndexGoods> list,
			Onclick onclick, String systime) {
		super(context);
		setData(list);
		this.onclick = onclick;
		this.systime = systime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(
					R.layout.activity_mine_goodsissue_item, null);
		final IndexGoods goods = getData().get(position);
		ImageView goods_image = ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name = ViewHolder.get(convertView, R.id.goods_name);
		final TextView browse = ViewHolder.get(convertView, R.id.browse);
		final TextView collect = ViewHolder.get(convertView, R.id.collect);
		TextView leave = ViewHolder.get(convertView, R.id.leave);
		final TextView goods_price = ViewHolder
				.get(convertView, R.id.goods_price);
		final TextView edit = ViewHolder.get(convertView, R.id.edit);
		final TextView sold_out = ViewHolder.get(convertView, R.id.sold_out);
		TextView time = ViewHolder.get(convertView, R.id.time);
		LinearLayout shangjia_layout = ViewHolder.get(convertView,
				R.id.shangjia_layout);
		LinearLayout bottom_layout = ViewHolder.get(convertView,
				R.id.bottom_layout);
		ImageView xiajia_image = ViewHolder.get(convertView,
				R.id.xiajia_image);

		// Status "3" shows the shelved badge and relabels the button as permanent delete. Status
		// "4" hides both layouts, so the row offers no action. Any other status shows the listing
		// layouts. Each branch sets the visibility of all three views, so a recycled row keeps
		// none of them.
		if (goods.goods_status.equals("3")) {//下架
			xiajia_image.setVisibility(View.VISIBLE);
			xiajia_image.setImageResource(R.drawable.release_icon_shelves);
			shangjia_layout.setVisibility(View.GONE);
			bottom_layout.setVisibility(View.VISIBLE);
			sold_out.setText("彻底删除");
		} else if (goods.goods_status.equals("4")) {//交易中（售出）
			xiajia_image.setVisibility(View.VISIBLE);
			xiajia_image.setImageResource(R.drawable.icon_transaction);
			shangjia_layout.setVisibility(View.GONE);
			bottom_layout.setVisibility(View.GONE);
		} else {
			xiajia_image.setVisibility(View.GONE);
			shangjia_layout.setVisibility(View.VISIBLE);
			bottom_layout.setVisibility(View.VISIBLE);
			sold_out.setText("下架");
		}
		String t = "<b><tt>" + goods.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>"+goods.goods_desc+"</tt>";
		goods_name.setText(Html.fromHtml(t));
		goods_price.setText("");// 复用的行：不留上一条的价格
		if (!TextUtils.isEmpty(goods.price)) {	
		goods_price.setText("￥"+DecimalUtil.DoublePrice(Double.parseDouble(goods.price)));	
		}	
		imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + goods.goods_cover_url, context);
		browse.setText(goods.view_count + "个浏览");
		collect.setText(goods.collect_count + "个收藏");
		leave.setText(goods.message_count + "个留言");
		time.setText("");// 复用的行：不留上一条的剩余时间
		if(goods.end_time != null && !goods.end_time.equals("")){
			// The two times use different patterns: end_time has dashes, while systime must be
			// "yyyyMMdd HH:mm:ss".
			long rt = DateUtil.StringToDate(goods.end_time, "yyyy-MM-dd HH:mm:ss").getTime();// 结束时间
			long nt = DateUtil.StringToDate(systime, "yyyyMMdd HH:mm:ss").getTime();// 系统时间
			// Integer division truncates toward zero. For example, rt - nt of 108,000,000 ms gives
			// day 1 and hour (108,000,000 - 86,400,000) / 3,600,000 = 6, shown as "1天6小时". A time
			// 3 hours in the past gives day 0 and "-3小时".
			int day = (int) ((rt - nt) / (24 * 60 * 60 * 1000));
			// Writing 1000L makes the whole product long, so large day counts cannot overflow int
			// arithmetic here.
			int hour = (int) ((rt - nt - day * 1000L * 60 * 60 * 24) / (60 * 60 * 1000));
			if (day > 0) {
				time.setText(day + "天" + hour + "小时");
			} else {
				time.setText(hour + "小时");
			}
		}
		
		sold_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goods_status is read when the button is tapped. Shelved goods ("3") send status
				// "2", and all others send "1".
				if(goods.goods_status.equals("3")){
					onclick.onSoldOut(goods.goods_id, "2");
				}else{
					onclick.onSoldOut(goods.goods_id, "1");
				}
			}
		});
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onclick.onEdit(goods);
			}
		});
		return convertView;
	}

}
