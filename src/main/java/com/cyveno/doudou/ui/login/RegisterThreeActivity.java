/*
 * Final registration step: the user picks a campus, then the activity registers the account, logs
 * in with the same credentials and signs in to the chat service before returning RESULT_OK. At
 * startup it asks for location permission through BaseActivity's checkPermission. The answer
 * arrives in ishavepermission, which either starts a Baidu LocationClient or falls back to the
 * application's first school. school_id is shared state: the location listener, the permission
 * fallback and the ChooseSchoolActivity result write it, and the start button reads it. The
 * network and chat steps run strictly in sequence, each started from the previous success
 * callback, and the loading dialog is closed on every exit path.
 */
package com.cyveno.doudou.ui.login;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.cyveno.doudou.ui.index.ChooseSchoolActivity;
import com.cyveno.doudou.ui.login.info.RegisterInfo;
import com.cyveno.utils.UIHelper;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMClient;
import com.hyphenate.helpdesk.callback.Callback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RegisterThreeActivity extends BaseActivity implements BaseActivity.PermissionLisiner{
    @ViewInject(R.id.choose_school)
    private TextView choose_school;
    private String school_id = "";
    private LoginReceive loginReceive;
    private RegisterInfo info;
    /**
     * A single listener instance, registered on the LocationClient that initdrivercity creates.
     */
    private MyLocationListenner listenner = new MyLocationListenner();
    /**
     * Static, so the client reference outlives this instance until onDestroy stops the client and
     * clears the reference.
     */
    public static LocationClient mLocClient = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redisterthree);
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        // Carries the data from the earlier steps: sendRegister reads its credentials and
        // third-party fields, and requestLogin reuses username, password and uid.
        info = (RegisterInfo) getIntent().getSerializableExtra("info");
        initTitile("设置校区");
        LocationManager locationManager = (LocationManager) mContext.getSystemService(mContext.LOCATION_SERVICE);
        // 判断GPS模块是否开启，未开启时给出提示
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            UIHelper.ToastMessage(mContext, "您未打开应用位置开关，定位可能有所偏差！");
        }
        // Request code 1 comes back as operatype in ishavepermission, which does not read it.
        checkPermission(LocationPermissions, 1, this);
    }

    private void initdrivercity() {
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(listenner); // 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // "bd09ll" asks for Baidu latitude/longitude coordinates, the values the listener passes
        // to UIHelper.getShooldID.
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setAddrType("all");// 设置地址信息，仅设置为“all”时有地址信息，默认无地址信息
        mLocClient.setLocOption(option);
        mLocClient.start();// 调用此方法开始定位
    }

    @OnClick({R.id.choose_school,R.id.start})
    private void OnClick(View view)
    {
        switch (view.getId())
        {
            case R.id.start:
                // An empty school_id means the location fix, the permission fallback and the
                // manual choice have not set one yet.
                if(!school_id.equals("")) {
                    info.school_id = school_id;
                    sendRegister();
                }else
                {
                    UIHelper.ToastMessage(mContext,"请选择您的校区！");
                }
                break;
            case R.id.choose_school:
                Intent intent = new Intent(mContext, ChooseSchoolActivity.class);
                // onActivityResult matches request code 100 to read the chosen school's id and
                // name.
                startActivityForResult(intent,100);
                break;
        }
    }

    /**
     * Sends the collected info plus the chosen school. On success it toasts and goes straight into
     * requestLogin with the same username and password.
     */
    private void sendRegister() {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "REGISTER");//必填 string 服务名称
        params.put("username", info.username);//必填 string 用户名
        params.put("password", info.password);//必填 string 密码
        params.put("authcode", info.authcode);//必填 string 验证码
        params.put("nickname", info.nickname);//选填 string 昵称
        params.put("sex", info.sex);//选填 string 性别
        params.put("school_id", info.school_id);//选填 string 校区ID
        params.put("wx_id", info.uid);//选填 string 微信id
        params.put("access_token", info.access_token);//选填 string 授权码

        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(
                        new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                // Closed here because requestLogin opens its own "正在登录..." dialog.
                                UIHelper.closeLoadingDialog();
                                UIHelper.ToastMessage(mContext,"注册成功！");
                                requestLogin();
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                UIHelper.closeLoadingDialog();
                                OkHttpException okHttpException = (OkHttpException) reasonObj;
                                UIHelper.ToastMessage(mContext,okHttpException.getEmsg());
                            }
                        }));
    }
    /**
     * Logs in with the newly registered credentials. The response is parsed into LoginReceive, and
     * its chat username decides whether the chat sign-in runs.
     */
    private void requestLogin() {
        UIHelper.showLoadingDialog(mContext, "正在登录...");
        RequestParams params = new RequestParams();
        params.put("service_name", "LOGIN");// 必填 string 服务名称
        params.put("username", info.username);// 必填 string 用户名
        params.put("password", info.password);// 必填 string 密码
        params.put("client_type", "3");// 选填 string 请求来源
        // Unlike sendRegister, this sends access_token as an empty string; only wx_id carries the
        // third-party id.
        params.put("access_token", "");// 选填 string 授权码

        params.put("wx_id", info.uid);// 选填 string 微信id
        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(
                        new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                loginReceive = (LoginReceive) responseObj;
                                // Without a chat username the flow stops here: the dialog closes,
                                // a toast shows and no login data is stored.
                                if (loginReceive.easemob_username != null
                                        && !loginReceive.easemob_username.equals(""))
                                    initLoginEm(loginReceive.easemob_username);
                                else {
                                    UIHelper.closeLoadingDialog();
                                    UIHelper.ToastMessage(mContext, "获取用户环信账号信息失败！");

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

    /**
     * Commits the login: stores the bean, copies school_id and the LoginReceive into the
     * application, marks the user as logged in and sets RESULT_OK. It then posts message 4 to
     * close the dialog and finish.
     */
    private void initlogin() {
        putBean(loginReceive);
        application.school_id = loginReceive.school_id;
        BaseApplication.loginReceive = loginReceive;
        application.USER_LOGINING = true;
        setResult(RESULT_OK);
        handler.sendEmptyMessage(4);
    }
    /**
     * Created by the no-argument constructor while the activity is built, so it is bound to the
     * main looper. The chat callbacks post 4 on success or 5 on error through it, so closing the
     * dialog, toasting and finishing run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 4:
                    UIHelper.closeLoadingDialog();
                    finish();
                    break;
                // The error path only closes the dialog and toasts; the activity stays open.
                case 5:
                    UIHelper.closeLoadingDialog();
                    UIHelper.ToastMessage(mContext,"环信登录出错，请稍后再试！");
                    break;

            }
        };
    };
    /**
     * Example: if a prior chat login exists as user "a" and em_name is "b", it logs out, and once
     * no login is reported it signs in as "b". If the prior user is already "b", it skips the chat
     * login and calls initlogin.
     */
    private void initLoginEm(String em_name) {
        if (ChatClient.getInstance().isLoggedInBefore() && !em_name.equals(EMClient.getInstance().getCurrentUser()))
            EMClient.getInstance().logout(true); // 上一个账号(登录失效、改密码后)的环信登录还在：先退出
        if(!ChatClient.getInstance().isLoggedInBefore()) {
            ChatClient.getInstance().login(em_name, "YOUR_EASEMOB_PASSWORD", new Callback() {
                @Override
                public void onSuccess() {
                    initlogin();

                }

                @Override
                public void onProgress(int progress, String status) {

                }

                @Override
                public void onError(int code, String message) {
                    // Each listed code only picks the log text; every code, listed or not, ends by
                    // posting message 5.
                    switch (code) {
                        case 2:
                            Log.e("main", "网络错误 code:" + code + ", message:" + message);
                            break;
                        case 101:
                            Log.e("main", "无效的用户名 code:" + code + ", message:" + message);
                            break;
                        case 102:
                            Log.e("main", "无效的密码 code:" + code + ", message:" + message);
                            break;
                        case 202:
                            Log.e("main", "用户认证失败，用户名或密码错误 code:" + code + ", message:" + message);
                            break;
                        case 204:
                            Log.e("main", "用户不存在 code:" + code + ", message:" + message);
                            break;
                        case 302:
                            Log.e("main", "服务器繁忙 code:" + code + ", message:" + message);
                            break;
                        case 303:
                            Log.e("main", "未知的服务器异常 code:" + code + ", message:" + message);
                            break;
                        case 301:
                            Log.e("main", "等待服务器响应超时  code:" + code + ", message:" + message);
                            break;
                        case 300:
                            Log.e("main", "无法访问到服务器  code:" + code + ", message:" + message);
                            break;
                        default:
                            Log.e("main", "ml_sign_in_failed code:" + code + ", message:" + message);
                            break;

                    }

                    handler.sendEmptyMessage(5);
                }
            });
        }else
        {
            initlogin();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and request code 100 must match; a cancelled picker leaves the
        // current school unchanged.
        if (resultCode==RESULT_OK&&requestCode==100)
        {
            school_id = data.getStringExtra("school_id");
            choose_school.setText(data.getStringExtra("school_name"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the static client and clearing it keeps fixes from reaching this finished
        // screen and lets a later instance start a fresh client.
        if (mLocClient != null) {
            mLocClient.stop();// 停止定位，不再持有本页的监听
            mLocClient = null;
        }
    }

    @Override
    public void ishavepermission(boolean falg, int operatype) {
        // falg true means permission was granted. Otherwise the first school in the application's
        // list becomes the default, and nothing is set when that list is null or empty.
        if(falg)
        {
            initdrivercity();
        }else
        {
            UIHelper.ToastMessage(mContext,"您已拒绝兜兜获取位置信息的相关权限！");
            if(application.getSchoolList()!=null&&application.getSchoolList().size()>0)
            {
                school_id = application.getSchoolList().get(0).schoolId;
                choose_school.setText(application.getSchoolName(school_id));
            }
        }
    }

    /**
     * An inner, non-static class, so it can write this activity's school_id and label directly.
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix falls back to the first school, as when the permission is denied.
            if (location == null)
            {
                if(application.getSchoolList()!=null&&application.getSchoolList().size()>0) {
                    school_id = application.getSchoolList().get(0).schoolId;
                    choose_school.setText(application.getSchoolName(school_id));
                }
            }
            else
            {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // Maps the fix to a school through UIHelper.getShooldID over the application's
                // school list. Nothing here stops the client, so any later fix overwrites
                // school_id again, even a school picked by hand.
                school_id = UIHelper.getShooldID(lon,lat,application.getSchoolList());
                choose_school.setText(application.getSchoolName(school_id));

            }
        }

    }
}
