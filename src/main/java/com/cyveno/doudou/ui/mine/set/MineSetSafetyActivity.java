/*
 * Shows the account and security settings screen. On each resume it refreshes the labels for
 * contact matching, WeChat binding and withdrawal account type, reading a preferences flag and the
 * shared login record in BaseApplication. Tapping a row opens another settings screen, asks for
 * contacts permission before opening the phone list, or starts WeChat binding. Binding reuses a
 * valid ShareSDK authorization if it has a user id; otherwise it asks ShareSDK for the user, and
 * the listener callbacks post codes 1 to 3 to the Handler. Code 1 sends the WeChat user id and
 * token to the server, and success marks the login record as bound and saves it with putBean.
 */
package com.cyveno.doudou.ui.mine.set;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

public class MineSetSafetyActivity extends BaseActivity implements BaseActivity
        .PermissionLisiner, PlatformActionListener {

    /**
     * Key of a boolean in the "basic_set.db" preferences read by onResume; true shows contacts as
     * matched, and a missing key counts as false.
     */
    public final static String PHONE_DETAIL = "detail_phone";

    /**
     * Passed to checkPermission when the phone list row is tapped; the answer comes back through
     * ishavepermission.
     */
    private String[] permissions = new String[]{ Manifest.permission.READ_CONTACTS };

    @ViewInject(R.id.match)
    private TextView match;
    @ViewInject(R.id.weixin)
    private TextView weixin;
    @ViewInject(R.id.bind_type)
    private TextView bind_type;
    @ViewInject(R.id.bind)
    private TextView bind;
    /**
     * Holds the authorized WeChat store whose user id and token are sent by requestBindWxin.
     */
    private PlatformDb platDB;
    /**
     * Set only when the unbound WeChat row is tapped and the client is installed; authorize does
     * nothing while it is null.
     */
    private Platform wechat;

    /**
     * Created during activity construction, so it runs on the main thread and the toasts and
     * binding request happen there; what 1 means authorized, 2 error and 3 cancelled.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // 平台授权成功
                    Platform platform = (Platform) msg.obj;
                    // An empty user id skips the bind request without any toast.
                    if (!TextUtils.isEmpty(platform.getDb().getUserId())) {
                        platDB = platform.getDb();
                        requestBindWxin(platDB.getUserId(), platDB.getToken());
                    }
                }
                break;
                case 2: {
                    // 授权失败
                    UIHelper.ToastMessage(mContext, "微信授权失败");
                }
                break;
                case 3: {
                    // 取消授权
                    UIHelper.ToastMessage(mContext, "微信授权取消");
                }
                break;
            }
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_safety);
        ViewUtils.inject(this);
        initview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a flag stored while another screen was open shows when the user
        // returns here.
        SharedPreferences sp = getSharedPreferences("basic_set.db",
                Context.MODE_PRIVATE);
        boolean detail = sp.getBoolean(PHONE_DETAIL, false);
        if (detail) {
            match.setText("已匹配");
        } else {
            match.setText("未匹配");
        }
        // Only the string "1" counts as bound; equals is called on the field, so it must be
        // non-null here.
        if (BaseApplication.loginReceive.is_wx_id_binding.equals("1")) {
            weixin.setText("已绑定");
        } else {
            weixin.setText("未绑定");
        }
        //微信支付宝TextView
        if (BaseApplication.loginReceive.account_type != null && !BaseApplication
                .loginReceive.account_type.equals("") && !BaseApplication
                .loginReceive.account_type.equals("0")) {
            bind.setText("");
            if (BaseApplication.loginReceive.account_type.equals("1")) {
                bind_type.setText("微信");
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.cashier_wx);
                // setCompoundDrawables uses the drawable's own bounds, so they are set first or
                // the icon would have zero size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
                bind_type.setCompoundDrawables(drawable, null, null, null);
            } else {
                bind_type.setText("支付宝");
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.cashier_zfb);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
                bind_type.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    private void initview() {
        initTitile("账号与安全");
    }

    /**
     * xUtils wires this method to the five listed ids by annotation, so a new clickable row needs
     * its id added to this list.
     */
    @OnClick({ R.id.bind_layout, R.id.update_pwd, R.id.wei_xin_layout, R.id.phone_list, R.id
            .phone_band })
    private void OnClick(View v) {
        switch (v.getId()) {
            case R.id.wei_xin_layout:
                // Tapping the row when it is already bound does nothing.
                if (!BaseApplication.loginReceive.is_wx_id_binding.equals("1")) {
                    if (!isWebchatAvaliable()) {
                        //如果没有安装微信客户端
                        UIHelper.ToastMessage(mContext, "您还没有安装微信客户端！");
                        return;
                    }
                    wechat = ShareSDK.getPlatform(Wechat.NAME);

                    authorize();
                }
                break;
            case R.id.bind_layout:
                UIHelper.startActivity(mContext, MineSetBindActivity.class);
                break;
            case R.id.update_pwd:
                UIHelper.startActivity(mContext, MineSetUpdatePwdActivity.class);
                break;
            case R.id.phone_list:
                // Request code 1 comes back as operatype, which ishavepermission does not read.
                checkPermission(permissions, 1, this);
                break;
            case R.id.phone_band:
                UIHelper.startActivity(mContext, MineSetUpdatePhoneActivity.class);
                break;
        }
    }

    @Override
    public void ishavepermission(boolean b, int operatype) {
        if (b) {
            UIHelper.startActivity(mContext, MineSetPhoneListActivity.class);
        } else {
            UIHelper.ToastMessage(mContext, "您已拒绝兜兜访问手机通讯录！");
        }
    }

    private void authorize() {
        if (wechat != null) {
            // A cached authorization with a user id skips the WeChat round trip and binds at once
            // with the stored token.
            if (wechat.isAuthValid() && !TextUtils.isEmpty(wechat.getDb().getUserId())) {
                platDB = wechat.getDb();
                requestBindWxin(platDB.getUserId(), platDB.getToken());
            } else {
                wechat.setPlatformActionListener(this);
                // true不使用SSO授权，false使用SSO授权
                wechat.SSOSetting(false);
                // 获取用户资料
                wechat.showUser(null);
            }
        }
    }

    /**
     * Posts MY_BIND_WEIXIN with the WeChat id and token, plus the common login fields that
     * RequstUtil.setNameValuePair adds; the loading dialog opened here is closed in both
     * callbacks.
     */
    private void requestBindWxin(final String userId, String access_token) {
        UIHelper.showLoadingDialog(mContext);
        final RequestParams params = new RequestParams();
        params.put("service_name", "MY_BIND_WEIXIN");
        params.put("wx_id", userId);
        params.put("access_token", access_token);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        UIHelper.closeLoadingDialog();
                        // Updating and persisting the shared record lets later onResume calls keep
                        // showing the account as bound.
                        BaseApplication.loginReceive.is_wx_id_binding = "1";
                        BaseApplication.loginReceive.wx_id = userId;
                        putBean(BaseApplication.loginReceive);
                        weixin.setText("已绑定");
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        UIHelper.closeLoadingDialog();
                        // The failure object is cast to OkHttpException without a type check, and
                        // its message becomes the toast.
                        OkHttpException exception = (OkHttpException) reasonObj;
                        UIHelper.ToastMessage(mContext, exception.getEmsg());
                    }
                }));
    }


    @Override
    public void onCancel(Platform arg0, int arg1) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = arg0;
        handler.sendMessage(msg);
    }

    @Override
    public void onComplete(Platform arg0, int operate, HashMap<String, Object> arg2) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = arg0;
        handler.sendMessage(msg);
    }


    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = arg0;
        handler.sendMessage(msg);
    }

}
