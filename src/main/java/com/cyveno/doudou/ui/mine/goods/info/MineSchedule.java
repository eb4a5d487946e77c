/*
 * Holds a set of counters as public string fields, one per category, with no behaviour of its own.
 */
package com.cyveno.doudou.ui.mine.goods.info;

public class MineSchedule {
	public String n_fans;
	public String n_mybuy;
	public String n_mycoupon;
	public String n_myfriend;
	public String n_mypublish;
	public String n_mysell;
	public String n_to_confirm;
	public String n_to_deliver;
	public String n_to_evaluate;
	public String n_to_pay;
	public String n_to_receiver;
	public String n_to_refund;
	
}
