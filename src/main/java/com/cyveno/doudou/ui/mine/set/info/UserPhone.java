/*
 * Data holder for one address-book contact; ischeck is local selection state that the list
 * checkbox writes.
 */
package com.cyveno.doudou.ui.mine.set.info;

public class UserPhone {
	public String user_id;
	public String nickname;
	public String mobile_phone;
	public String head_pic_url;
	public String is_my_friend;
	public boolean ischeck;

}
