/*
 * Reads the phone's contacts, sends their mobile numbers to the server, and lists the matching app
 * users so the signed-in user can follow them. The chain runs from onCreate through initview to
 * getPhoneContacts. That method collects normalized, de-duplicated numbers into phone_no and then
 * calls initdata, which posts them as one comma-joined MY_ADDRESSBOOK_LIST request. The reply
 * fills lists with users who are neither the current user nor already followed. The adapter
 * reports check changes through onCheckChange, which rebuilds select_list and the button state;
 * the button then posts MY_FRIEND_EDIT with type "1" for those users.
 */
package com.cyveno.doudou.ui.mine.set;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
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
import com.cyveno.doudou.ui.mine.set.adapter.PhoneAdapter;
import com.cyveno.doudou.ui.mine.set.info.PhoneUtil;
import com.cyveno.doudou.ui.mine.set.info.UserPhone;
import com.cyveno.utils.FinanceHelper;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的手机通讯录(用于推荐关注)
 *
 */
public class MineSetPhoneListActivity extends BaseActivity implements PhoneAdapter.Onclick {
    private PhoneAdapter adapter;
    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.all)
    private CheckBox all;
    @ViewInject(R.id.cancle)
    private TextView cancle;
    /**
     * Only ever appended to, in the address-book reply; the reply is requested once each time the
     * screen is created.
     */
    private List<UserPhone> lists;
    private String id = "";
    /**
     * Rebuilt only in onCheckChange; the cancel button and sendcancle read it as it was last built
     * there.
     */
    private List<UserPhone> select_list;
    /**
     * Unique normalized mobile numbers from the contacts, in cursor order.
     */
    private List<String> phone_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_phonelist);
        ViewUtils.inject(this);
        initview();
        initevent();
    }

    /**
     * 方法：获取手机通讯录列表
     */
    private void getPhoneContacts() {
        ContentResolver resolver = mContext.getContentResolver();

        // 获取手机联系人
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String PhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Strips dashes and spaces, then keeps only the last 11 characters of longer strings:
            // "+86 139-0000-1111" becomes "+8613900001111" (14 characters) and then "13900001111".
            PhoneNumber = PhoneNumber.replace("-", "");
            PhoneNumber = PhoneNumber.replace(" ", "");
            if (!TextUtils.isEmpty(PhoneNumber) && PhoneNumber.length() > 11) {
                PhoneNumber = PhoneNumber.substring(PhoneNumber.length() - 11, PhoneNumber.length());
            }
            // Keeps only numbers that pass FinanceHelper.isMobileNO, and each number once even
            // when several contacts share it.
            if (!TextUtils.isEmpty(PhoneNumber) && FinanceHelper.isMobileNO(PhoneNumber)) {
                if (!phone_no.contains(PhoneNumber)) {
                    phone_no.add(PhoneNumber);
                }
            }
        }
        cursor.close();
        // The server lookup starts only after every contact row has been read; with no valid
        // numbers the request still goes out with an empty mobile_phone.
        initdata();
    }

    /**
     * 方法：初始化转态控件事件
     */
    private void initevent() {
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Does nothing while the list is empty. It sets ischeck on the existing rows and
                // notifies the same adapter; select_list is not updated here.
                if (lists.size() > 0) {
                    if (isChecked) {
                        for (UserPhone bu : lists) {
                            bu.ischeck = true;
                        }
                        cancle.setClickable(true);
                        cancle.setBackground(getResources().getDrawable(R.drawable.btn_bgbw_yellow));
                        adapter.notifyDataSetChanged();
                    } else {
                        for (UserPhone bu : lists) {
                            bu.ischeck = false;
                        }
                        cancle.setClickable(false);
                        cancle.setBackgroundColor(getResources().getColor(R.color.btn_gray));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a toast instead of sending a request when select_list holds nothing.
                if (select_list.size() == 0) {
                    UIHelper.ToastMessage(mContext, "请选择您要关注的用户！");
                } else {
                    sendcancle();
                }
            }
        });
        cancle.setClickable(false);
    }

    /**
     * 方法：关注指定用户
     */
    private void sendcancle() {
        // Joins the selected user ids into user_ids, for example "7,9" for ids 7 and 9;
        // MY_FRIEND_EDIT with type "1" follows them.
        id = "";
        for (int i = 0; i < select_list.size(); i++) {
            if (i != 0) {
                id += ",";
            }
            id += select_list.get(i).user_id;
        }
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_FRIEND_EDIT");
        params.put("user_ids", id);
        params.put("type", "1");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            // The list is not reloaded after a follow, so the followed users stay
                            // on screen.
                            UIHelper.ToastMessage(mContext, "恭喜您已成功关注！");
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(MineSetPhoneListActivity.this, reasonObj);
                        }
                    }));
        }
    }

    /**
     * 方法：获取通讯录列表
     */
    private void initdata() {
        // Builds the comma-joined number string, for example "13900001111,13900002222" for two
        // numbers.
        String no = "";
        for (int i = 0; i < phone_no.size(); i++) {
            if (i != 0) {
                no += ",";
            }
            no += phone_no.get(i);

        }
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_ADDRESSBOOK_LIST");
        params.put("mobile_phone", no);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            PhoneUtil util = (PhoneUtil) responseObj;
                            if (util != null && util.addressbook_list != null) {
                                for (UserPhone us : util.addressbook_list) {
                                    // Skips a user when the current user's easemob username
                                    // contains that user's mobile_phone, and also when
                                    // is_my_friend equals "1".
                                    if (!BaseApplication.loginReceive.easemob_username.contains(us.mobile_phone)) {//直接排除自己
                                        if (!us.is_my_friend.equals("1")) {//直接排除自己已关注的人
                                            lists.add(us);
                                        }
                                    }
                                }
                            }
                            adapter = new PhoneAdapter(mContext, lists, MineSetPhoneListActivity.this);
                            listview.setAdapter(adapter);
                            // Sets "detail_phone" to true in "basic_set.db" after the first
                            // successful load; later loads find it already set and skip the write.
                            updateBasicSetInfo();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(MineSetPhoneListActivity.this, reasonObj);
                        }
                    }, PhoneUtil.class));
        }
    }

    /**
     * 方法：初始化控件
     */
    private void initview() {
        initTitile("手机通讯录");
        lists = new ArrayList<>();
        select_list = new ArrayList<>();
        phone_no = new ArrayList<>();
        // Starts the contact read and the server request directly from initview, so the three
        // lists above must exist before this call.
        getPhoneContacts();
    }

    /**
     * 方法：更新基础设置表
     */
    private void updateBasicSetInfo() {
        SharedPreferences preferences = getSharedPreferences("basic_set.db", Activity.MODE_PRIVATE);
        if (!preferences.getBoolean("detail_phone", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("detail_phone", true);
            editor.commit();
        }
    }

    @Override
    public void onCheckChange() {
        // Enables the button with the selected colour as soon as one row is checked. With none
        // checked it clears select-all and greys the button. With every row checked it sets
        // select-all, whose listener then checks all rows and switches to the yellow drawable.
        // With an empty list both of the last two conditions hold, and the select-all listener
        // ignores the result because lists is empty.
        select_list = new ArrayList<>();
        List<UserPhone> items = adapter.getData();
        for (UserPhone user : items) {
            if (user.ischeck) {
                select_list.add(user);
                cancle.setClickable(true);
                cancle.setBackgroundColor(getResources().getColor(R.color.maintab_text_selected_color));
            }
        }
        if (select_list.size() == 0) {
            all.setChecked(false);
            cancle.setClickable(false);
            cancle.setBackgroundColor(getResources().getColor(R.color.btn_gray));
        }
        if (select_list.size() == items.size()) {
            all.setChecked(true);
        }
    }
}
