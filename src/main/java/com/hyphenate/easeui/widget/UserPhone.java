/*
 * Plain fields for one contact, plus a boolean ischeck flag.
 */
package com.hyphenate.easeui.widget;

public class UserPhone {

    public String easemob_username;
    public String head_pic_url;
    public String user_id;
    public String nickname;
    public String mobile_phone;
    public boolean ischeck;
}
