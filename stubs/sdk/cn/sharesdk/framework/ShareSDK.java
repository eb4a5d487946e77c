// Stand-in for the ShareSDK entry point: a new platform object for the two WeChat platforms.
package cn.sharesdk.framework;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	public static Platform getPlatform(String name) {
		if (Wechat.NAME.equals(name)) return new Wechat();
		if (WechatMoments.NAME.equals(name)) return new WechatMoments();
		return null;
	}
}
