/*
 * Changes the account's bound mobile number in two steps. Tapping the code button checks the new
 * number and asks the server to send a verification code, and the button's countdown starts on
 * success. Tapping confirm re-reads and validates every field, then posts MODIFY_MOBILE. The
 * phone, pwd and code fields carry the values read during validation into the request. Success
 * shows a toast and closes the screen, and failures go to RequstUtil.ShowError.
 */
package com.cyveno.doudou.ui.mine.set;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.view.AuthCodeView;
import com.cyveno.utils.FinanceHelper;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MineSetUpdatePhoneActivity extends BaseActivity {
    @ViewInject(R.id.phone_new)
    private EditText phone_new;
    @ViewInject(R.id.send_code)
    private AuthCodeView send_code;
    @ViewInject(R.id.code_edit)
    private EditText code_edit;
    @ViewInject(R.id.password)
    private EditText password;
    /**
     * Filled by checkinfo (phone also by the code button) and read by sendcode and requestLogin,
     * so checkinfo must run before requestLogin.
     */
    private String phone = "";
    private String pwd = "";
    private String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_updatephone);
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        initTitile("改绑手机");
        // Caps the password entry at 32 characters.
        UIHelper.setEditMaxLengh(password, 32);
    }

    @OnClick({ R.id.send_code, R.id.comfirm })
    private void OnClick(View v) {
        switch (v.getId()) {
            case R.id.send_code:
                // Unlike checkinfo, this read is not trimmed, so the code request uses the number
                // exactly as typed.
                phone = phone_new.getText().toString();
                if (phone.equals("")) {
                    UIHelper.ToastMessage(mContext, "请输入新手机号码！");
                    break;
                }
                if (!FinanceHelper.isMobileNO(phone)) {
                    UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
                    break;
                }
                sendcode();
                break;
            case R.id.comfirm:
                if (checkinfo()) {
                    requestLogin();
                }
                break;
        }
    }

    private void sendcode() {
        RequestParams params = new RequestParams();
        params.put("service_name", "AUTHCODE");
        params.put("phone", phone);
        params.put("tos", "13");
        params.put("authcode", "");
        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        // The countdown starts only after the server accepts the request, so a
                        // failed send shows the server's message and no countdown.
                        send_code.startOrNotifyTimer();
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        // Unchecked cast; the OkHttpException's message is shown as the toast.
                        OkHttpException exception = (OkHttpException) reasonObj;
                        UIHelper.ToastMessage(mContext, exception.getEmsg());
                    }
                }));
    }

    /**
     * Posts MODIFY_MOBILE with the password, new number and code plus the common login fields; the
     * response is parsed as LoginReceive, but the success handler does not read it.
     */
    private void requestLogin() {
        UIHelper.showLoadingDialog(mContext);
        final RequestParams params = new RequestParams();
        params.put("service_name", "MODIFY_MOBILE");
        params.put("old_password", pwd);
        params.put("new_mobile_phone", phone);
        params.put("authcode", code);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest(
                    "http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            UIHelper.ToastMessage(mContext, "修改绑定手机成功！");
                            // Only closes the screen; this handler leaves the shared login record
                            // in BaseApplication unchanged.
                            finish();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(MineSetUpdatePhoneActivity.this, reasonObj);
                        }
                    }, LoginReceive.class));
        }
    }

    /**
     * Checks the password, then phone presence, phone format and code, toasting only the first
     * failure and returning true only when all pass; for example, an empty password and an empty
     * phone show only the password prompt. Because phone is re-read here, an edit made after the
     * code was sent is the number submitted.
     */
    private boolean checkinfo() {
        boolean flag = false;
        phone = phone_new.getText().toString().trim();
        code = code_edit.getText().toString().trim();

        pwd = password.getText().toString().trim();


        if (pwd.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入登录密码！");
        } else if (phone.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入手机号码！");
        } else if (!FinanceHelper.isMobileNO(phone)) {
            UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
        } else if (code.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入验证码！");
        } else {
            flag = true;
        }

        return flag;
    }
}
