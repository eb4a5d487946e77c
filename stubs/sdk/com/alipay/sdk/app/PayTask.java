// Stand-in for the Alipay SDK PayTask, a billing stand-in: the user never completes a payment, so
// payV2 answers "6001" (cancelled) unless resultStatus was set to "9000" (paid), which only tests do,
// by reflection. Called on a worker thread by its caller.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	/** the resultStatus payV2 answers; nothing in the app sets it */
	static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", resultStatus);
		result.put("result", "");
		result.put("memo", "9000".equals(resultStatus) ? "处理成功" : "用户中途取消");
		return result;
	}
}
