/*
 * Binds each MineOrder in the list to a reused row view. The row's status text and the delete
 * button's visibility come from order_status and pay_status, and the row also shows the cover
 * image, the title with its description, and the deal price. The type given at construction picks
 * the contact label and is passed back through Onclick when the contact link is tapped. The delete
 * button instead reports the fixed type "13", so one callback can tell the two actions apart.
 * Every value is set on each bind, so a recycled row never shows the previous order's data.
 */
package com.cyveno.doudou.ui.mine.goods.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.utils.DecimalUtil;

import java.util.List;

public class MineGoodsAdapter extends MyBaseAdapter<MineOrder> {
    private Onclick onclick;
    private String type;

    public interface Onclick {
        void onOrderOpra(MineOrder order, String type);// 订单操作
    }

    public MineGoodsAdapter(Context context, List<MineOrder> list, String type,
                            Onclick onclick) {
        super(context);
        this.onclick = onclick;
        setData(list);
        this.type = type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.activity_mine_goods_item,
                    null);
        final MineOrder goods = getData().get(position);

        final TextView status = ViewHolder.get(convertView, R.id.status);
        final ImageView goods_image = ViewHolder.get(convertView,
                R.id.goods_image);
        final TextView goods_name = ViewHolder.get(convertView, R.id.goods_name);
        final TextView goods_price = ViewHolder.get(convertView,R.id.goods_price);
        final TextView link = ViewHolder.get(convertView, R.id.link);
        final ImageView delete = ViewHolder.get(convertView, R.id.delete);
        // Only type "12" gets the contact-buyer label, and every other value gets contact-seller.
        // Because equals is called on type, it must not be null.
        if (type.equals("12")) {
            link.setText("联系买家");
        } else {
            link.setText("联系卖家");
        }
        // order_status is checked first. pay_status decides the text only inside status "5", or
        // when order_status is none of "5", "9" or "10". For example, order_status "3" with
        // pay_status "6" shows refunding and hides delete. Both fields must be non-null.
        if (goods.order_status.equals("5")) {// 交易成功
            if (goods.pay_status.equals("4")) {
                status.setText("交易成功（到账情况：打款中）");
                delete.setVisibility(View.GONE);
            } else if (goods.pay_status.equals("5")) {
                status.setText("交易成功（到账情况：打款成功）");
                delete.setVisibility(View.VISIBLE);
            } else {
                status.setText("交易成功");
                delete.setVisibility(View.VISIBLE);
            }
        } else if (goods.order_status.equals("9")) {// 交易关闭（已取消）
            status.setText("交易关闭（已取消）");
            delete.setVisibility(View.VISIBLE);
        } else if (goods.order_status.equals("10")) {// 交易关闭（已删除）
            status.setText("交易关闭（已删除）");
            delete.setVisibility(View.GONE);
        } else if(goods.pay_status.equals("6")) {
            status.setText("交易关闭（退款情况：退款中）");
            delete.setVisibility(View.GONE);
        }else if(goods.pay_status.equals("7")){
            status.setText("交易关闭（退款情况：退款成功）");
            delete.setVisibility(View.VISIBLE);
        }else{
            status.setText("交易关闭");
            delete.setVisibility(View.GONE);
        }

        imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file="+goods.goods_cover_url,context);
        // The title is wrapped in bold monospace tags, followed by four non-breaking spaces and
        // then the description. The fields go into the markup as they are, so Html.fromHtml
        // renders any tags they contain.
        String t = "<b><tt>" + goods.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>"+goods.goods_desc+"</tt>";
        goods_name.setText(Html.fromHtml(t));
        // An empty price shows no price. Otherwise the string must parse as a double,
        // e.g. "12.5", or Double.parseDouble throws NumberFormatException.
        goods_price.setText("");// 复用的行：不留上一单的价格
        if (!TextUtils.isEmpty(goods.deal_price)) {
            goods_price.setText("￥"+DecimalUtil.DoublePrice(Double.parseDouble(goods.deal_price)));
        }
        // The listeners are replaced on every bind, and each one captures this position's final
        // order. A tap on a recycled row therefore reports the order currently shown, not the one
        // bound earlier.
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick.onOrderOpra(goods, type);// 联系卖家、买家
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick.onOrderOpra(goods, "13");// 删除订单
            }
        });
        return convertView;
    }
}
