/*
 * Lets a logged-in user change the password. Confirm validates the old password and the two new
 * entries, then posts MODIFY_PASSWORD with the old and new values plus the common login fields. On
 * success it clears the stored login, marks the application as not logging in, opens LoginActivity
 * with this class's tag and finishes, so the user must sign in again. A check box toggles
 * plain-text display of the old-password field, and a link opens the forgotten-password screen.
 */
package com.cyveno.doudou.ui.mine.set;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.login.FindPassWordActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MineSetUpdatePwdActivity extends BaseActivity {
    /**
     * Sent as the "befrom" extra to LoginActivity, so the login screen receives this class's name
     * as its origin.
     */
    public final static String TAG = "MineSetUpdatePwdActivity";
    @ViewInject(R.id.show_password)
    private CheckBox show_password;
    @ViewInject(R.id.old_password)
    private EditText old_password;
    @ViewInject(R.id.new_password)
    private EditText new_password;
    @ViewInject(R.id.new_password2)
    private EditText new_password2;
    /**
     * These three are set by checkinfo and read by requestLogin.
     */
    private String oldpwd = "";
    private String newpwd = "";
    private String newpwd2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_updatepwd);
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        initTitile("密码修改");
        // Each entry is capped at 32 characters, the upper end of the 6 to 32 range in the
        // new-password hint; the lower bound is checked in checkinfo.
        UIHelper.setEditMaxLengh(old_password, 32);
        UIHelper.setEditMaxLengh(new_password, 32);
        UIHelper.setEditMaxLengh(new_password2, 32);

        // Only old_password reacts to the box; the two new-password fields keep whatever input
        // type the layout gives them.
        show_password.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    old_password.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    // Puts the cursor back at the end of the text after the display mode changes.
                    old_password.setSelection(old_password.getText().toString().length());
                } else {
                    old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    old_password.setSelection(old_password.getText().toString().length());
                }
            }
        });
    }

    @OnClick({ R.id.comfirm, R.id.find_password })
    private void OnClick(View v) {
        switch (v.getId()) {
            case R.id.comfirm:
                if (checkinfo()) {
                    requestLogin();
                }
                break;
            case R.id.find_password:
                UIHelper.startActivity(mContext, FindPassWordActivity.class);
                break;
        }
    }

    /**
     * The response is parsed as LoginReceive, but the success handler does not read it; the
     * loading dialog is closed in both callbacks.
     */
    private void requestLogin() {
        UIHelper.showLoadingDialog(mContext);
        final RequestParams params = new RequestParams();
        params.put("service_name", "MODIFY_PASSWORD");
        params.put("old_password", oldpwd);
        params.put("new_password", newpwd);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest(
                    "http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            UIHelper.ToastMessage(mContext, "密码修改成功，请重新登录！");
                            // Order: clear the stored login record, let the application handle the
                            // jump to login, reset USER_LOGINING, then open LoginActivity with
                            // befrom set to TAG and finish this screen.
                            cleanBean();
                            application.jumpToLogin();
                            application.USER_LOGINING = false;
                            Bundle bundle = new Bundle();
                            bundle.putString("befrom", TAG);
                            UIHelper.startActivity(mContext, LoginActivity.class, bundle);
                            finish();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(MineSetUpdatePwdActivity.this, reasonObj);
                        }
                    }, LoginReceive.class));
        }
    }

    /**
     * Values are trimmed before checking, so "abc123 " counts as "abc123". The old password must
     * be non-empty, the new one at least 6 characters, and the repeat non-empty and equal to it.
     * Only the first failure is toasted, and true is returned only when all checks pass. Examples:
     * a new password of "abc12" has length 5 and gets the 6 to 32 hint, while "abc123" with a
     * repeat of "abc124" gets the mismatch toast.
     */
    private boolean checkinfo() {
        boolean flag = false;
        oldpwd = old_password.getText().toString().trim();
        newpwd = new_password.getText().toString().trim();
        newpwd2 = new_password2.getText().toString().trim();


        if (oldpwd.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入原密码！");
        } else if (newpwd.equals("") || newpwd.length() < 6) {
            UIHelper.ToastMessage(mContext, "请输入6-32位英文、数字组合的新密码！");
        } else if (newpwd2.equals("")) {
            UIHelper.ToastMessage(mContext, "请再次输入新密码！");
        } else if (!newpwd.equals(newpwd2)) {
            UIHelper.ToastMessage(mContext, "两次密码输入不一致，请重新输入！");
        } else {
            flag = true;
        }

        return flag;
    }
}
