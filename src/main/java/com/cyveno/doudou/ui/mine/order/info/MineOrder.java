/*
 * Serializable holder for one order as listed, with public fields and no behaviour; being
 * Serializable, an instance can be put into a Bundle or Intent extra.
 */
package com.cyveno.doudou.ui.mine.order.info;

import java.io.Serializable;

public class MineOrder implements Serializable {
    public String order_id;
    public String goods_id;
    public String goods_title;
    public String goods_desc;
    public String goods_cover_url;
    public String pay_status;
    /**
     * Amounts are kept as Strings, so any arithmetic on them needs parsing first.
     */
    public String deal_price;
    public String consult_price;
    public String order_status;
    public String order_no;
    public String total_amount;
    public String consult_type;
    public String pay_amount;
    public String buyer_id;
    public String seller_id;
    public String opposite_headphoto_url;
    public String opposite_nickname;
    public String opposite_easemob_username;
    public String agree_refund;
    public String refund_type;
    public String feed_status;
    public long pay_desc;
    public long refund_time_desc;
    public long server_time;
    public long order_end_time;
    public boolean ischlik;
}
