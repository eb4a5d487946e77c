/*
 * Help screen that shows the app version and opens either the registration agreement or the in-app
 * customer service chat.
 */
package com.cyveno.doudou.ui.mine.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.login.RegisterInfoActivity;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 帮助
 *
 */
public class MineSetHelpActivity extends BaseActivity {
    @ViewInject(R.id.logo)
    private ImageView logo;
    @ViewInject(R.id.update)
    private TextView update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_help);
        ViewUtils.inject(this);
        initview();
    }

    /**
     * 方法：初始化控件
     */
    private void initview() {
        initTitile("帮助");
        // The label reads "版本 " followed by whatever UIHelper.getCurrentVersion returns.
        update.setText("版本 " + UIHelper.getCurrentVersion(mContext));
    }

    /**
     * 方法：控件监听
     */
    @OnClick({R.id.help, R.id.agreement, R.id.update})
    private void OnClick(View view) {
        switch (view.getId()) {
            case R.id.agreement://注册协议
                UIHelper.startActivity(mContext, RegisterInfoActivity.class);
                break;
            case R.id.help://在线客服
                // The customer service chat opens only when the current login has a non-empty
                // easemob username; otherwise a toast says messages cannot be sent or received.
                if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
                    UIHelper.startActivity(mContext, CenterActivity.class);
                } else {
                    UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
                }
                break;
            default:
                break;
        }
    }
}
