/*
 * Binds orders waiting for the buyer to confirm receipt into list rows, with a section title on
 * the first row only. The fixed buyorsell flag picks buyer buttons (confirm receipt, delete) when
 * it is 1 and a seller button (link_center) otherwise. Every tap goes to the Onclick listener as
 * an action code plus the order and the flag.
 */
package com.cyveno.doudou.ui.mine.order.adapter;

import android.content.Context;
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

public class MineDeliveryAdapter extends MyBaseAdapter<MineOrder> {
	
	 private Onclick onclick;
	 /**
	  * 1 selects the buyer view and any other value the seller view; the value is passed back
	  * unchanged in each callback.
	  */
	 private int buyorsell;
	 
	public MineDeliveryAdapter(Context context, List<MineOrder> lists, int buyorsell, Onclick onclick) {
		super(context);
		setData(lists);
		this.onclick = onclick;
		this.buyorsell = buyorsell;
	}

	public interface Onclick {	
		public void onOrderOpra(MineOrder order, int opratype, int buyorsell);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_mine_delivery_item, null);
		}
		
		final MineOrder order = getData().get(position);
		
		LinearLayout title_layout = ViewHolder.get(convertView, R.id.title_layout);
		TextView text_title = ViewHolder.get(convertView, R.id.text_title);
		
		ImageView goods_image = ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name = ViewHolder.get(convertView, R.id.goods_name);
		TextView goods_price = ViewHolder.get(convertView, R.id.goods_price);
		
		TextView link_seller = ViewHolder.get(convertView, R.id.link_seller);
		TextView order_pay = ViewHolder.get(convertView, R.id.order_pay);
		TextView delete_order = ViewHolder.get(convertView, R.id.delete_order);
		TextView link_center = ViewHolder.get(convertView, R.id.link_center);
		
		// Only the first row shows the shared section title; the else branch is needed because a
		// recycled first row would otherwise keep it visible.
		if (position == 0){
			title_layout.setVisibility(View.VISIBLE);
		}else{
			title_layout.setVisibility(View.GONE);
		}
		
		if (buyorsell == 1){
			
			text_title.setText("确认宝贝描述无误后确认收货");
			link_seller.setText("联系卖家");
			order_pay.setVisibility(View.VISIBLE);
			delete_order.setVisibility(View.VISIBLE);
			link_center.setVisibility(View.GONE);
			
		}else{
			text_title.setText("请买家确认收货");
			link_seller.setText("联系买家");
			order_pay.setVisibility(View.GONE);
			// The delete button is hidden with INVISIBLE, so it keeps its space, while the confirm
			// button is removed with GONE.
			delete_order.setVisibility(View.INVISIBLE);
			link_center.setVisibility(View.VISIBLE);
		}
		
		// The cover file name is appended to a fixed image endpoint and drawn with rounded
		// corners.
		imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url, context);
		String title = "<b><tt>"+order.goods_title+"</tt></b>"+"&nbsp&nbsp&nbsp&nbsp<tt>"+order.goods_desc+"</tt>";
		goods_name.setText(Html.fromHtml(title));
				
		// deal_price must parse as a number. An empty value clears the field.
		if (!TextUtils.isEmpty(order.deal_price)){
			goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
		}
		else goods_price.setText("");
		
		//联系卖家
		link_seller.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				onclick.onOrderOpra(order, 1, buyorsell);
				
			}
		});
		
		//确认收货
		order_pay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The codes do not follow button order: confirm receipt sends 3 and delete sends
				// 2, so the host must match these values.
				onclick.onOrderOpra(order, 3, buyorsell);	
			}
		});
		
		//删除订单
		delete_order.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				onclick.onOrderOpra(order, 2, buyorsell);
			}
		});
		
		//联系完成交易
		link_center.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Code 4 can only come from the seller view, the only view where this button is
				// visible.
				onclick.onOrderOpra(order, 4, buyorsell);	
			}
		});
		
		return convertView;
	}
}
