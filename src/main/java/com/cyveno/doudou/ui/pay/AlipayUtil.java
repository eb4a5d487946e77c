/*
 * Starts an Alipay payment and, on success, confirms it with the backend before telling the
 * caller. payV2 runs the SDK PayTask on a new thread, then returns to the UI thread to read the
 * result map. Only a success status goes on to the static payok, which WeChat Pay also uses. payok
 * posts to the callback URL on another thread and calls the listener only when the reply body is
 * success. The listener is read when the payment completes, so it must be set before then.
 */
package com.cyveno.doudou.ui.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.cyveno.doudou.common.Constants;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.utils.UIHelper;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 支付宝支付
 */
public class AlipayUtil {

    private Activity activity;
    private onPayOkListener onPayOkListener;

    public AlipayUtil(Activity activity) {
        this.activity = activity;
    }

    public void setOnPayOKListener(onPayOkListener onPayOkListener) {
        this.onPayOkListener = onPayOkListener;
    }

    public interface onPayOkListener {
        void onPayOK();
    }

    /**
     * 调起支付：subject 标题，body 描述，price 金额（元），out_trade_no 交易号
     */
    public void payV2(String subject, String body, String price, final String out_trade_no) {
        // Fields are joined as given. For example, subject A, body B, price 0.01 and trade number
        // N1 give subject=A&body=B&total_amount=0.01&out_trade_no=N1.
        final String orderInfo = "subject=" + subject + "&body=" + body + "&total_amount=" + price
                + "&out_trade_no=" + out_trade_no;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                // Toasts and the listener touch views, so the result is handled back on the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the status string "9000" counts as paid. Any other status,
                        // including a missing one, goes to the toast branch.
                        if ("9000".equals(result.get("resultStatus"))) {
                            payok(activity, onPayOkListener);
                        } else {
                            String memo = result.get("memo");
                            // Shows the SDK's memo, or a generic "payment not completed" text when
                            // the memo is empty.
                            UIHelper.ToastMessage(activity, TextUtils.isEmpty(memo) ? "支付未完成" : memo);
                        }
                    }
                });
            }
        }).start();
    }

    // 支付成功：通知后台（return_url，即 Constants.PAY_OK_CALLBACK），后台答纯文本 success 才算付款完成；微信支付也走这里
    public static void payok(final Activity activity, final onPayOkListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer;
                try (Response response = new OkHttpClient().newCall(
                        CommonRequest.createPostRequest(Constants.PAY_OK_CALLBACK, null)).execute()) {
                    // A non-2xx reply becomes an empty answer, which later shows the server-busy
                    // toast. The body is trimmed, so success followed by a newline still matches.
                    answer = response.isSuccessful() ? response.body().string().trim() : "";
                } catch (IOException e) {
                    // null marks a network failure, kept apart from the empty string so the two
                    // toasts can be told apart.
                    answer = null;
                }
                // Copied into a final local so the UI-thread Runnable can capture it.
                final String result = answer;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The match is exact and case-sensitive. The listener is called only here
                        // and must not be null.
                        if ("success".equals(result)) {
                            listener.onPayOK();
                        } else {
                            UIHelper.ToastMessage(activity, result == null ? "网络连接失败，请检查网络" : "服务器繁忙，请稍后再试");
                        }
                    }
                });
            }
        }).start();
    }
}
