/*
 * Serializable holder for the full details of one order, with public fields and no behaviour.
 * Price history is a list of HistoryPrice entries, and the two picture sets are lists of
 * ImageInfo.
 */
package com.cyveno.doudou.ui.mine.order.info;

import com.cyveno.doudou.ui.index.Info.ImageInfo;

import java.io.Serializable;
import java.util.List;

public class MineOrderDetail implements Serializable {
    public String goods_id;
    public String goods_title;
    public String goods_desc;
    public String goods_price;
    public String goods_cover_url;
    public String opposite_userid;
    public String opposite_easemob_username;
    public String opposite_headphoto_url;
    public String opposite_nickname;
    public String mobile_phone;
    public String deliver_time;
    public String order_time;
    public String pay_time;
    public String refund_apply_time;
    public String receiver_time;
    public String order_no;
    public String pay_amount;
    /**
     * Unlike the amounts, the time fields server_time, order_end_time and refund_remain_time are
     * longs, so they default to 0.
     */
    public long server_time;
    public long order_end_time;
    public String total_amount;
    public String old_price;
    public long refund_remain_time;
    public String refund_type;
    public String refund_reason;
    public String refund_desc;
    public String consult_price;
    public String deal_price;
    public String refund_price;
    public String consult_reason;
    public String delivery_man;
    public String delivery_addr;
    /**
     * Left null, like every object field here, unless something assigns it, so readers should
     * check it before iterating.
     */
    public List<HistoryPrice> history_consult_price_list;
    public List<ImageInfo> consult_pic_list;
    public List<ImageInfo> refund_pic_list;
    public String coupon_amount;
    public String refund_coupon_price;
    public String coupon_condition_amount;

}
