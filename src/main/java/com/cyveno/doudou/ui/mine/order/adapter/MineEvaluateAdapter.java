/*
 * Binds orders waiting for an evaluation into list rows, with a section title on the first row
 * only. The buyorsell flag changes only the label of the contact button. Both buttons report to
 * the Onclick listener with an action code, the order and the flag.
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

/**
 * The base adapter is used without a type argument, so items come back as Object and are cast to
 * MineOrder in getView.
 */
public class MineEvaluateAdapter extends MyBaseAdapter {
	
	 private Onclick onclick;
	 private int buyorsell;

	public MineEvaluateAdapter(Context context, List<MineOrder> lists, int buyorsell, Onclick onclick) {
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
			convertView = inflater.inflate(R.layout.activity_mine_evaluate_item, null);
		}
		
		// The cast requires that every item passed to the constructor is a MineOrder.
		final MineOrder order = (MineOrder) getData().get(position);
		
		LinearLayout title_layout = ViewHolder.get(convertView, R.id.title_layout);
		TextView text_title = ViewHolder.get(convertView, R.id.text_title);
		ImageView goods_image = ViewHolder.get(convertView, R.id.goods_image);
		TextView goods_name = ViewHolder.get(convertView, R.id.goods_name);
		TextView goods_price = ViewHolder.get(convertView, R.id.goods_price);
		TextView link_seller = ViewHolder.get(convertView, R.id.link_seller);
		TextView evaluate = ViewHolder.get(convertView, R.id.evaluate);
		
		// The title is reset on each bind because rows are recycled.
		if (position == 0){
			title_layout.setVisibility(View.VISIBLE);
		}else{
			title_layout.setVisibility(View.GONE);
		}
		
		// Both views use the same title text; only the contact label differs between buyer and
		// seller.
		if (buyorsell == 1){
			text_title.setText("等待您的评价");
			link_seller.setText("联系卖家");
		}else{
			text_title.setText("等待您的评价");
			link_seller.setText("联系买家");
		}
		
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
		
		//评价
		evaluate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Code 1 is contact and code 2 is evaluate; the host tells buyer from seller
				// through the echoed flag.
				onclick.onOrderOpra(order, 2, buyorsell);
			}
		});
		
		return convertView;
	}

}
