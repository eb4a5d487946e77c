/*
 * Resets a forgotten password using a phone number, a verification code and a new password.
 * Tapping send_code checks the phone field and posts an AUTHCODE request; on success the
 * AuthCodeView starts its timer. Tapping confirm runs checkinfo, which trims and validates all
 * three fields into the phone, code and password fields, and then requestLogin posts FIND_PASSWORD
 * with those values. On success, if the application flags a logged-in user, stored user data is
 * cleared and LoginActivity opens with befrom set to "FindPassWordActivity". The screen finishes
 * either way.
 */
package com.cyveno.doudou.ui.login;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.view.AuthCodeView;
import com.cyveno.utils.FinanceHelper;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FindPassWordActivity extends BaseActivity {
    public static final String TAG = "FindPassWordActivity";
    @ViewInject(R.id.phone_edit)
    private EditText phone_edit;
    @ViewInject(R.id.code_edit)
    private EditText code_edit;
    @ViewInject(R.id.new_password)
    private EditText new_password;
    @ViewInject(R.id.show_password)
    private CheckBox show_password;
    @ViewInject(R.id.send_code)
    private AuthCodeView send_code;

    /**
     * Written by OnClick and checkinfo. The request methods read these fields rather than the
     * views, so validation must run before a request is built.
     */
    private String phone = "";
    private String password = "";
    private String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpassword);
        // Binds the @ViewInject fields and the @OnClick handler. It must come before initView,
        // because the fields stay null until injection runs.
        ViewUtils.inject(this);

        initView();
    }

    private void initView() {
        initTitile("找回密码");


        // The 32-character cap here and the 6-character minimum in checkinfo together give the
        // 6–32 range named in the password hint.
        UIHelper.setEditMaxLengh(new_password, 32);
        show_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // After changing the transformation method, this moves the cursor after the
                    // last character so typing continues at the end. The else branch does the
                    // same.
                    new_password.setSelection(new_password.getText().toString().length());
                } else {
                    new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    new_password.setSelection(new_password.getText().toString().length());
                }
            }
        });
    }

    @OnClick({R.id.send_code, R.id.comfirm})
    private void OnClick(View view) {
        switch (view.getId()) {
            case R.id.send_code:
                // Unlike checkinfo, this value is not trimmed, and sendcode sends it exactly as
                // typed.
                phone = phone_edit.getText().toString();
                if (phone.equals("")) {
                    UIHelper.ToastMessage(mContext, "请输入手机号码！");
                } else if (!FinanceHelper.isMobileNO(phone)) {
                    UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
                } else {
                    sendcode();
                }
                break;
            case R.id.comfirm:
                // Failed validation has already shown a toast, so nothing is sent.
                if (checkinfo()) {
                    requestLogin();
                }
                break;
        }
    }

    /**
     * The authcode parameter is sent empty. Success only starts the countdown on send_code.
     * Failure assumes the reason is an OkHttpException and toasts its message.
     */
    private void sendcode() {
        RequestParams params = new RequestParams();
        params.put("service_name", "AUTHCODE");
        params.put("phone", phone);
        params.put("tos", "12");
        params.put("authcode", "");
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        send_code.startOrNotifyTimer();
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        OkHttpException okHttpException = (OkHttpException) reasonObj;
                        UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                    }
                }));
    }

    private void requestLogin() {
        // Both callbacks close this dialog, so it never stays open after a reply.
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "FIND_PASSWORD");
        params.put("username", phone);
        params.put("new_password", password);
        params.put("authcode", code);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        UIHelper.closeLoadingDialog();
                        UIHelper.ToastMessage(mContext, "找回密码成功！");
                        // When a session is flagged, this clears the stored user bean, runs
                        // jumpToLogin, resets the flag and opens LoginActivity. Because befrom is
                        // "FindPassWordActivity", LoginActivity.initlogin sends the user to
                        // MainActivity after the next login.
                        if (application.USER_LOGINING) {
                            cleanBean();
                            application.jumpToLogin();
                            application.USER_LOGINING = false;
                            Bundle bundle = new Bundle();
                            bundle.putString("befrom", "FindPassWordActivity");
                            UIHelper.startActivity(mContext, LoginActivity.class, bundle);
                        }
                        finish();
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        UIHelper.closeLoadingDialog();
                        OkHttpException okHttpException = (OkHttpException) reasonObj;
                        UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                    }
                }));
    }

    /**
     * Checks run in order and only the first failure is toasted. After trimming, "  abc12 " is 5
     * characters and fails the length check, while "abc123" passes. Returns true only when every
     * check passes.
     */
    private boolean checkinfo() {
        boolean result = false;
        phone = phone_edit.getText().toString().trim();
        code = code_edit.getText().toString().trim();
        password = new_password.getText().toString().trim();
        if (phone.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入手机号码！");
        } else if (!FinanceHelper.isMobileNO(phone)) {
            UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
        } else if (code.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入验证码！");
        } else if (password.equals("") || password.length() < 6) {
            UIHelper.ToastMessage(mContext, "请输入6-32位英文、数字组合的密码！");
        } else {
            result = true;
        }
        return result;
    }
}
