/*
 * Response holder that adds a page of orders, a row count and server time to CommonReceive.
 */
package com.cyveno.doudou.ui.mine.order.info;

import com.cyveno.doudou.entity.CommonReceive;

import java.util.List;

public class MineOrderUtil extends CommonReceive {
    public List<MineOrder> order_list;
    public int row_count;
    public long server_time;
}
