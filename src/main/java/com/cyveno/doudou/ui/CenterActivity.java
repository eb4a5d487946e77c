package com.cyveno.doudou.ui;

import android.content.Intent;
import android.os.Bundle;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.utils.UIHelper;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.easeui.ui.ChatFragment;

public class CenterActivity extends BaseActivity {
    public static final String TAG = "CenterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        if (savedInstanceState != null) return; // 重建时原聊天界面（或未完成的登录）已恢复
        if (ChatClient.getInstance().isLoggedInBefore()) {
            initView();
        } else {
            UIHelper.ToastMessage(mContext, "环信登录信息失效，请重新登录！");
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra("befrom", "CenterActivity");
            startActivityForResult(intent, 100);
        }

    }

    private void initView() {
        ChatFragment chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("extra_service_im_number", "kf1");
        args.putString("linkname", BaseApplication.loginReceive.nickname);
        args.putString("user_head", "http://203.0.113.1/pub/pic_show.jsp?file=" + BaseApplication.loginReceive.mypic_url);
        chatFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, chatFragment).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 100) return; // 聊天界面自己的请求（图片、拍照）已交给它处理
        if (resultCode == RESULT_OK) {
            initView();
        } else {
            finish();
        }
    }
}
