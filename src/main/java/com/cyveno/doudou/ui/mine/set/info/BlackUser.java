/*
 * Data holder for one blocked user; ischeck is local selection state that the list checkbox
 * writes.
 */
package com.cyveno.doudou.ui.mine.set.info;

public class BlackUser {
	public String user_id;
	public String nickname;
	public String headpic_url;
	public String easemob_username;
	public String oper_time;
	public boolean ischeck;
}
