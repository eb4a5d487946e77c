package com.cyveno.doudou.entity;

import java.io.Serializable;

/**
 * Login reply. Every field starts as an empty string rather than null, so a field the reply leaves
 * out reads as "" and can be compared without a null check.
 */
public class LoginReceive extends CommonReceive implements Serializable {

	/**Session ID
	 */
	public String sessionid="";
	
	/**用户ID
	 */
	public String user_id="";
	
	/**性别
	 */
	public String sex="";
	
	/**用户名称
	 */
	public String user_name="";
	
	/**生日
	 */
	public String birthdate="";
	
	/**用户简介
	 */
	public String introduce="";
	
	/**是否开通芝麻信用
	 */
	public String is_open_sesame_credit="";
	
	/**学校ID
	 */
	public String school_id="";
	
	/**学校信息
	 */
	public String school_name="";
	
	/**用户头像
	 */
	public String mypic_url="";
	
	/**用户别名
	 */
	public String nickname="";
	
	/**地址经度
	 */
	public String longitude="";
	
	/**地址纬度
	 */
	public String latitude="";

	/**用户编号
	 */
	public String domain_no="";
	
	/**微信编号
	 */
	public String wx_id="";
	
	/**账户类型
	 */
	public String account_type="";
	
	/**绑定微信账号
	 */
	public String wx_bind_account="";
	
	/**绑定微信账号名称
	 */
	public String wx_bind_realname="";
	
	/**绑定支付宝账号
	 */
	public String zfb_bind_account="";
	
	/**绑定支付宝账号名称
	 */
	public String zfb_bind_realname="";
	
	/**环信用户名
	 */
	public String easemob_username="";
	
	
	/**是否验证
	 */
	public String is_valid="";
	
	
	/**微信绑定标识
	 */
	public String is_wx_id_binding="";
	
}
