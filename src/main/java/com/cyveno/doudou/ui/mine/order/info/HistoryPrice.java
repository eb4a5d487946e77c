/*
 * Serializable record pairing a consult-price flag with that price as text.
 */
package com.cyveno.doudou.ui.mine.order.info;

import java.io.Serializable;

public class HistoryPrice implements Serializable {

    /**
     * history_consult_price : string //买家加价金额
     */

    public boolean is_consult_price;
    public String history_consult_price;

}
