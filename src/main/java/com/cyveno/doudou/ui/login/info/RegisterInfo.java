/*
 * Serializable carrier for registration fields, passed between registration screens as an intent
 * extra and filled in step by step.
 */
package com.cyveno.doudou.ui.login.info;

import com.cyveno.doudou.entity.CommonReceive;

import java.io.Serializable;

public class RegisterInfo extends CommonReceive implements Serializable {
    public String username;
    public String password;
    public String school_id;
    public String sex;
    public String nickname;
    public String access_token;
    public String uid;
    public String authcode;
    public String weixin_id;
}
