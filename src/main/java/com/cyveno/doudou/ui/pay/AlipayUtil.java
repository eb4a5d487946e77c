package com.cyveno.doudou.ui.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.cyveno.doudou.common.Constants;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.utils.UIHelper;

import java.util.Map;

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
        final String orderInfo = "subject=" + subject + "&body=" + body + "&total_amount=" + price
                + "&out_trade_no=" + out_trade_no;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("9000".equals(result.get("resultStatus"))) {
                            payok(activity, onPayOkListener);
                        } else {
                            String memo = result.get("memo");
                            UIHelper.ToastMessage(activity, TextUtils.isEmpty(memo) ? "支付未完成" : memo);
                        }
                    }
                });
            }
        }).start();
    }

    // 支付成功：通知后台（return_url，即 Constants.PAY_OK_CALLBACK），后台收到后再回调；微信支付也走这里
    public static void payok(final Activity activity, final onPayOkListener listener) {
        CommonOkHttpClient.post(CommonRequest.createPostRequest(Constants.PAY_OK_CALLBACK, null), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                listener.onPayOK();
            }

            @Override
            public void onFailure(Object reasonObj) {
                // 后台回复纯文本 success，不是 JSON（包装类报 -3 解析失败）；网络或服务器错误不算支付成功
                OkHttpException e = (OkHttpException) reasonObj;
                if ("-3".equals(e.getEcode())) {
                    listener.onPayOK();
                } else {
                    UIHelper.ToastMessage(activity, e.getEmsg());
                }
            }
        }));
    }
}
