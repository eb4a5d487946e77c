/*
 * Binds orders that are counting down to an automatic payout to the seller into list rows. Each
 * row shows the time left, the cover image, the title, the prices and a set of buttons. The fixed
 * buyorsell flag picks buyer wording and buttons when it is 1 and seller wording otherwise. Within
 * each view, the order's consult_type picks the negotiation state. Taps are not handled here: each
 * button calls the Onclick listener's onOrderOpra with the order, an action code and the flag, and
 * an expired countdown calls onOrderRefresh.
 */
package com.cyveno.doudou.ui.mine.order.adapter;

import android.content.Context;
import android.graphics.Paint;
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

public class MineComfirmAdapter extends MyBaseAdapter<MineOrder> {
	
	 private Onclick onclick;
	 /**
	  * 1 means the buyer's view and any other value the seller's; it is fixed for the adapter's
	  * lifetime and echoed back in every callback.
	  */
	 private int buyorsell;

	public MineComfirmAdapter(Context context, List<MineOrder> lists, int buyorsell, Onclick onclick) {
		super(context);
		setData(lists);
		this.onclick = onclick;
		this.buyorsell = buyorsell;
	}

	/**
	 * The host implements both methods: onOrderOpra receives action codes 1 to 4 from the row
	 * buttons, and onOrderRefresh is called from inside getView whenever a row's deadline has
	 * passed.
	 */
	public interface Onclick {	
		public void onOrderOpra(MineOrder order, int opratype, int buyorsell);
		public void onOrderRefresh();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row keeps the texts, visibility and paint flags of the order it showed last,
		// which is why the branches below reset them instead of relying on layout defaults.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_mine_comfirm_item, null);
		}
		
		final MineOrder order = getData().get(position);
		
		TextView text_title = ViewHolder.get(convertView, R.id.text_title);
		TextView text_news = ViewHolder.get(convertView, R.id.text_news);
		
		ImageView goods_image = ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name = ViewHolder.get(convertView, R.id.goods_name);
		TextView goods_price = ViewHolder.get(convertView, R.id.goods_price);
		LinearLayout negotiate_layout = ViewHolder.get(convertView, R.id.negotiate_layout);
		TextView negotiate_text = ViewHolder.get(convertView, R.id.negotiate_text);
		TextView negotiate_price = ViewHolder.get(convertView, R.id.negotiate_price);
		
		TextView link_seller = ViewHolder.get(convertView, R.id.link_seller);
		TextView refund = ViewHolder.get(convertView, R.id.refund);
		TextView negotiate = ViewHolder.get(convertView, R.id.negotiate);
		TextView comfirm = ViewHolder.get(convertView, R.id.comfirm);
		
		// pay_desc and server_time are treated as millisecond timestamps and split into day, hour,
		// minute and second parts; for example, 90,061,000 ms gives day 1, hour 25-24=1, min
		// 1501-1440-60=1 and s 90061-86400-3600-60=1.
		long ddTime = order.pay_desc - order.server_time;
		long day = ddTime / (60 * 60 * 1000 * 24);
		long hour = (ddTime / (60 * 60 * 1000) - day * 24);
		long min = ((ddTime / (60 * 1000)) - day * 24 * 60 - hour * 60);
		long s = (ddTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		
		// Only the two largest nonzero units are shown, so the example above reads 1天1小时, while
		// 59,000 ms falls through to the seconds-only message.
		if (ddTime > 0){
			if (day > 0){
				text_news.setText(day + "天" + hour + "小时后将自动打款给卖家");
			}else{
				if (hour > 0){
					text_news.setText(hour + "小时" + min + "分钟后将自动打款给卖家");
				}else{
					if (min > 0){
						text_news.setText((min + "分钟后将自动打款给卖家"));
					}else{
						text_news.setText(s + "秒后将自动打款给卖家");
					}
				}
			}
		}else{
			text_news.setText("未及时确认，已自动打款给卖家");
			// This runs on each bind of an expired row, so the host decides when to reload the
			// list.
			onclick.onOrderRefresh(); //刷新订单列表
		}
		
		// The cover file name is appended to a fixed image endpoint, and the base class's image
		// helper draws it with rounded corners.
		imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url, context);
		// The &nbsp entities keep a four-space gap that Html.fromHtml would otherwise collapse.
		String title = "<b><tt>"+order.goods_title+"</tt></b>"+"&nbsp&nbsp&nbsp&nbsp<tt>"+order.goods_desc+"</tt>";
		goods_name.setText(Html.fromHtml(title));
		
		// The amounts must parse as numbers. An empty value clears the field.
		if (!TextUtils.isEmpty(order.total_amount)){
			goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.total_amount)));
		}
		else goods_price.setText("");
		
		if (!TextUtils.isEmpty(order.consult_price)){
			negotiate_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.consult_price)));
		}
		else negotiate_price.setText("");
		
		goods_price.getPaint().setFlags(goods_price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG); // 复用的行先去掉删除线
		if (buyorsell == 1){
						
			text_news.setVisibility(View.VISIBLE);
			negotiate_text.setVisibility(View.VISIBLE);
			link_seller.setText("联系卖家");
			refund.setText("申请退款");
			refund.setVisibility(View.VISIBLE);
			
			// Buyer view: a null consult_type or "1" means no negotiation; "2" or "3" means
			// waiting for the seller; "4" means the seller accepted; any other value means the
			// seller refused.
			if (order.consult_type != null && !order.consult_type.equals("1")){
				if (order.consult_type.equals("2") || order.consult_type.equals("3")){
					
					text_title.setText("待卖家确认协商");
					comfirm.setText("确认原价交易");
					// INVISIBLE rather than GONE keeps the button's space, so the other buttons
					// stay in place.
					negotiate.setVisibility(View.INVISIBLE);
					negotiate_layout.setVisibility(View.VISIBLE);
					
				}
				else if (order.consult_type.equals("4")){
					
					text_title.setText("卖家已确认协商");
					negotiate.setVisibility(View.INVISIBLE);
					
					negotiate_layout.setVisibility(View.VISIBLE);
					// Once the seller accepts, the hint label is dropped and only the negotiated
					// price remains next to the struck-through original.
					negotiate_text.setVisibility(View.GONE);
					// The original price is struck through once the negotiated price applies.
					// The paint's other flags are kept.
					goods_price.getPaint().setFlags(goods_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //设置删除线
					comfirm.setText("确认交易");
				}
				else{
					
					text_title.setText("卖家已拒绝协商");
					negotiate_layout.setVisibility(View.GONE);
					negotiate.setVisibility(View.VISIBLE);
					negotiate.setText("再次协商");
					comfirm.setText("确认原价交易");
				}
			}else{
				text_title.setText("等待您确认");
				negotiate_layout.setVisibility(View.GONE);
				negotiate.setVisibility(View.VISIBLE);
				negotiate.setText("协商价格");
				comfirm.setText("确认交易");
			}
			
			// A seller refusal of a refund overrides whichever title was chosen above but leaves
			// the buttons as they were.
			if (order.agree_refund != null && order.agree_refund.equals("2")){
				text_title.setText("卖家不同意退款");
			}
			
		}else{
			
			// In the seller view the negotiate button is always hidden, and the layout's buttons
			// act on the buyer's proposal.
			text_news.setVisibility(View.VISIBLE);
			negotiate.setVisibility(View.INVISIBLE);
			negotiate_text.setVisibility(View.VISIBLE);
			link_seller.setText("联系买家");
			
			// Seller view: "2" is a first proposal, "4" accepted, "5" refused, and any other
			// non-"1" value, such as "3", is treated as a repeated proposal.
			if (order.consult_type != null && !order.consult_type.equals("1")){
				
				if (order.consult_type.equals("2")){
					
					text_title.setText("买家发起的协商");					
					negotiate_layout.setVisibility(View.VISIBLE);
					refund.setVisibility(View.VISIBLE);
					comfirm.setVisibility(View.VISIBLE);
					// These buttons are only relabelled: refund still sends code 3 and comfirm
					// sends code 4, so the host must read buyorsell to tell disagree and agree
					// from refund and confirm.
					refund.setText("不同意");
					comfirm.setText("同意");
				}
				else if (order.consult_type.equals("4")){
					
					text_title.setText("您已确认协商");				
					refund.setVisibility(View.INVISIBLE);
					comfirm.setVisibility(View.INVISIBLE);
					negotiate_layout.setVisibility(View.VISIBLE);
					negotiate_text.setVisibility(View.GONE);
					goods_price.getPaint().setFlags(goods_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //设置删除线

				}else if (order.consult_type.equals("5")){
					
					text_title.setText("您已拒绝协商");
					negotiate_layout.setVisibility(View.GONE);
					refund.setVisibility(View.INVISIBLE);
					comfirm.setVisibility(View.INVISIBLE);
				}
				else{
					
					text_title.setText("买家再次发起的协商");				
					negotiate_layout.setVisibility(View.VISIBLE);
					refund.setVisibility(View.VISIBLE);
					comfirm.setVisibility(View.VISIBLE);
					refund.setText("不同意");
					comfirm.setText("同意");
				}
				
			}else{
				text_title.setText("待买家确认交易");
				negotiate_layout.setVisibility(View.GONE);
				refund.setVisibility(View.INVISIBLE);
				comfirm.setVisibility(View.INVISIBLE);
			}
				
		}
		
		//联系卖家或者买家
		link_seller.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Listeners are replaced on every bind, so a recycled row reports the order it now
				// shows, captured through the final local.
				onclick.onOrderOpra(order, 1, buyorsell);	
			}
		});
		
		//协商价格
		negotiate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Code 2 comes from the negotiate button, which the seller view always hides.
				onclick.onOrderOpra(order, 2, buyorsell);	
			}
		});
		
		//申请退款
		refund.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				onclick.onOrderOpra(order, 3, buyorsell);
			}
		});
		
		//确定交易
		comfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onclick.onOrderOpra(order, 4, buyorsell);	
			}
		});
		
		return convertView;
	}

}
