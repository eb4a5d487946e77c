/*
 * Plain holder of five public String fields, with no logic.
 */
package com.cyveno.doudou.ui.pay;

public class PayDetail {
    public String trade_no;
    public String pay_title;
    public String pay_time;
    public String pay_amount;
    public String return_url;
}
