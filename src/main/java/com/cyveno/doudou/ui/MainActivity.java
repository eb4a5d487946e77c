package com.cyveno.doudou.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.ui.collect.CollectFragment;
import com.cyveno.doudou.ui.index.IndexFragment;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.info.InfoFragment;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.MineFragment;
import com.cyveno.utils.UIHelper;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.helpdesk.util.Log;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";

    @ViewInject(R.id.tab_index)
    private RadioButton tab_index;
    @ViewInject(R.id.tab_collect)
    private RadioButton tab_collect;
    @ViewInject(R.id.tab_info)
    private RadioButton tab_info;
    @ViewInject(R.id.tab_mine)
    private RadioButton tab_mine;
    @ViewInject(R.id.guide_bar_group)
    public RadioGroup guide_bar_group;
    @ViewInject(R.id.tab_releree)
    private FrameLayout tab_releree;

    @ViewInject(R.id.message_layout)
    private LinearLayout message_layout;
    @ViewInject(R.id.message_amout)
    private TextView message_amout;

    private IndexFragment indexFragment;
    private CollectFragment collectFragment;
    private InfoFragment infoFragment;
    private MineFragment mineFragment;


    private boolean isOnKeyBacking = false;
    private Handler mHandler;

    private static final int TO_ISSUE_REQUESTCODE = 101;
    private static final int TO_LOGIN_REQUESTCODE2 = 102;
    private static final int TO_LOGIN_REQUESTCODE3 = 103;
    private static final int TO_LOGIN_REQUESTCODE4 = 104;
    private static final int TO_LOGIN_REQUESTCODE5 = 105;
    private Toast mBackToast;
    private String defalue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewUtils.inject(this);
        getLoginBean();
        initView();
        initEvent();
        EMClient.getInstance().chatManager().addMessageListener(msgListener);

    }

    private int count;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (count > 0) {
                    message_layout.setVisibility(View.VISIBLE);
                    if (count > 99) {
                        message_amout.setText("99+");
                    } else {
                        message_amout.setText("" + count);
                    }
                } else {

                    message_layout.setVisibility(View.INVISIBLE);

                }

            }
        }
    };

    private void initmessage() {
        count = EMClient.getInstance().chatManager().getUnreadMsgsCount();
        handler.sendEmptyMessage(1);
    }

    EMMessageListener msgListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            //收到消息
            initmessage();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            //收到透传消息
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
            //收到已读回执
        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
            //收到已送达回执
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
            //消息被撤回
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            //消息状态变动
        }
    };

    private void initEvent() {
        guide_bar_group
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (isOnKeyBacking) {
                            isOnKeyBacking = false;
                            if (mBackToast != null) {
                                mBackToast.cancel();
                            }
                        }
                        switch (checkedId) {
                            case R.id.tab_index:
                                switchContent(indexFragment);

                                break;
                            case R.id.tab_collect:
                                if (application.USER_LOGINING) {

                                    switchContent(collectFragment);
                                }
                                break;
                            case R.id.tab_info:
                                if (application.USER_LOGINING) {
                                    switchContent(infoFragment);
                                }
                                break;
                            case R.id.tab_mine:
                                switchContent(mineFragment);
                                break;
                        }

                    }
                });
        tab_index.setChecked(true);
        tab_collect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!application.USER_LOGINING) {
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            intent.putExtra("befrom", "MainActivity");
                            startActivityForResult(intent, TO_LOGIN_REQUESTCODE2);
                        } else {
                            tab_collect.setChecked(true);
                        }
                        break;
                }
                return !application.USER_LOGINING;//未登录时不选中该标签
            }
        });
        tab_releree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (application.USER_LOGINING) {
                    Intent intent = new Intent(mContext, IssueGoodsActivity.class);
                    intent.putExtra("befrom", "MainActivity");
                    startActivityForResult(intent, TO_ISSUE_REQUESTCODE);
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.putExtra("befrom", "MainActivity");
                    startActivityForResult(intent, TO_LOGIN_REQUESTCODE3);
                }
            }
        });
        tab_info.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!application.USER_LOGINING) {
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            intent.putExtra("befrom", "MainActivity");
                            startActivityForResult(intent, TO_LOGIN_REQUESTCODE4);
                        } else {
                            tab_info.setChecked(true);
                        }
                        break;
                }
                return !application.USER_LOGINING;//未登录时不选中该标签
            }
        });
        if (defalue.equals("0")){
            tab_index.setChecked(true);
        }


    }

    /**
     * 启动Activity
     *
     * @param mContext
     * @param defineIndex
     */
    public static void actionStart(Context mContext, String defineIndex) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("index", defineIndex);
        mContext.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            defalue = intent.getStringExtra("index");
        } catch (Exception e) {
            defalue = "0";
        }
        if (defalue != null && defalue.equals("0")) {
            tab_index.setChecked(true);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (tab_collect.isChecked() && CollectFragment.wv.canGoBack()) {
                CollectFragment.wv.goBack();
            } else {
                // 3秒内再按一次返回键退出
                mHandler = new Handler(Looper.getMainLooper());
                if (isOnKeyBacking) {
                    mHandler.removeCallbacks(onBackTimeRunnable);
                    if (mBackToast != null) {
                        mBackToast.cancel();
                    }

                    finish();

                } else {
                    isOnKeyBacking = true;
                    if (mBackToast == null) {
                        mBackToast = Toast.makeText(mContext,
                                getString(R.string.center_quitapp),
                                3000);
                    }
                    mBackToast.show();
                    mHandler.postDelayed(onBackTimeRunnable, 3000);
                }
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;

    }

    private Runnable onBackTimeRunnable = new Runnable() {
        @Override
        public void run() {
            isOnKeyBacking = false;
            if (mBackToast != null) {
                mBackToast.cancel();
            }
        }
    };


    /**
     * 切换Fragment
     *
     * @param fragment
     */
    private void switchContent(Fragment fragment) {
        UIHelper.closeNoToast();
        FragmentManager mManager = getSupportFragmentManager();
        FragmentTransaction mTransaction = mManager.beginTransaction();
        mTransaction.replace(R.id.main_fragment, fragment);
        mTransaction.commitAllowingStateLoss();
    }

    private void initView() {
        indexFragment = new IndexFragment();
        collectFragment = new CollectFragment();
        infoFragment = new InfoFragment();
        mineFragment = new MineFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("TAG", "==MainActivity==");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TO_ISSUE_REQUESTCODE:
                    boolean issucces = data.getBooleanExtra("issucces", true);
                    if (!issucces) { //未完成发布的宝贝已帮您自动保存在待卖清单内
                        UIHelper.ToastMessageLong(mContext,
                                "未完成发布的宝贝已帮您自动保存在待卖清单内");
                    } else {

                        if (tab_index.isChecked()) indexFragment.onRefreshData(); else tab_index.setChecked(true);//首页已显示时刷新，新宝贝才出现
                    }
                    break;
                case TO_LOGIN_REQUESTCODE2:
                    tab_collect.setChecked(true);
                    break;
                case TO_LOGIN_REQUESTCODE3:
                    Intent intent = new Intent(mContext, IssueGoodsActivity.class);
                    intent.putExtra("befrom", "MainActivity");
                    startActivityForResult(intent, TO_ISSUE_REQUESTCODE);
                    break;
                case TO_LOGIN_REQUESTCODE4:
                    tab_info.setChecked(true);
                    break;
                case TO_LOGIN_REQUESTCODE5:
                    tab_mine.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        EMClient.getInstance().chatManager().removeMessageListener(msgListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (ChatClient.getInstance().isLoggedInBefore()) {
            initmessage();
        } else {
            count = 0;
            message_layout.setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }
}
