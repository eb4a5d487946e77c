/*
 * Shows a checkout screen for the price, goods_id and business_type passed in the Intent, and lets
 * the user choose Alipay (pay_type "2", the default) or WeChat ("1") in the radio group. Tapping
 * pay_layout posts a PUB_PAY request, and the response is handed to the chosen payment SDK. A
 * server success disables the button and sets ischecked, which changes what back does. The caller
 * gets RESULT_OK either from AlipayUtil's pay-OK listener or from onResume finding the static
 * Wxpai_srtarus flag true; cancelling through the dialog returns 100.
 */
package com.cyveno.doudou.ui.index;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.common.Constants;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.pay.AlipayUtil;
import com.cyveno.doudou.ui.pay.PayDetail;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class PayDepositActivity extends BaseActivity {
    @ViewInject(R.id.back)
    private ImageView back;
    @ViewInject(R.id.pay_layout)
    private LinearLayout pay_layout;
    @ViewInject(R.id.pay_price)
    private TextView pay_price;
    @ViewInject(R.id.price)
    private TextView price;
    @ViewInject(R.id.rg)
    private RadioGroup rg;
    /**
     * Must match the initial radio selection, since it only changes when the checked radio
     * changes.
     */
    private String pay_type = "2";
    private String business_type="";
//    微信
    public static  boolean Wxpai_srtarus=false;
    /**
     * Static, so it is replaced by each new onCreate and visible to other classes after it.
     */
    public static IWXAPI iwxapi;   //微信api
    private String pay_pri;
    private String goods_id;
    public AlipayUtil alipayUtil;
    private String befrom;
    /**
     * Becomes true once the server has accepted the pay request; from then on, back goes to
     * MainActivity instead of asking or simply closing.
     */
    private boolean ischecked=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_paydeposit);
        ViewUtils.inject(this);
        // Cleared on each creation so a true value left by an earlier payment cannot make onResume
        // close this screen at once.
        PayDepositActivity.Wxpai_srtarus=false;
        alipayUtil= new AlipayUtil(this);
        iwxapi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", true); // 初始化微信api
        iwxapi.registerApp("YOUR_WX_APP_ID"); // 将该app注册到微信
        initview();
        initevent();
    }

    private void initevent() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases, checked in order: payment already started goes to MainActivity with
                // "0"; opened with a "befrom" extra asks for confirmation first; otherwise it just
                // closes.
                if (ischecked){
                    MainActivity.actionStart(mContext,"0");
                    finish();
                }else if(getIntent().getStringExtra("befrom")!=null){
                    showdialog();
                }else {
                    finish();
                }

            }
        });
        // The Alipay success path reports RESULT_OK straight back to the caller.
        alipayUtil.setOnPayOKListener(new AlipayUtil.onPayOkListener() {
            @Override
            public void onPayOK() {
                setResult(RESULT_OK);
                finish();
            }
        });
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than zfb and weixin leave pay_type unchanged.
                switch (checkedId) {
                    case R.id.zfb:
                        pay_type = "2";
                        break;
                    case R.id.weixin:
                        pay_type = "1";
                        break;
                }
            }
        });
        pay_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built fresh on each tap, so it picks up the current pay_type.
                RequestParams params = new RequestParams();
                params.put("service_name", "PUB_PAY");
                params.put("business_type",business_type);
                params.put("business_no",goods_id);
                params.put("payment",pay_type);
                if (!TextUtils.isEmpty(pay_pri)){
                    // Sends the amount as an integer in hundredths; rounding avoids truncation
                    // error, e.g. "0.29" gives 28.999999999999996, which rounds to 29. With no
                    // price the pay_amount key is simply not sent.
                    params.put("pay_amount",(int)Math.round(Double.parseDouble(pay_pri)*100)+"");
                }
                RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
                if (params != null) {
                    CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            // Disabled only after the server answers, so a failed request leaves
                            // the button usable for another try.
                            pay_layout.setEnabled(false);
                            ischecked=true;
                            pay_layout.setBackgroundResource(R.color.btn_gray);
                            // Only "2" takes the Alipay path; any other pay_type is treated as
                            // WeChat.
                            if (pay_type.equals("2")){
                            PayDetail type = new PayDetail();
                                try {
                                    JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
                                    type.trade_no= JsonUtils.getJsonValueToKey(jsonObject,"trade_no");
                                    type.pay_amount= JsonUtils.getJsonValueToKey(jsonObject,"pay_amount");
                                    type.pay_title= JsonUtils.getJsonValueToKey(jsonObject,"pay_title");
                                    type.pay_time= JsonUtils.getJsonValueToKey(jsonObject,"pay_time");
                                    // Built from the fixed host plus the response's return_url,
                                    // and stored before the SDK is started.
                                    Constants.PAY_OK_CALLBACK = "http://203.0.113.10" + JsonUtils.getJsonValueToKey(jsonObject,"return_url");
                                    // The title goes in as both subject and body, and the amount
                                    // is the Intent's pay_pri, not the server's pay_amount.
                                    alipayUtil.payV2(type.pay_title, type.pay_title, pay_pri, type.trade_no);
                                } catch (OkHttpException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                PayReq req = new PayReq();
                                try {
                                    JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
                                    req.appId= JsonUtils.getJsonValueToKey(jsonObject,"appid");
                                    req.partnerId= JsonUtils.getJsonValueToKey(jsonObject,"mch_id");
                                    req.prepayId= JsonUtils.getJsonValueToKey(jsonObject,"prepay_id");
                                    req.nonceStr= JsonUtils.getJsonValueToKey(jsonObject,"nonce_str");
                                    req.timeStamp= JsonUtils.getJsonValueToKey(jsonObject,"timestamp");
                                    req.packageValue= JsonUtils.getJsonValueToKey(jsonObject,"package");
                                    // The PayReq sign field is filled from the server's "new_sign"
                                    // key.
                                    req.sign= JsonUtils.getJsonValueToKey(jsonObject,"new_sign");//签名
                                    Constants.PAY_OK_CALLBACK = "http://203.0.113.10" + JsonUtils.getJsonValueToKey(jsonObject,"return_url");//付款后通知后台（WXPayEntryActivity）
                                    iwxapi.sendReq(req);
                                } catch (OkHttpException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            // Closes any loading dialog and shows the error; the button stays
                            // enabled.
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(PayDepositActivity.this, reasonObj);
                        }
                    }));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIHelper.closeLoadingDialog();
        // Finishes with RESULT_OK whenever the static flag has become true while this screen was
        // in the background.
        if(PayDepositActivity.Wxpai_srtarus){
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showdialog(){
        PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("您的订单支付未完成,是否确认取消支付！");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                // Code 100 lets the caller tell a confirmed cancel apart from RESULT_OK.
                setResult(100);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the hardware back key through the same branching as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back.performClick();
            return true;//只按 back 处理（未支付先询问），不让系统再关闭页面
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initview() {
        initTitile("兜兜收银");
        // The raw price string is shown in both text views and later parsed as a double, so it
        // must be numeric if it is present.
        pay_pri = getIntent().getStringExtra("price");
        goods_id = getIntent().getStringExtra("goods_id");
        business_type = getIntent().getStringExtra("business_type");
        price.setText(pay_pri);
        pay_price.setText(pay_pri);
    }
}
