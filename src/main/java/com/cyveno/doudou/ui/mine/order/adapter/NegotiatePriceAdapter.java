/*
 * Lists negotiated prices, one per row, labelling and colouring each by whether it is the current
 * negotiated price or a past one. Rows get no click handling.
 */
package com.cyveno.doudou.ui.mine.order.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.mine.order.info.HistoryPrice;
import com.cyveno.utils.DecimalUtil;

import java.util.List;

public class NegotiatePriceAdapter extends MyBaseAdapter {

	public NegotiatePriceAdapter(Context context, List<HistoryPrice> datas) {
		super(context);
		setData(datas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_mine_order_negotiateprice_item, null);
		}
		HistoryPrice price = (HistoryPrice) getData().get(position);
		TextView old_price = ViewHolder.get(convertView,
				R.id.old_price);
		TextView textname=ViewHolder.get(convertView, R.id.textname);

		// Both branches set the label and colour, since recycled rows would otherwise keep the
		// previous row's colour.
		if (price.is_consult_price) {
			textname.setText("协商价");
			old_price.setTextColor(context.getResources().getColor(
					R.color.maintab_text_selected_color));
		} else {
			old_price.setTextColor(context.getResources().getColor(
					R.color.black_9));
			textname.setText("历史协商");
		}

		// An empty history_consult_price clears the price text. A non-numeric value
		// makes parseDouble throw NumberFormatException.
		if (!TextUtils.isEmpty(price.history_consult_price)) {
			// Formatted by DecimalUtil.DoublePrice and prefixed with a full-width yen sign.
			old_price.setText("￥"
					+ DecimalUtil.DoublePrice(Double
							.parseDouble(price.history_consult_price)));
		}
		else old_price.setText("");

		return convertView;
	}

}
