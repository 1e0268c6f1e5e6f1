// Stand-in for the Tencent open API (QQ sign-in). No sign-in service is here, so every call fails.
package com.tencent.tauth;

import com.tencent.tauth.http.Callback;

public class TencentOpenAPI {
	private static final int NO_SERVICE = -1;
	private static final String NO_SERVICE_MSG = "no sign-in service here";

	public static void openid(String accessToken, Callback callback) {
		callback.onFail(NO_SERVICE, NO_SERVICE_MSG);
	}

	public static void userInfo(String accessToken, String appId, String openId, Callback callback) {
		callback.onFail(NO_SERVICE, NO_SERVICE_MSG);
	}
}
