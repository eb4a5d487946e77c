/*
 * Binds each refund order to a row showing a refund-kind title, an auto-refund countdown, the
 * goods cover, title and price, and a set of buttons. The buyorsell value fixed at construction
 * picks the layout: value 1 gives one button set, any other value gives the other. Within each,
 * the order's refund_type picks between two titles and button sets. Every button hands the bound
 * order, an operation code and buyorsell to the Onclick host, which performs the action. The host
 * also gets onOrderRefresh when an expired row of the null or "1" kind is bound.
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

public class MineRefundAdapter extends MyBaseAdapter{
	/**
	 * Host for button actions and refresh requests; it is called without a null check.
	 */
	private Onclick onclick;
	private int buyorsell;
	
	public MineRefundAdapter(Context context , List<MineOrder> datas  , int buyorsell , Onclick onclick) {
		super(context);
		setData(datas);
		this.onclick=onclick;
		this.buyorsell=buyorsell;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so each branch below sets the visibility of every button it uses
		// rather than relying on the inflated defaults.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.activity_mine_refund_item,null);
		}
		final MineOrder order=(MineOrder) getData().get(position);
		LinearLayout layout=ViewHolder.get(convertView, R.id.title_layout);
		TextView text_title=ViewHolder.get(convertView, R.id.text_title);
		TextView text_news=ViewHolder.get(convertView, R.id.text_news);
		ImageView goods_image=ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name=ViewHolder.get(convertView, R.id.goods_name);
		TextView goods_price=ViewHolder.get(convertView, R.id.goods_price);
		TextView link_seller=ViewHolder.get(convertView, R.id.link_seller);
		TextView link_center_seller=ViewHolder.get(convertView, R.id.link_center_seller);
		TextView order_pay=ViewHolder.get(convertView, R.id.order_pay);
		TextView apply_refund=ViewHolder.get(convertView, R.id.apply_refund);
		TextView link_center_buyller=ViewHolder.get(convertView, R.id.link_center_buyller);
		
		
	
	if(buyorsell==1){
		link_seller.setText("联系卖家");
		
		// A refund_type other than null or "1" hides the countdown text and shows
		// link_center_buyller; null or "1" keeps the countdown visible and hides that button.
		if(order.refund_type!=null && !order.refund_type.equals("1")){
			text_news.setVisibility(View.GONE);
			text_title.setText("退货退款");
			
			link_center_buyller.setVisibility(View.VISIBLE);
		}
	else{
		text_news.setVisibility(View.VISIBLE);
		text_title.setText("仅退款");
		
		link_center_buyller.setVisibility(View.INVISIBLE);
	}
	
		link_center_seller.setVisibility(View.INVISIBLE);
		order_pay.setVisibility(View.GONE);
		apply_refund.setVisibility(View.INVISIBLE);
		
	}else{
		link_seller.setText("联系买家");
		
		link_center_seller.setVisibility(View.VISIBLE);
		order_pay.setVisibility(View.VISIBLE);
		link_center_buyller.setVisibility(View.GONE);
		
		// Same refund_type split on this side: other types show three buttons, while null or "1"
		// hides apply_refund and puts on link_center_seller the label that apply_refund carries in
		// the other case.
		if(order.refund_type!=null && !order.refund_type.equals("1")){
			text_news.setVisibility(View.GONE);
			
			apply_refund.setVisibility(View.VISIBLE);
			text_title.setText("请您收到退货后再确认退款");
			order_pay.setText("同意退款");
			apply_refund.setText("申请客服介入");
			
			link_center_seller.setText("不同意");
			
			
		}else{
			text_news.setVisibility(View.VISIBLE);
			
			
			text_title.setText("请您确认退款");
			order_pay.setText("确认退款");
			apply_refund.setVisibility(View.INVISIBLE);
			link_center_seller.setText("申请客服介入");
		}
	}
	//文字显示
	long remaintime = order.refund_time_desc - order.server_time;
	// Splits the remaining milliseconds into days, hours, minutes and seconds by subtracting the
	// larger units; for 90,061,000 ms this gives 1, 1, 1 and 1. The text is set even when
	// text_news is hidden.
	long days = remaintime / (60 * 60 * 1000 * 24);
    long hours = (remaintime / (60 * 60 * 1000) - days * 24);
    long min = ((remaintime / (60 * 1000)) - days * 24 * 60 - hours * 60);
    long s = (remaintime / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - min * 60);
    // Days show with hours, hours with minutes, while minutes alone or seconds alone cover the
    // last hour.
    if(remaintime>0){
    	if(days>0){
            text_news.setText(days+"天"+hours+"小时后自动退款");
    	}else if(hours>0){
            text_news.setText(hours+"小时"+min+"分钟后自动退款");
    	}else if(min>0){
            text_news.setText(min+"分钟后自动退款");
    	}else{
    		text_news.setText(s+"秒后自动退款");
    	}
    }else{
    	text_news.setText("卖家未及时确认，已自动退款");
    	// Runs on every bind of an expired row of this kind, so each time the row is redrawn the
    	// host is asked to refresh again.
    	if(order.refund_type==null || order.refund_type.equals("1")){
    		onclick.onOrderRefresh();
    	}
    }
		
		imageUtil.displayRadius(goods_image, "http://203.0.113.1/pub/pic_show.jsp?file="
				+ order.goods_cover_url, context);
		// Title and description go into the HTML unescaped, so any markup in them is interpreted
		// by Html.fromHtml.
		String title = "<b><tt>" + order.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>"
				+ order.goods_desc + "</tt>";
		goods_name.setText(Html.fromHtml(title));
		// An empty deal_price clears the price text. A non-numeric value makes
		// parseDouble throw NumberFormatException.
		if(!TextUtils.isEmpty(order.deal_price)){
			goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
		}
		else goods_price.setText("");
		
		
		// Listeners are replaced on each bind so a recycled row reports the order it now shows.
		// Codes are 1 link_seller, 2 link_center_seller, 3 order_pay, 4 link_center_buyller and 5
		// apply_refund; their meaning is left to the host.
		link_seller.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 1, buyorsell);
			}
		});
		
		link_center_seller.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 2, buyorsell);
			}
		});
		
		order_pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 3, buyorsell);
			}
		});
		
		link_center_buyller.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 4, buyorsell);
			}
		});
		
		apply_refund.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onclick.onOrderOpra(order, 5, buyorsell);
			}
		});
		
		return convertView;
	}
	
	
	
	/**
	 * opra is one of the codes 1 to 5 set in getView, and buyorsell is passed back so one handler
	 * can serve both layouts.
	 */
	public interface Onclick{
         public void onOrderOpra(MineOrder order,int opra,int buyorsell);
         public void onOrderRefresh();
	}

}
