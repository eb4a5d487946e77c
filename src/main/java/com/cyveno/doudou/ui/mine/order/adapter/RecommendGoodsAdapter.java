/*
 * Binds recommended goods to rows that show the poster's head picture and nickname, the goods
 * title and description, the price and a square cover image sized from the screen width. Images
 * load through the base adapter's imageUtil, and the rows get no click listeners.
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
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.utils.DPUtil;
import com.cyveno.utils.DecimalUtil;

import java.util.List;

public class RecommendGoodsAdapter extends MyBaseAdapter {

	public RecommendGoodsAdapter(Context context, List<IndexGoods> datas) {
		super(context);
		setData(datas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_mine_comfirmfinish_goods_item, null);
		}
		IndexGoods goods = (IndexGoods) getData().get(position);



		ImageView goods_images = ViewHolder.get(convertView,
				R.id.goods_image);
		TextView content = ViewHolder.get(convertView,
				R.id.content);
		ImageView user_head=ViewHolder.get(convertView, R.id.user_head);
		TextView user_name=ViewHolder.get(convertView, R.id.user_name);
		TextView price=ViewHolder.get(convertView, R.id.price);

		
		// The head picture uses displayHead while the cover below uses displayRadius; the path is
		// appended unencoded as the file parameter.
		imageUtil.displayHead(user_head, "http://203.0.113.1/pub/pic_show.jsp?file="+goods.head_pic_url);
		user_name.setText(goods.nickname);

		// Three non-breaking spaces here, one fewer than the order adapters; the text goes into
		// the HTML unescaped.
		String title = "<b><tt>" + goods.goods_title + "</tt></b>&nbsp&nbsp&nbsp<tt>"
				+ goods.goods_desc + "</tt>";
		content.setText(Html.fromHtml(title));
		
		// An empty price clears the text. A non-numeric value makes parseDouble throw
		// NumberFormatException.
		if(!TextUtils.isEmpty(goods.price)){
			price.setText(DecimalUtil.DoublePrice(Double.parseDouble(goods.price)));
		}
		else price.setText("");
		
		// Side of the square is half the screen width less 34 dp in pixels: with width 1080 px and
		// 34 dp = 102 px at density 3, each side is (1080 - 102) / 2 = 489 px.
		LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(
				(BaseApplication.getInstance().width - DPUtil.Dp2Px(context,34 ) )/2,
				(int) (BaseApplication.getInstance().width - DPUtil.Dp2Px(context,34 ))/2);
		// One-pixel top margin; the new params replace whatever the layout file gave the image.
		dotlp.setMargins(0, 1, 0, 0);
		goods_images.setLayoutParams(dotlp);
		imageUtil.displayRadius(goods_images, "http://203.0.113.1/pub/pic_show.jsp?file=" +goods.goods_cover_url , context);

		return convertView;
	}

}
