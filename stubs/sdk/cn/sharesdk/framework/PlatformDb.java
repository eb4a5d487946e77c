// Stand-in for the ShareSDK account record of a platform, filled by a sign-in (Platform.showUser).
package cn.sharesdk.framework;

public class PlatformDb {
	String userId, token, userName, userGender;

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getUserName() {
		return userName;
	}

	/** "m" or "f" */
	public String getUserGender() {
		return userGender;
	}
}
