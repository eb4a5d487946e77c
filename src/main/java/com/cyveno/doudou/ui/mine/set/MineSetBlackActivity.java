/*
 * Shows the signed-in user's blacklist and lets them pick entries to remove. initdata posts a
 * MY_BLACKLIST request and rebuilds the adapter from the reply, and the adapter reports back
 * through onCheckChange and oncancleUser. Each removal happens in two places: sendcancle posts
 * MY_BLACKLIST_EDIT with type "2" and the comma-joined user ids held in the shared id field, and
 * the Hyphenate contact manager drops the matching easemob usernames from its own blacklist. A
 * successful server edit calls initdata again, so after each removal the list matches the server.
 */
package com.cyveno.doudou.ui.mine.set;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.mine.set.adapter.BlackUserAdapter;
import com.cyveno.doudou.ui.mine.set.info.BlackUser;
import com.cyveno.doudou.ui.mine.set.info.BlackUserUtil;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的黑名单
 *
 */
public class MineSetBlackActivity extends BaseActivity implements BlackUserAdapter.Onclick {
    /**
     * Current rows. initview creates it empty so the select-all loops have a list before the first
     * reply arrives; it is replaced only when a reply carries a non-null blacklist_list.
     */
    private List<BlackUser> lists;
    /**
     * Passed to every new BlackUserAdapter: 0 after select-all is checked, 1 after it is cleared.
     */
    private int type = 1;//1非全选0全选
    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.all)
    private CheckBox all;
    @ViewInject(R.id.cancle)
    private TextView cancle;
    private BlackUserAdapter adapter;
    /**
     * Rebuilt from the checked rows on each cancel click; sendEMcancle walks this same list.
     */
    private List<BlackUser> select_list;
    /**
     * Comma-separated user ids read by sendcancle; the cancel click sets it for many rows,
     * oncancleUser for one.
     */
    private String id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_black);
        ViewUtils.inject(this);
        // initview must run first because it creates lists, which the select-all listener wired in
        // initevent iterates.
        initview();
        initevent();
        initdata();
    }

    /**
     * 方法：控件事件绑定
     */
    private void initevent() {
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each branch sets ischeck on every row, builds a new adapter with the new type
                // instead of notifying the old one, and enables or disables the cancel button to
                // match.
                if (isChecked) {
                    type = 0;
                    for (BlackUser bu : lists) {
                        bu.ischeck = true;
                    }
                    adapter = new BlackUserAdapter(mContext, lists, type, MineSetBlackActivity.this);
                    listview.setAdapter(adapter);
                    cancle.setClickable(true);
                    cancle.setBackground(getResources().getDrawable(R.drawable.btn_bgbw_yellow));
                } else {
                    type = 1;
                    for (BlackUser bu : lists) {
                        bu.ischeck = false;
                    }
                    cancle.setClickable(false);
                    cancle.setBackgroundColor(getResources().getColor(R.color.btn_gray));
                    adapter = new BlackUserAdapter(mContext, lists, type, MineSetBlackActivity.this);
                    listview.setAdapter(adapter);
                }
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the checked rows; for ids 12 and 34 the loop below yields id "12,34".
                select_list = new ArrayList<>();
                for (BlackUser bu : lists) {
                    if (bu.ischeck) {
                        select_list.add(bu);
                    }
                }
                if (select_list.size() != 0) {
                    id = "";
                    for (int i = 0; i < select_list.size(); i++) {
                        if (i != 0) {
                            id += ",";
                        }
                        id += select_list.get(i).user_id;
                    }
                    // Starts the server edit and the Hyphenate removal together; the Hyphenate
                    // calls do not wait for the server reply.
                    sendcancle();
                    sendEMcancle();
                } else {
                    UIHelper.ToastMessage(mContext, "请选择需要取消拉黑的用户！");
                }
            }
        });
        // setOnClickListener makes the view clickable, so the button is disabled after the
        // listener is attached; only the select-all checkbox enables it again.
        cancle.setClickable(false);
    }

    /**
     * Removes each selected user's easemob username from the Hyphenate blacklist; a
     * HyphenateException for one user is logged and the loop continues with the next.
     */
    protected void sendEMcancle() {
        for (BlackUser bu : select_list) {
            try {
                EMClient.getInstance().contactManager().removeUserFromBlackList(bu.easemob_username);
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 方法：取消拉黑
     */
    private void sendcancle() {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");
        params.put("user_ids", id);
        params.put("type", "2");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            UIHelper.ToastMessage(mContext, "取消拉黑成功！");
                            // Reloads the list so removed users disappear; type is unchanged, so
                            // the new adapter keeps the current select mode.
                            initdata();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(MineSetBlackActivity.this, reasonObj);
                        }
                    }));
        }
    }

    /**
     * 方法：获取黑名单列表
     */
    private void initdata() {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST");
        // pageNow and pageSize are inherited from BaseActivity; only this one page is requested.
        params.put("page_now", pageNow + "");
        params.put("page_size", pageSize + "");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            BlackUserUtil util = (BlackUserUtil) responseObj;
                            // A null reply or null list keeps the previous rows, but the adapter
                            // is still rebuilt.
                            if (util != null && util.blacklist_list != null) {
                                lists = util.blacklist_list;
                            }
                            adapter = new BlackUserAdapter(mContext, lists, type, MineSetBlackActivity.this);
                            listview.setAdapter(adapter);
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(MineSetBlackActivity.this, reasonObj);
                        }
                    }, BlackUserUtil.class));
        }
    }

    /**
     * 方法：初始化控件
     */
    private void initview() {
        initTitile("黑名单");
        lists = new ArrayList<>();
    }

    @Override
    public void onCheckChange() {
        // Only clears select-all when no row is checked and never sets it. Clearing it fires the
        // select-all listener, which unchecks every row (all already unchecked), disables cancel
        // and rebuilds the adapter.
        boolean anyChecked = false;
        List<BlackUser> items = adapter.getData();
        for (BlackUser user : items) {
            if (user.ischeck) {
                anyChecked = true;
            }
        }
        if (!anyChecked) {
            all.setChecked(false);
        }
    }

    /**
     * Single-row removal from the adapter: overwrites id with this one user id, drops the user
     * from the Hyphenate blacklist first, then posts the server edit.
     */
    @Override
    public void oncancleUser(String user_id, String easemob_username) {
        id = user_id;
        try {
            EMClient.getInstance().contactManager().removeUserFromBlackList(easemob_username);
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
        sendcancle();
    }
}
