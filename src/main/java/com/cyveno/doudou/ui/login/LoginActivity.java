/*
 * Signs a user in with a phone number and password, or through WeChat authorization via ShareSDK,
 * and then logs into the Hyphenate chat client before recording the user. Phone login runs
 * checkinfo and then requestLogin with an empty token and id. WeChat login authorizes, receives
 * results through handler, and calls requestLogin with the platform token and user id. The
 * server's LoginReceive decides the next step: chat login for a bound, valid account, the register
 * screen for an unbound one, or a fresh authorization. initLoginEm calls initlogin, which saves
 * the user, sets application state and picks the next screen from befrom. Handler message 4 then
 * closes the screen.
 */
package com.cyveno.doudou.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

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
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.utils.FinanceHelper;
import com.cyveno.utils.UIHelper;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements PlatformActionListener {
    @ViewInject(R.id.user_name)
    private EditText user_name;
    @ViewInject(R.id.user_password)
    private EditText user_password;
    @ViewInject(R.id.show_password)
    private CheckBox show_password;
    @ViewInject(R.id.back)
    private ImageView back;

    /**
     * Set in requestLogin's success callback. initLoginEm and initlogin read it later.
     */
    private LoginReceive loginReceive;

    private String phone = "";
    private String password = "";
    /**
     * Set only after a WeChat authorization returns a non-empty user id. The unbound branch of
     * requestLogin reads its gender, id, token and name.
     */
    private PlatformDb platDB;
    private Platform wechat;
    private String befrom;
    /**
     * Set to true when the new login's user_id matches the user already held in
     * BaseApplication.loginReceive. Nothing here sets it back to false.
     */
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ViewUtils.inject(this);
        // The caller's tag. Both the back handler and initlogin branch on it.
        befrom = getIntent().getStringExtra("befrom");
        initView();
    }

    private void initView() {
        initTitile("登录");

        UIHelper.setEditMaxLengh(user_password, 32);
        show_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    user_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    user_password.setSelection(user_password.getText().toString().length());
                } else {
                    user_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    user_password.setSelection(user_password.getText().toString().length());
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Callers tagged InfoActivity or CenterActivity get result code 100. The four
                // listed screens are simply finished. Any other tag opens MainActivity with "0"
                // before finishing.
                if (befrom.equals("InfoActivity") || befrom.equals("CenterActivity")) {
                    setResult(100);
                    finish();
                } else if (befrom.equals("GoodsDetailActivity")
                        || befrom.equals("UserDetailActivity")
                        || befrom.equals("IndexFragment")
                        || befrom.equals("MineFragment")) {
                    finish();
                } else {
                    MainActivity.actionStart(mContext, "0");
                    finish();
                }
            }
        });
    }

    @OnClick({R.id.login, R.id.register, R.id.weixin_login, R.id.find_password})
    private void OnClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                if (checkinfo()) {
                    // Empty token and id mark a phone login. requestLogin decides which path it is
                    // on from userId being empty.
                    requestLogin("", "");
                }
                break;
            case R.id.register:
                Intent intent = new Intent(mContext, RegisterOneActivity.class);
                // Request code 100. onActivityResult passes a RESULT_OK back to this activity's
                // caller and finishes.
                startActivityForResult(intent, 100);
                break;
            case R.id.weixin_login:
                if (!isWebchatAvaliable()) {
                    UIHelper.ToastMessage(mContext, "您还没有安装微信客服端！");
                } else {
                    wechat = ShareSDK.getPlatform(Wechat.NAME);
                    authorize();
                }
                break;
            case R.id.find_password:
                UIHelper.startActivity(mContext, FindPassWordActivity.class);
                break;
        }
    }

    /***
     * 授权微信登录
     */
    private void authorize() {
        // Any existing authorization is removed, so showUser always performs a fresh one. The
        // listener is set before showUser so the result reaches onComplete, onError or onCancel.
        if (wechat != null) {
            if (wechat.isAuthValid()) {
                wechat.removeAccount(true);
            }
            wechat.setPlatformActionListener(this);
            wechat.SSOSetting(false);

            wechat.showUser(null);
            // 执行登录，登录后在回调里面获取用户资料
        }
    }

    //授权监听
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        // Each callback only posts a message: 1 for complete, 2 for error, 3 for cancel. handler
        // does the toast and network work on the thread that built the activity.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    @Override
    public void onCancel(Platform platform, int i) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    /**
     * Messages 1–3 come from the ShareSDK callbacks, 4 from initlogin after a successful login,
     * and 5 from a failed chat-client login.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 成功
                    Platform platform = (Platform) msg.obj;
                    // Without a user id there is nothing to send, so only a toast is shown.
                    if (TextUtils.isEmpty(platform.getDb().getUserId())) {
                        UIHelper.ToastMessage(mContext, "获取微信授权信息出错！");
                        return;
                    }
                    platDB = platform.getDb();
                    checkUserId();
                    break;
                case 2:
                    UIHelper.ToastMessage(mContext, "微信授权登录失败");
                    break;
                case 3:
                    UIHelper.ToastMessage(mContext, "微信授权登录取消");
                    break;
                case 4:
                    UIHelper.closeLoadingDialog();
                    UIHelper.ToastMessage(mContext, "登录成功");
                    finish();
                    break;
                case 5:
                    UIHelper.closeLoadingDialog();
                    UIHelper.ToastMessage(mContext, "环信登录出错，请稍后再试！");
                    break;
            }
        }
    };

    private void checkUserId() {
        final String userId = platDB.getUserId();
        final String access_token = platDB.getToken();
        requestLogin(access_token, userId);
    }

    /**
     * Both paths send all six parameters. On the WeChat path, username and password hold whatever
     * checkinfo last stored, which is "" if it never ran.
     */
    private void requestLogin(final String access_token, final String userId) {
        UIHelper.showLoadingDialog(mContext, "正在登录...");
        RequestParams params = new RequestParams();
        params.put("service_name", "LOGIN");
        params.put("username", phone);
        params.put("password", password);
        params.put("client_type", "3");
        params.put("access_token", access_token);
        params.put("wx_id", userId);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        loginReceive = (LoginReceive) responseObj;
                        // A non-empty userId means the WeChat path. An account counts as bound and
                        // usable only when both flags equal "1".
                        if (!TextUtils.isEmpty(userId)) {
                            if (loginReceive.is_wx_id_binding.equals("1") && loginReceive.is_valid.equals("1")) {//已经绑定
                                // A chat login needs an easemob username. Without one, login stops
                                // here with an error toast.
                                if (loginReceive.easemob_username != null && !loginReceive.easemob_username.equals("")) {
                                    initLoginEm();
                                } else {
                                    UIHelper.closeLoadingDialog();
                                    UIHelper.ToastMessage(mContext, "获取用户环信账号信息失败！");
                                }
                            } else {//没绑定
                                UIHelper.closeLoadingDialog();
                                // "2" means this WeChat id has no account. The WeChat profile is
                                // handed to registration with request code 100.
                                if (loginReceive.is_wx_id_binding.equals("2")) {//去注册页执行第三方登录流程
                                    Intent intent = new Intent(mContext, RegisterOneActivity.class);
                                    intent.putExtra("sex", platDB.getUserGender());
                                    intent.putExtra("uid", platDB.getUserId());
                                    intent.putExtra("access_token", platDB.getToken());
                                    intent.putExtra("username", platDB.getUserName());
                                    startActivityForResult(intent, 100);
                                }
                                // This check is separate from the binding check, so when both
                                // flags are "2" the register screen opens and authorization also
                                // restarts.
                                if (loginReceive.is_valid.equals("2")) {//重新授权
                                    wechat.removeAccount(true);
                                    wechat.setPlatformActionListener(LoginActivity.this);
                                    wechat.SSOSetting(false);
                                    wechat.showUser(null);
                                    // 执行登录，登录后在回调里面获取用户资料
                                }
                            }
                        } else {//普通手机号登录
                            if (loginReceive.easemob_username != null && !loginReceive.easemob_username.equals("")) {
                                initLoginEm();
                            } else {
                                UIHelper.closeLoadingDialog();
                                UIHelper.ToastMessage(mContext, "获取用户环信账号信息失败！");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        UIHelper.closeLoadingDialog();
                        OkHttpException okHttpException = (OkHttpException) reasonObj;
                        UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                    }
                }, LoginReceive.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key runs the same befrom-based routing as the on-screen back image.
            back.performClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initlogin() {
        putBean(loginReceive); //存储用户信息
        // Compared before BaseApplication.loginReceive is overwritten on the next line; afterwards
        // it would always match.
        if (BaseApplication.loginReceive != null && BaseApplication.loginReceive.user_id.equals(loginReceive.user_id)) {
            flag = true;
        }
        BaseApplication.loginReceive = loginReceive;
        application.USER_LOGINING = true;
        application.school_id = BaseApplication.loginReceive.school_id;

        // With befrom "BaseActivity", logging in again as the same user returns RESULT_OK to the
        // caller, while a different user is sent to MainActivity. The three settings and password
        // screens always go to MainActivity. Every other tag returns RESULT_OK.
        if (befrom.equals("RequstUtil") || befrom.equals("BaseActivity")) {
            if (!flag) {
                MainActivity.actionStart(mContext, "0");
            } else {
                setResult(RESULT_OK);
            }
        } else if(befrom.equals("MineSetActivity")
                || befrom.equals("MineSetUpdatePwdActivity")
                || befrom.equals("FindPassWordActivity")){
            MainActivity.actionStart(mContext, "0");
        } else {
            setResult(RESULT_OK);
        }
        // Message 4 closes the loading dialog, shows a success toast and finishes the activity.
        handler.sendEmptyMessage(4);
    }

    private void initLoginEm() {
        // If the chat client is still logged in as a different easemob user, it is logged out
        // first. The next check then sees no session and logs in as the new user.
        if (ChatClient.getInstance().isLoggedInBefore() && !loginReceive.easemob_username.equals(EMClient.getInstance().getCurrentUser()))
            EMClient.getInstance().logout(true); // 上一个账号(登录失效、改密码后)的环信登录还在：先退出
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            ChatClient.getInstance().login(loginReceive.easemob_username, "CHAT_PASSWORD_PLACEHOLDER",
                    new com.hyphenate.helpdesk.callback.Callback() {
                @Override
                public void onSuccess() {
                    initlogin();
                }

                @Override
                public void onError(int code, String error) {
                    // Each error code only picks a log line. Every failure then sends message 5,
                    // which closes the dialog and toasts a generic error.
                    switch (code) {
                        // 网络错误
                        case 2:
                            Log.e("main", "网络错误 code:" + code + ", message:" + error);
                            break;
                        // 无效的用户名
                        case 101:
                            Log.e("main", "无效的用户名 code:" + code + ", message:" + error);
                            break;
                        // 无效的密码
                        case 102:
                            Log.e("main", "无效的密码 code:" + code + ", message:" + error);
                            break;
                        // 用户认证失败
                        case 202:
                            Log.e("main", "用户认证失败，用户名或密码错误 code:" + code + ", message:" + error);
                            break;
                        // 用户不存在
                        case 204:
                            Log.e("main", "用户不存在 code:" + code + ", message:" + error);
                            break;
                        // 无法访问到服务器
                        case 300:
                            Log.e("main", "无法访问到服务器  code:" + code + ", message:" + error);
                            break;
                        // 等待服务器响应超时
                        case 301:
                            Log.e("main", "等待服务器响应超时  code:" + code + ", message:" + error);
                            break;
                        // 服务器繁忙
                        case 302:
                            Log.e("main", "服务器繁忙 code:" + code + ", message:" + error);
                            break;
                        // 未知服务器异常
                        case 303:
                            Log.e("main", "未知的服务器异常 code:" + code + ", message:" + error);
                            break;
                        default:
                            Log.e("main", "ml_sign_in_failed code:" + code + ", message:" + error);
                            break;
                    }
                    handler.sendEmptyMessage(5);
                }

                @Override
                public void onProgress(int progress, String status) {
                }
            });
        } else {
            // The chat client is already logged in as this user, so chat login is skipped.
            initlogin();
        }
    }

    /**
     * Same ordered checks as registration's password rule. Only the first failure is toasted, and
     * true is returned only when the trimmed phone is valid and the password has at least 6
     * characters.
     */
    private boolean checkinfo() {
        boolean result = false;
        phone = user_name.getText().toString().trim();
        password = user_password.getText().toString().trim();
        if (phone.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入手机号码！");
        } else if (!FinanceHelper.isMobileNO(phone)) {
            UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
        } else if (password.equals("") || password.length() < 6) {
            UIHelper.ToastMessage(mContext, "请输入6-32位英文、数字组合的密码！");
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK, such as registration started with code 100, counts as a
        // finished login. That result is passed up and this screen closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
