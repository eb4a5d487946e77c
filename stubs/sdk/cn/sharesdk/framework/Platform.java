// Stand-in for the ShareSDK platform: share() reports completion; showUser() signs in the WeChat
// account named by the system properties sharesdk.wechat.userId, .token, .name, .gender, and cancels
// when sharesdk.wechat.userId is unset. The listener is called on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class Platform {
	public static final int SHARE_WEBPAGE = 4;

	private final PlatformDb db = new PlatformDb();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlatformActionListener listener;

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return !TextUtils.isEmpty(db.userId);
	}

	public void removeAccount(boolean removeCookie) {
		db.userId = db.token = db.userName = db.userGender = null;
	}

	/**
	 * Ignores the flag, where ShareSDK switches single sign-on through the client app on or off.
	 */
	public void SSOSetting(boolean disable) {
	}

	/**
	 * Always reports success as action 9 without sending anything, where ShareSDK hands the
	 * parameters to the platform and may report an error or a cancel.
	 */
	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (l != null) l.onComplete(Platform.this, 9, new HashMap<String, Object>());
			}
		});
	}

	public void showUser(String account) {
		final PlatformActionListener l = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				String userId = System.getProperty("sharesdk.wechat.userId");
				if (TextUtils.isEmpty(userId)) {
					if (l != null) l.onCancel(Platform.this, 8);
					return;
				}
				db.userId = userId;
				db.token = System.getProperty("sharesdk.wechat.token", "");
				db.userName = System.getProperty("sharesdk.wechat.name", "");
				db.userGender = System.getProperty("sharesdk.wechat.gender", "");
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("openid", db.userId);
				res.put("nickname", db.userName);
				if (l != null) l.onComplete(Platform.this, 8, res);
			}
		});
	}

	public static class ShareParams {
		int shareType;
		String url, text, title, imageUrl;

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
