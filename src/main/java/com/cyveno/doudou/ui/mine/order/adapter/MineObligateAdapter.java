/*
 * Binds unpaid orders into list rows, with a countdown to the payment deadline. The buyer view
 * (buyorsell 1) shows the countdown and the pay and delete buttons. Any other value shows the
 * seller view, which hides those buttons and shows a contact-buyer button. The pay button is
 * enabled only while time remains; once the deadline passes it is greyed and disabled, and
 * onOrderRefresh asks the host to reload. Taps on the buttons and on the row body go to
 * onOrderOpra with codes 1 to 4.
 */
package com.cyveno.doudou.ui.mine.order.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.utils.DecimalUtil;

import java.util.List;

public class MineObligateAdapter extends MyBaseAdapter {

	private Onclick onclick;
	private int buyorsell;

	/**
	 * The list is handed to the untyped base adapter, so getView casts each item back to
	 * MineOrder.
	 */
	public MineObligateAdapter(Context context, List<MineOrder> lists, int buyorsell, Onclick onclick) {
		super(context);
		setData(lists);
		this.onclick = onclick;
		this.buyorsell = buyorsell;
	}

	public interface Onclick {
		public void onOrderOpra(MineOrder order, int opratype, int buyorsell);

		public void onOrderRefresh();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_mine_obligete_item, null);
		}

		final MineOrder order = (MineOrder) getData().get(position);

		LinearLayout layout = ViewHolder.get(convertView, R.id.title_layout);
		TextView text_title = ViewHolder.get(convertView, R.id.text_title);
		TextView text_news = ViewHolder.get(convertView, R.id.text_news);

		ImageView goods_image = ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name = ViewHolder.get(convertView, R.id.goods_name);
		TextView goods_price = ViewHolder.get(convertView, R.id.goods_price);

		TextView link_buyller = ViewHolder.get(convertView, R.id.link_buyller);

		TextView link_seller = ViewHolder.get(convertView, R.id.link_seller);
		TextView order_pay = ViewHolder.get(convertView, R.id.order_pay);
		TextView delete_order = ViewHolder.get(convertView, R.id.delete_order);

		LinearLayout buyller_layout = ViewHolder.get(convertView, R.id.buyller_layout);
		LinearLayout item_layout = ViewHolder.get(convertView, R.id.item_layout);

		imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url, context);
		
		// The countdown text is filled below in both views, but it is only visible in the buyer
		// view.
		if (buyorsell == 1) {

			text_news.setVisibility(View.VISIBLE);
			text_title.setText("请您付款");
			buyller_layout.setVisibility(View.VISIBLE);
			link_buyller.setVisibility(View.GONE);

		} else {

			text_title.setText("待买家支付");			
			text_news.setVisibility(View.GONE);
			buyller_layout.setVisibility(View.GONE);
			link_buyller.setVisibility(View.VISIBLE);

		}

		// Hours are not reduced to days here; for example, 3,725,000 ms gives hour 1, min 62-60=2
		// and s 3725-3600-120=5.
		long ddTime = order.order_end_time - order.server_time;
		long hour = (ddTime / (60 * 60 * 1000));
		long min = ((ddTime / (60 * 1000)) - hour * 60);
		long s = (ddTime / 1000 - hour * 60 * 60 - min * 60);
		if (ddTime > 0) {

			// The enabled style is restored explicitly because a recycled row may still carry the
			// disabled grey style from an expired order.
			order_pay.setBackgroundResource(R.drawable.btn_bwline_5r_yellow);
			order_pay.setEnabled(true);
			order_pay.setTextColor(ContextCompat.getColor(context, R.color.maintab_text_selected_color));

			StringBuffer remain = new StringBuffer();
			remain.append("支付剩余时间：");
			
			// Zero units are skipped, but seconds are always appended: the example gives
			// 支付剩余时间：1小时2分5秒, and 3,605,000 ms gives 1小时5秒.
			if (hour != 0) {
				remain.append(hour + "小时");
			}
			
			if (min != 0){
				remain.append(min + "分");
			}
		
			remain.append(s + "秒");
			
			text_news.setText(remain.toString());
					
		} else {
			text_news.setText("未及时支付,订单已关闭！");
			order_pay.setBackgroundResource(R.drawable.btn_bg_5r_gray);
			order_pay.setEnabled(false);
			order_pay.setTextColor(ContextCompat.getColor(context, R.color.main_color));
			// This is called on every bind of an expired row, so the host owns the reload.
			onclick.onOrderRefresh();
		}

		// The &nbsp entities keep a four-space gap that Html.fromHtml would otherwise collapse.
		String title = "<b><tt>" + order.goods_title + "</tt></b>" + "&nbsp&nbsp&nbsp&nbsp<tt>" + order.goods_desc + "</tt>";
		goods_name.setText(Html.fromHtml(title));

		// deal_price must parse as a number. An empty value clears the field.
		if (!TextUtils.isEmpty(order.deal_price)) {
			goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
		}
		else goods_price.setText("");

		// 联系买家
		link_buyller.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both contact buttons send code 1; only one of them is visible for a given
				// buyorsell value.
				onclick.onOrderOpra(order, 1, buyorsell);
			}
		});

		// 联系卖家
		link_seller.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				onclick.onOrderOpra(order, 1, buyorsell);
			}
		});

		// 立即付款
		order_pay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Code 2 (pay) can only arrive while the button is enabled, that is, before the
				// deadline.
				onclick.onOrderOpra(order, 2, buyorsell);
			}
		});

		// 删除订单
		delete_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				onclick.onOrderOpra(order, 3, buyorsell);
			}
		});

		// 查看详情
		item_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the row body sends code 4 for either view.
				onclick.onOrderOpra(order, 4, buyorsell);
			}
		});

		return convertView;
	}

}
