/*
 * Holds app-wide constant strings: server and page addresses, chat and payment identifiers, and
 * the local settings file name. It also holds one non-final static, the payment-success callback
 * mark, which other code can overwrite at runtime.
 */
package com.cyveno.doudou.common;

public class Constants {
	
	//图片显示地址
	public   static final String  PICRE_URL="http://203.0.113.10/pub/pic_show.jsp?file=";
	//外链接
	public static final String HTTP_URL = "http://www.campus-app.example";
	//后台服务器
	public static final String SERVICE_URL = "http://203.0.113.10";
	//交易HTTP地址
	public static final String TRADE_URL = "http://203.0.113.10/app/service.shtml";
	//客服IM账号
	public static final String EXTRA_SERVICE_IM_NUMBER = "kf1";
	//聊天密码
	public static final String CHATPASSWORD = "CHAT_PASSWORD_PLACEHOLDER";
	//微信支付APPID
	public static final String APPID = "WECHAT_APP_ID_PLACEHOLDER";
	
	/**基础设置数据文件*/
	public static final String BASICSET_INFO = "basic_set.db";
	
	//支付成功回调标识
	public static String PAY_OK_CALLBACK = "";
}
