/*
 * Lets the user set the account that receives payouts, WeChat (type "1") or zfb (type "2"), plus
 * the real name tied to it. The form is filled from the shared BaseApplication.loginReceive
 * record, and each server success writes back into that record and saves it with putBean. Binding
 * WeChat takes two steps: ShareSDK authorization, whose callbacks pass through a Handler, then a
 * MY_BIND_WEIXIN post that stores the returned user id. The title's right-hand text then validates
 * the form with checkinfo and posts MY_PROCEED_BIND. The back icon and the back key both open a
 * dialog asking whether to drop the edits.
 */
package com.cyveno.doudou.ui.mine.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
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
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

/**
 *收款账户绑定（微信或支付宝）
 */
public class MineSetBindActivity extends BaseActivity implements PlatformActionListener {
    @ViewInject(R.id.back)
    private ImageView back;
    @ViewInject(R.id.bind_layout)
    private LinearLayout bind_layout;  //选择布局
    @ViewInject(R.id.bind_type)
    private TextView bind_type;     //绑定类型
    @ViewInject(R.id.weixin)
    private RadioButton weixin;    //微信
    @ViewInject(R.id.zfb)
    private RadioButton zfb;      //支付宝
    @ViewInject(R.id.tishi)
    private TextView tishi;
    @ViewInject(R.id.name_layout)
    private LinearLayout name_layout;  //姓名布局

    @ViewInject(R.id.name)
    private EditText name;  //名字
    @ViewInject(R.id.comfirm)
    private TextView comfirm;    //确定
    @ViewInject(R.id.wx_bind_name)
    private TextView wx_bind_name;

    @ViewInject(R.id.zfb_bind_name)
    private EditText zfb_bind_name;
    /**
     * Only "1" and "2" are ever assigned; the radio listeners and initview keep it in step with
     * the checked button.
     */
    private String type = "1";//1:微信，2：支付宝
    private String bind_name = "";
    /**
     * Copied from the zfb field only inside checkinfo, so it holds the typed text as of the last
     * confirm tap.
     */
    private String bind_no = "";//绑定支付宝的账号
    /**
     * Empty means no WeChat id is known yet. initbindview fills it from the login record, and
     * while it stays empty a tap on wx_bind_name starts authorization.
     */
    private String wx_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_bind);
        ViewUtils.inject(this);
        // initevent must run before initview. When the setChecked call in initview changes the
        // check state, it fires a listener that sets type, swaps the visible account view and
        // fills it through initbindview.
        initevent();
        initview();

    }

    private void initevent() {
        weixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked event acts. Unchecking zfb below makes zfb's listener fire with
                // false, which it ignores, so the two listeners do not call each other in a loop.
                if (isChecked) {
                    wx_bind_name.setVisibility(View.VISIBLE);
                    zfb_bind_name.setVisibility(View.GONE);
                    type = "1";
                    zfb.setChecked(false);
                    tishi.setText("请确保收款微信号已经实名认证且与姓名相匹配，不匹配或者未实名认证的微信号无法收款哦！");
                    bind_type.setText("微信账号");
                    initbindview();
                }
            }
        });
        zfb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wx_bind_name.setVisibility(View.GONE);
                    zfb_bind_name.setVisibility(View.VISIBLE);
                    type = "2";
                    weixin.setChecked(false);
                    tishi.setText("请确保支付宝账号与姓名相匹配，不匹配的账号无法收款哦！");
                    bind_type.setText("支付宝账号");
                    initbindview();
                }
            }
        });

    }


    /**
     *返回时弹出提示框提醒用户
     */
    private void showdialog() {
        // The sure button keeps the user editing by just dismissing; only the cancel button
        // finishes the activity, dropping unsaved input.
        PublicDialog mDialog = new PublicDialog(mContext);
        mDialog.setContentTx("取消对收款账号信息的修改？");
        mDialog.setSureTx("继续修改");
        mDialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                mDialog.dismiss();
            }
        });
        mDialog.setCanceTx("取消");
        mDialog.setOnCancelClick(new PublicDialog.OnCancelClick() {
            @Override
            public void cancelClick() {
                mDialog.dismiss();
                MineSetBindActivity.this.finish();
            }
        });

        mDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //重写系统物理键的返回方法
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // performClick returns true because initview gave back a click listener, so the key is
            // consumed and the default back handling never finishes the activity.
            return back.performClick();//由弹框决定是否关闭

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化界面信息；
     */
    private void initbindview() {
        // Requires loginReceive and the fields compared here to be non-null, since equals is
        // called on them. Example: with WeChat bound (is_wx_id_binding "1") while account_type is
        // "2", wx_id is loaded but the wait-for-name text is shown. The name field is only written
        // when stored data exists; otherwise it keeps its text.
        if (type.equals("1")) {
            if (BaseApplication.loginReceive.is_wx_id_binding.equals("1")) {
                wx_id = BaseApplication.loginReceive.wx_id;
                if (BaseApplication.loginReceive.account_type.equals("1") && !BaseApplication.loginReceive.wx_bind_realname.equals("")) {
                    wx_bind_name.setText("已绑定");
                    name.setText(BaseApplication.loginReceive.wx_bind_realname);
                } else {
                    wx_bind_name.setText("待绑定（请输入真实姓名后绑定）");
                }
            } else {
                wx_bind_name.setText("未绑定");
            }
        } else {
            if (BaseApplication.loginReceive.account_type.equals("2")) {
                zfb_bind_name.setText(BaseApplication.loginReceive.zfb_bind_account);
                name.setText(BaseApplication.loginReceive.zfb_bind_realname);
            } else {
                // The zfb field is cleared when the stored payout type is not "2", so a zfb
                // account saved earlier is not shown after switching to WeChat.
                zfb_bind_name.setText("");
            }
        }

    }

    private void initview() {
        initTitile("收款账号");
        initTitileRightText("确定");
        setTitleStyle(comfirm);
        // Any stored account_type other than "1" or "2", such as an empty value, falls back to
        // WeChat.
        if (BaseApplication.loginReceive.account_type.equals("1") || BaseApplication.loginReceive.account_type.equals("2")) {
            type = BaseApplication.loginReceive.account_type;
        } else {
            type = "1";
        }
        if (type.equals("1")) {
            weixin.setChecked(true);
        } else {
            zfb.setChecked(true);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showdialog();
            }
        });

    }

    /**
     * 控件点击事件监听服务
     *
     * @param view
     */
    @OnClick({R.id.wx_bind_name, R.id.right_text})
    private void OnClick(View view) {
        switch (view.getId()) {
            case R.id.wx_bind_name://绑定微信
                // Once wx_id is set this tap does nothing, so an already bound WeChat id cannot be
                // replaced from here.
                if (wx_id.equals("")) {
                    if (!isWebchatAvaliable())//判断有无微信客户端
                    {
                        UIHelper.ToastMessage(mContext, "您还没有安装微信客服端！");
                        return;
                    }
                    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    authorize(wechat);

                }
                break;

            case R.id.right_text://  点击确定按钮
                // Nothing is sent unless checkinfo passes, and checkinfo also sets the bind_no and
                // bind_name used below.
                if (checkinfo()) {
                    UIHelper.showLoadingDialog(mContext);
                    RequestParams params = new RequestParams();
                    params.put("service_name", "MY_PROCEED_BIND");//绑定微信\支付宝的接口
                    params.put("type", type);
                    // For example, type "2" with "abc" typed in the zfb field sends account_number
                    // "abc", while type "1" sends the id stored in wx_id.
                    params.put("account_number", type.equals("1") ? wx_id : bind_no);  //绑定的账号
                    params.put("real_name",bind_name);
                    RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
                    if (params != null) {
                        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                UIHelper.closeLoadingDialog();
                                UIHelper.ToastMessage(mContext, "绑定成功！");
                                // The local record is updated to match what was sent and then
                                // saved, and RESULT_OK lets the opening screen know the binding
                                // changed.
                                BaseApplication.loginReceive.account_type = type;//设置绑定类型

                                if(type.equals("1")) {
                                    BaseApplication.loginReceive.is_wx_id_binding = "1";
                                    BaseApplication.loginReceive.wx_id = wx_id;
                                    BaseApplication.loginReceive.wx_bind_account = wx_id;
                                    BaseApplication.loginReceive.wx_bind_realname = bind_name;
                                }else {
                                    BaseApplication.loginReceive.zfb_bind_account = bind_no;
                                    BaseApplication.loginReceive.zfb_bind_realname = bind_name;
                                }
                                putBean(BaseApplication.loginReceive);  //保存用户信息
                                setResult(RESULT_OK);
                                finish();

                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                UIHelper.closeLoadingDialog();
                                RequstUtil.ShowError(MineSetBindActivity.this, reasonObj);
                            }
                        }));
                    }

                }
                break;
        }
    }

    /**
     * 授权登录微信信息
     *
     * @param wechat
     */
    private void authorize(Platform wechat) {
        // A still valid authorization with a user id skips the sign-in screen and goes straight to
        // the server. Otherwise showUser starts authorization, and the result arrives in
        // onComplete, onError or onCancel.
        if (wechat != null) {
            if (wechat.isAuthValid() && !TextUtils.isEmpty(wechat.getDb().getUserId())) {
                requestBindWxin(wechat.getDb().getUserId(),wechat.getDb().getToken());
            } else {
                wechat.setPlatformActionListener(this);
                // false：使用SSO授权方式
                wechat.SSOSetting(false);
                wechat.showUser(null);
            }
        }
    }

    /**
     * 检查填写的信息；
     *
     * @return
     */
    private boolean checkinfo() {
        // Checks run in order and stop at the first failure with a toast: first the account for
        // the chosen type, then the real name. Example: type "1" with wx_id empty returns false
        // before the name is read.
        boolean isPass = false;
        if (type.equals("1")) {
            if (wx_id.equals("")) {
                UIHelper.ToastMessage(mContext, "请先绑定微信！");
                return isPass;
            }
        } else {
            bind_no = zfb_bind_name.getText().toString();
            if (bind_no.equals("")) {
                UIHelper.ToastMessage(mContext, "请设置支付宝收款账号！");
                return isPass;
            }
        }
        bind_name = name.getText().toString();
        if (bind_name.equals("")) {
            UIHelper.ToastMessage(mContext, "请设置真实姓名！");
        } else {
            isPass = true;
        }

        return isPass;
    }


    @Override
    public void onCancel(Platform arg0, int arg1) {
        //  登录取消
        Message m = new Message();
        // Codes 1, 2 and 3 mark completion, error and cancel for handleMessage.
        m.what = 3;
        m.obj = arg0;
        handler.sendMessage(m);

    }

    /**
     * Created with the no-argument constructor, it posts to the looper of the thread that builds
     * the activity. The toasts and server call in handleMessage therefore run there, not on the
     * thread that delivered the ShareSDK callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 1:
                    //  登录成功
                    Platform p1 = (Platform) m.obj;
                    // If authorization returns no user id, nothing is sent and no message is
                    // shown.
                    if (!TextUtils.isEmpty(p1.getDb().getUserId())) {
                        requestBindWxin(p1.getDb().getUserId(),p1.getDb().getToken());
                    }
                    break;
                case 2:
                    //  登录失败
                    UIHelper.ToastMessage(mContext, "微信授权失败");
                    break;
                case 3:
                    //  登录取消
                    UIHelper.ToastMessage(mContext, "微信授权取消");
                    break;
            }
        }
    };

    @Override
    public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
        //  登录成功
        Message m = new Message();
        m.what = 1;
        m.obj = arg0;
        handler.sendMessage(m);
    }

    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {
        //  登录失败
        Message m = new Message();
        m.what = 2;
        m.obj = arg0;
        handler.sendMessage(m);
    }


    /**
     * 请求绑定微信
     */
    private void requestBindWxin(final String userId, final String access_token){
        // On success, while WeChat is still selected, initbindview runs again and copies the new
        // id into wx_id. account_type is left unchanged, so unless it is already "1" with a stored
        // real name, the label asks for a real name; the payout account is only set by the later
        // confirm.
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BIND_WEIXIN");
        params.put("wx_id", userId);
        params.put("access_token", access_token);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                UIHelper.closeLoadingDialog();
                BaseApplication.loginReceive.is_wx_id_binding = "1";
                BaseApplication.loginReceive.wx_id = userId;
                putBean(BaseApplication.loginReceive);  //保存用户信息
                initbindview();
            }

            @Override
            public void onFailure(Object reasonObj) {
                UIHelper.closeLoadingDialog();
                // Assumes the failure object is an OkHttpException, and shows its getEmsg text as
                // a toast.
                OkHttpException mException = (OkHttpException) reasonObj;
                UIHelper.ToastMessage(mContext, mException.getEmsg());
            }

        }));
    }
}
