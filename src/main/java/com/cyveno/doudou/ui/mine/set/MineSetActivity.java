/*
 * Settings screen that shows a cache size, sends taps on its rows to sub-screens, clears the cache
 * after confirmation, and logs the user out. Logout goes through a confirm dialog and then a
 * LOGIN_OUT post. Only on success is the local login state cleared and the login screen opened,
 * and the chat client is logged out when it reports an earlier login. The activity then finishes,
 * either right away or from the chat logout callback, so the settings screen goes away after the
 * login screen has been started.
 */
package com.cyveno.doudou.ui.mine.set;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.GlideCacheUtil;
import com.hyphenate.chat.ChatClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MineSetActivity extends BaseActivity {

    public static final String TAG = "MineSetActivity";
    @ViewInject(R.id.cacheutil_amount)
    private TextView cacheutil_amount;//缓存数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set);
        // Injection must come after setContentView and before initview, since cacheutil_amount
        // stays null until xUtils fills it from the layout.
        ViewUtils.inject(this);
        initview();
    }

    private void initview() {
        initTitile("设置");
        // The size is read once when the screen is created, and only the clear action changes the
        // label again.
        cacheutil_amount.setText("当前缓存" + GlideCacheUtil.getCacheSize(mContext));

    }

    /**
     * 注册点击事件监听服务
     */
    @OnClick({R.id.safety, R.id.news, R.id.clean, R.id.blacklist, R.id.help, R.id.logout})
    private void OnClick(View v) {
        // Only the six ids named in the annotation reach this switch; clean and logout open
        // confirm dialogs first, and the rest start a sub-screen at once.
        switch (v.getId()) {
            case R.id.safety:
                UIHelper.startActivity(mContext, MineSetSafetyActivity.class);
                break;
            case R.id.news:
                UIHelper.startActivity(mContext, MineSetInformActivity.class);
                break;
            case R.id.clean:
                showdialog();
                break;
            case R.id.blacklist:
                UIHelper.startActivity(mContext, MineSetBlackActivity.class);
                break;
            case R.id.help:
                UIHelper.startActivity(mContext, MineSetHelpActivity.class);
                break;
            case R.id.logout:
                showLogoutdialog();
                break;
            default:
                break;
        }

    }

    /**
     * Only the sure button is wired here, and it calls Loginout.
     */
    private void showLogoutdialog() {
        PublicDialog mDialog = new PublicDialog(mContext);
        mDialog.setContentTx("退出后你将无法及时收到别人的信息，是否确认退出");
        mDialog.setContentTxStyle(true);
        mDialog.setSureTx("确认退出");
        mDialog.setContentTxGravity(Gravity.CENTER);
        mDialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                Loginout();
            }
        });
        mDialog.show();
    }

    protected void Loginout() {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "LOGIN_OUT");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    UIHelper.closeLoadingDialog();
                    UIHelper.ToastMessage(mContext, "成功退出！");
                    // cleanBean and jumpToLogin run before loginReceive is set to null, so both
                    // still see the old login record.
                    cleanBean();
                    application.jumpToLogin();
                    BaseApplication.loginReceive = null;
                    application.USER_LOGINING = false;
                    application.school_id = "";
                    Bundle b = new Bundle();
                    // The login screen gets a befrom extra naming this activity.
                    b.putString("befrom", "MineSetActivity");
                    UIHelper.startActivity(mContext, LoginActivity.class, b);
                    // Whichever branch runs, finish is reached here directly or later from
                    // LogOutEm's success or error callback.
                    if (ChatClient.getInstance().isLoggedInBefore()) {
                        LogOutEm();
                    } else {
                        finish();
                    }
                }


                @Override
                public void onFailure(Object reasonObj) {
                    // On failure nothing local is cleared, so the user stays logged in on this
                    // screen.
                    UIHelper.closeLoadingDialog();
                    RequstUtil.ShowError(MineSetActivity.this, reasonObj);

                }
            }));
        }
    }

    protected void LogOutEm() {
        // The activity is finished whether chat logout succeeds or fails; progress reports are
        // ignored.
        ChatClient.getInstance().logout(true, new com.hyphenate.helpdesk.callback.Callback() {
            @Override
            public void onSuccess() {
                Log.e("main", "退出环信成功:");
                finish();
            }

            @Override
            public void onError(int i, String s) {
                finish();// 账号已退出，登录页已打开

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });


    }

    private void showdialog() {
        PublicDialog mDialog = new PublicDialog(mContext);
        mDialog.setContentTx("确定清除缓存");
        mDialog.setContentTxStyle(true);
        mDialog.setContentTxGravity(Gravity.CENTER);
        mDialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                GlideCacheUtil.clearImageAllCache(mContext);
                UIHelper.ToastMessage(mContext, "清除成功！");
                // The label is set to a fixed zero text instead of asking getCacheSize again.
                cacheutil_amount.setText("当前缓存0KB");
            }
        });
        mDialog.show();
    }


}
