/*
 * Binds awaiting-shipment orders to rows with a header, goods cover, title, price and action
 * buttons. buyorsell, fixed at construction, picks the labels and buttons: value 1 shows
 * delete_order and hides link_center, other values do the reverse. On the value-1 side the order's
 * ischlik flag also sets order_pay's enabled state and style. Each button reports the bound order,
 * a code and buyorsell to the Onclick host.
 */
package com.cyveno.doudou.ui.mine.order.adapter;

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
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.utils.DecimalUtil;

import java.util.List;

public class MineSendGoodsAdapter extends MyBaseAdapter {
	private Onclick onclick;
	private int buyorsell;

	public MineSendGoodsAdapter(Context context, List<MineOrder> datas,
			int buyorsell, Onclick onclick) {
		super(context);
		setData(datas);
		this.onclick = onclick;
		this.buyorsell = buyorsell;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_mine_sendgoods_item, null);
		}
		final MineOrder order = (MineOrder) getData().get(position);

		LinearLayout title_layout = ViewHolder.get(convertView,
				R.id.title_layout);
		TextView text_title = ViewHolder.get(convertView,
				R.id.text_title);
		ImageView goods_image = ViewHolder.get(convertView,
				R.id.goods_image);
		TextView goods_name = ViewHolder.get(convertView,
				R.id.goods_name);
		TextView goods_price = ViewHolder.get(convertView,
				R.id.goods_price);
		TextView link_seller = ViewHolder.get(convertView,
				R.id.link_seller);
		TextView order_pay = ViewHolder.get(convertView,
				R.id.order_pay);
		TextView delete_order = ViewHolder.get(convertView,
				R.id.delete_order);
		TextView link_center = ViewHolder.get(convertView,
				R.id.link_center);

		// Only the first row shows the header, so it reads as one heading over the list; the else
		// hides it on recycled rows.
		if (position == 0) {
			title_layout.setVisibility(View.VISIBLE);
		} else {
			title_layout.setVisibility(View.GONE);
		}

		if (buyorsell == 1) {
			text_title.setText("待卖家发货");
			link_seller.setText("联系卖家");
			order_pay.setText("提醒TA");
			// When ischlik is set, order_pay is disabled and given the grey background with
			// main_color text; otherwise it is enabled with the yellow-outline style.
			if(order.ischlik){
				order_pay.setEnabled(false);
				order_pay.setBackground(context.getResources().getDrawable(R.drawable.btn_bg_5r_gray));
				order_pay.setTextColor(context.getResources().getColor(
						R.color.main_color));
			}else{
				order_pay.setEnabled(true);
				order_pay.setBackground(context.getResources().getDrawable(R.drawable.btn_bwline_5r_yellow));
				order_pay.setTextColor(context.getResources().getColor(
						R.color.maintab_text_selected_color));
			}
			

			delete_order.setVisibility(View.VISIBLE);
			link_center.setVisibility(View.GONE);
		} else {
			// This branch also sets enabled state and style, so no row keeps a disabled order_pay
			// from an earlier bind.
			order_pay.setEnabled(true);
			order_pay.setBackground(context.getResources().getDrawable(R.drawable.btn_bwline_5r_yellow));
			order_pay.setTextColor(context.getResources().getColor(
					R.color.maintab_text_selected_color));
			text_title.setText("请发货");
			link_seller.setText("联系买家");
			order_pay.setText("确认发货");

			delete_order.setVisibility(View.GONE);
			link_center.setVisibility(View.VISIBLE);
		}

		imageUtil.displayRadius(goods_image, "http://203.0.113.1/pub/pic_show.jsp?file="
				+ order.goods_cover_url, context);
		// Title and description are placed into the HTML unescaped.
		String title = "<b><tt>" + order.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>"
				+ order.goods_desc + "</tt>";
		goods_name.setText(Html.fromHtml(title));
		// An empty deal_price clears the text. A non-numeric value makes parseDouble throw
		// NumberFormatException.
		if(!TextUtils.isEmpty(order.deal_price)){
			goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
		}
		else goods_price.setText("");
		

		// Codes are 1 link_seller, 4 link_center, 3 order_pay and 2 delete_order. Code 2 names a
		// different button than in MineRefundAdapter, so a host serving both must tell the
		// adapters apart.
		link_seller.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 1, buyorsell);
			}
		});

		link_center.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 4, buyorsell);
			}
		});

		order_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 3, buyorsell);
			}
		});
		
		delete_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 2, buyorsell);
			}
		});
		
		
		return convertView;
	}

	/**
	 * Only onOrderOpra; unlike the refund adapter there is no refresh callback.
	 */
	public interface Onclick {
		public void onOrderOpra(MineOrder order, int opra, int buyorsell);
	}

}
