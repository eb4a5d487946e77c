package com.cyveno.doudou.ui;

import android.content.Intent;
import android.os.Bundle;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.utils.UIHelper;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.easeui.ui.EaseChatFragment;

public class InfoActivity extends BaseActivity {
    private String username;
    private String linkname  ;
    private String user_head  ;
    private String myname  ;
    private String my_head ;
    public static final String TAG = "InfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        username=getIntent().getStringExtra("username");
        linkname=getIntent().getStringExtra("linkname");
        user_head=getIntent().getStringExtra("user_head");
        myname=getIntent().getStringExtra("myname");
        my_head=getIntent().getStringExtra("my_head");

        if (savedInstanceState != null) return; // 重建时原聊天界面（或未完成的登录）已恢复
        if (ChatClient.getInstance().isLoggedInBefore()) {
            initView();
        } else {
            UIHelper.ToastMessage(mContext, "环信登录信息失效，请重新登录！");
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra("befrom", "InfoActivity");
            startActivityForResult(intent, 100);
        }

    }

    private void initView() {
        EaseChatFragment chatFragment = new EaseChatFragment();
        Bundle args = new Bundle();
        args.putInt("chatType", 1);
        args.putString("userId", username);
        args.putString("linkname", linkname);
        args.putString("user_head", user_head);
        args.putString("myname", myname);
        args.putString("my_head", my_head);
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
