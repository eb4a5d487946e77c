/*
 * Shows another user's profile page in a WebView and lets the viewer follow, chat with, block,
 * report or share that user. onCreate reads the target user's id, nickname, chat username and
 * avatar from the Intent and loads the page. init then compares the target id with the logged-in
 * user's id to choose between a share-only view and the full action bar. Follow state (isgz) and
 * block state (blackmine, blackother) are string flags that are read from and sent to one service
 * endpoint and updated in the network callbacks, and the click handlers read them to choose the
 * next request type. Actions that need a session open LoginActivity for a result, and
 * onActivityResult either re-runs init or resumes a pending report.
 */
package com.cyveno.doudou.ui.index;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.view.popupwindow.NewOldWindow;
import com.cyveno.doudou.view.popupwindow.ReportWindow;
import com.cyveno.doudou.view.popupwindow.UserDetailPopupWindow;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

/**
 * 用来点击头像进入的用户信息页面
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "UserDetailActivity";// 标记

    /**
     * Profile page address built in initview; isPageHost compares every clicked link's host
     * against it, so it must be set before the page can navigate.
     */
    private String url = "";
    /**
     * Public address placed in the share content, kept apart from the address the WebView loads.
     */
    private String shareurl = "";
    /**
     * Follow flag, "1" when the viewer follows the target; it stays empty until the type "3" query
     * answers, and OnClick treats anything but "1" as not followed, so a tap then sends type "1".
     */
    private String isgz = "";
    @ViewInject(R.id.myProgressBar)
    private ProgressBar myProgressBar;

    @ViewInject(R.id.wv1)
    private WebView wv;

    @ViewInject(R.id.guanzhu)
    private TextView guanzhu;

    @ViewInject(R.id.right_image)
    private ImageView right_image;

    @ViewInject(R.id.user_layout)
    private LinearLayout user_layout;

    /**
     * Target user's id from the "userid" extra; init calls equals on it, and both page addresses
     * are built from it.
     */
    private String userid = "";
    private String nickname = "";
    private String easemob_username = "";
    private String head_pic_url = "";
    /**
     * Logged-in user's id, filled by init only when a session and loginReceive exist; otherwise it
     * stays empty and only an empty userid would match it.
     */
    private String sellerid = "";
    /**
     * "1" means the viewer has blocked the target (blackmine) or the target has blocked the viewer
     * (blackother); both start at "0", so chat is allowed until a check says otherwise.
     */
    private String blackmine = "0";
    private String blackother = "0";

    /**
     * Non-null only while the more-actions popup is open; OnClick, onPause and the popup's own
     * listener each dismiss it and reset it to null, so the next tap builds a fresh one.
     */
    private UserDetailPopupWindow userWindow = null;// 个人主页更多
    private ReportWindow menuWindow;
    /**
     * Pending report target, set by the popup's report option (type "1" with the target user id)
     * or by the page through toReportPage, and read later by onClick and by onActivityResult for
     * request 105.
     */
    private String business_type = "", business_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail);
        ViewUtils.inject(this);
        userid = getIntent().getStringExtra("userid");
        nickname = getIntent().getStringExtra("nickname");
        initTitile(nickname);
        easemob_username = getIntent().getStringExtra("easemob_username");
        head_pic_url = getIntent().getStringExtra("head_pic_url");

        // initview runs after userid has been read, because both page addresses are built from it.
        initview();
        init();
    }

    /**
     * Chooses between the own-profile and other-profile views; for another user while logged in,
     * it fires two type "3" queries for block and follow state. It runs again after a successful
     * login, so sellerid, the layout and both queries refresh with the new session.
     */
    private void init() {
        if (application.USER_LOGINING) {
            if (BaseApplication.loginReceive != null)
                sellerid = BaseApplication.loginReceive.user_id;
        }
        if (userid.equals(sellerid)) {
            initTitileRightImage(R.drawable.navbar_share);
            user_layout.setVisibility(View.GONE);// 隐藏
        } else {
            initTitileRightImage(R.drawable.icon_more2);
            user_layout.setVisibility(View.VISIBLE);// 显示
            if (application.USER_LOGINING) {
                sendrequest("3");// 是否有拉黑
                initgz("3");// 是否有关注
            }
        }
    }

    /**
     * Posts MY_FRIEND_EDIT with type 1 follow, 2 unfollow or 3 query, and the callback branches on
     * the captured type. For 1 and 2 it does not read the body: it flips isgz and the label.
     * Example: isgz "1", tap, type "2" is sent, and on success isgz becomes "0" and the label
     * shows 关注.
     */
    private void initgz(final String type) {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_FRIEND_EDIT");
        params.put("user_ids", userid);
        params.put("type", type);// 判断是否关注3,取消关注2,关注1

        RequstUtil.setNameValuePair(params, mContext,
                BaseApplication.loginReceive);

        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest(
                    "http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            // initgz opens no loading dialog itself; when init fires it together
                            // with sendrequest("3"), this call can close the dialog that
                            // sendrequest opened.
                            UIHelper.closeLoadingDialog();
                            if (type.equals("3")) {
                                try {
                                    JSONObject jsonObject = JsonUtils
                                            .getJsonObject(responseObj
                                                    .toString());
                                    isgz = JsonUtils.getJsonValueToKey(
                                            jsonObject, "iscollect");

                                    // Any value other than "1" shows the follow label.
                                    if (isgz.equals("1")) {
                                        guanzhu.setText("取消关注");
                                    } else {
                                        guanzhu.setText("关注");
                                    }

                                } catch (OkHttpException e) {
                                    e.printStackTrace();
                                }

                            } else if (type.equals("2")) {
                                isgz = "0";
                                guanzhu.setText("关注");
                                UIHelper.ToastMessage(mContext, "取消关注该商家成功！");
                            } else {
                                isgz = "1";
                                guanzhu.setText("取消关注");
                                UIHelper.ToastMessage(mContext, "恭喜您已成功关注！");
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(UserDetailActivity.this,
                                    reasonObj);
                        }
                    }));
        }

    }

    /**
     * The page loads only if the built address matches Patterns.WEB_URL; otherwise a toast is
     * shown and no client, setting or script bridge is attached.
     */
    private void initview() {
        url = "http://203.0.113.10/client/detail.shtml?cid=" + userid;
        shareurl = "http://www.marketplace.example/client/detail.shtml?cid=" + userid;
        if (Patterns.WEB_URL.matcher(url).matches()) {
            wv.loadUrl(url);
            wv.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar hides at 100 and reappears on the next load's first lower value.
                    // Example: 30 makes it visible at 30, and 100 hides it.
                    if (newProgress == 100) {
                        myProgressBar.setVisibility(View.GONE);
                    } else {
                        if (View.GONE == myProgressBar.getVisibility()) {
                            myProgressBar.setVisibility(View.VISIBLE);
                        }
                        myProgressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }

            });

            // With no cache, each visit fetches the page fresh; JavaScript is needed for the page
            // to call the bridge registered below.
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 网页自适应
            wv.getSettings().setLoadWithOverviewMode(true);
            // Fixes the page text zoom at 100 percent.
            wv.getSettings().setTextZoom(100);

            // Exposes JavaScriptInterface to page script under the name obj; only its
            // @JavascriptInterface methods can be called.
            wv.addJavascriptInterface(new JavaScriptInterface(), "obj");

            wv.setWebViewClient(new WebViewClient() {
                // Links that are http or https on the page's own host load inside this WebView,
                // and any other link goes to an ACTION_VIEW Intent. Returning true in both cases
                // means the WebView never navigates by itself. If no app can handle the Intent,
                // the exception is printed and nothing opens. Example: a tel: link goes outside
                // the app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isPageHost(url)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }

            });
        } else {
            UIHelper.ToastMessage(mContext, "网页不存在！");
        }
    }

    /**
     * Returns true only for an http or https scheme (case-insensitive) whose host equals the
     * loaded page's host, ignoring case; port and path are not compared, and links without a host,
     * such as mailto, give false.
     */
    private boolean isPageHost(String link) {
        Uri target = Uri.parse(link);
        String scheme = target.getScheme();
        String host = target.getHost();
        String pageHost = Uri.parse(url).getHost();
        return scheme != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(pageHost);
    }

    /**
     * 显示举报弹窗
     */
    private void showMenuWindow() {
        // Any ReportWindow already shown under the same tag is removed in the same transaction,
        // and the new one is put on the back stack so Back pops it. This activity is passed to
        // newInstance, and onClick below dismisses menuWindow.
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        Fragment prev = getSupportFragmentManager()
                .findFragmentByTag(ReportWindow.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        menuWindow = ReportWindow.newInstance(this);
        menuWindow.show(ft, ReportWindow.TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first; only when there is no earlier page does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * xUtils binds these three views. Each action needs a session; without one, LoginActivity
     * opens with request 100, and on RESULT_OK onActivityResult re-runs init.
     */
    @OnClick({ R.id.right_image, R.id.hello, R.id.guanzhu })
    private void OnClick(View view) {
        switch (view.getId()) {
        case R.id.guanzhu:
            if (application.USER_LOGINING) {
                // The current follow flag decides whether this tap unfollows (type "2") or follows
                // (type "1").
                if (isgz.equals("1")) {
                    initgz("2");
                } else {
                    initgz("1");
                }
            } else {
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("befrom", "UserDetailActivity");
                startActivityForResult(intent, 100);
            }

            break;
        case R.id.hello:
            if (application.USER_LOGINING) {
                // Chat needs the viewer's own chat username; sendrequest2 then fetches fresh block
                // flags before any chat screen opens.
                if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
                    sendrequest2();// 聊天前的判断
                } else {
                    UIHelper.ToastMessage(mContext,
                            "对不起，您还没有注册环信账号，不能接发消息！");
                }
            } else {
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("befrom", "UserDetailActivity");
                startActivityForResult(intent, 100);
            }
            break;

        case R.id.right_image:
            if (application.USER_LOGINING) {
                // On the viewer's own profile this button shares; otherwise it toggles the popup,
                // so a second tap while it is open closes it.
                if (userid.equals(sellerid)) {
                    this.setShare(mContext, "偷偷分享一个人给你",
                            "我在兜兜发现一枚闲置达人，快来围观他的主页吧", shareurl,
                            "http://203.0.113.10/pub/pic_show.jsp?file=" + head_pic_url);// 分享
                } else {
                    if (userWindow != null && userWindow.isShowing()) {
                        userWindow.dismiss();
                        userWindow = null;
                    } else
                        showPopupWindow();
                }
            } else {
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("befrom", "UserDetailActivity");
                startActivityForResult(intent, 100);
            }
            break;
        }
    }

    /**
     * popWindow
     */
    private void showPopupWindow() {
        // Click types: "3" shares and "4" reports. Any other type goes to sendrequest and to the
        // EMClient blacklist, where "1" blocks and "2" unblocks. The local blacklist change runs
        // at once and does not wait for the server reply. Example: "1" posts type 1 and calls
        // addUserToBlackList(easemob_username, false).
        userWindow = new UserDetailPopupWindow(mContext, blackmine);
        userWindow
                .setClickListener(new UserDetailPopupWindow.OnClickListener() {

                    @Override
                    public void onPopClick(String clickType) {
                        if (clickType.equals("3")) {
                            setShare(mContext, "偷偷分享一个人给你",
                                    "我在兜兜发现一枚闲置达人，快来围观他的主页吧", shareurl,
                                    "http://203.0.113.10/pub/pic_show.jsp?file=" + head_pic_url);// 分享
                        } else if (clickType.equals("4")) {
                            business_type = "1";
                            business_id = userid;

                            // Without a session, request 105 is used so that after login
                            // onActivityResult opens ReportActivity with the business fields saved
                            // above.
                            if (application.USER_LOGINING) {
                                Bundle bundle = new Bundle();
                                bundle.putString("business_type", business_type);
                                bundle.putString("business_id", business_id);
                                UIHelper.startActivity(mContext,
                                        ReportActivity.class, bundle);

                            } else {
                                Intent intent = new Intent(mContext,
                                        LoginActivity.class);
                                intent.putExtra("befrom", "UserDetailActivity");
                                startActivityForResult(intent, 105);
                            }
                        } else {
                            sendrequest(clickType);
                            // An EMClient failure is only printed; blackmine is still updated by
                            // the sendrequest callback.
                            try {
                                if (clickType.equals("2")) {//取消拉黑
                                    EMClient.getInstance().contactManager()
                                            .removeUserFromBlackList(easemob_username);
                                }
                                if (clickType.equals("1")) {//拉黑
                                    EMClient.getInstance().contactManager()
                                            .addUserToBlackList(easemob_username, false);
                                }

                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }
                        }
                        // The popup closes after every option, and the null reset lets the next
                        // tap on the right button create a new one.
                        userWindow.dismiss();
                        userWindow = null;
                    }
                });
        userWindow.showAsDropDown(right_image);
    }

    @Override
    public void onPause() {
        // The popup is closed when the activity leaves the foreground, and the reference is
        // cleared so that OnClick reopens it on the next tap.
        if (userWindow != null && userWindow.isShowing()) {
            userWindow.dismiss();
            userWindow = null;
        }
        super.onPause();
    }

    /**
     * 判断聊天信息
     */
    private void sendrequest2() {

        // Queries both block flags with type "3" before every chat attempt, so changes made since
        // init are seen. Both success and failure continue to initchat; after a failure or parse
        // error, the last known flags are used, which are the initial "0" if they were never
        // fetched.
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");
        params.put("user_ids", userid);
        params.put("type", "3");// 判断是否聊天

        RequstUtil.setNameValuePair(params, mContext,
                BaseApplication.loginReceive);

        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest(
                    "http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            try {
                                JSONObject jsonObject = JsonUtils
                                        .getJsonObject(responseObj.toString());

                                blackmine = JsonUtils.getJsonValueToKey(
                                        jsonObject, "blackmine");
                                blackother = JsonUtils.getJsonValueToKey(
                                        jsonObject, "blackother");
                                initchat();
                            } catch (OkHttpException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            initchat();
                        }
                    }));
        }

    }

    /**
     * The viewer's own block is checked first, so when both flags are "1" the message about the
     * viewer's block is the one shown. Otherwise InfoActivity opens with both parties' chat names,
     * nicknames and avatars.
     */
    protected void initchat() {
        if (blackmine.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
        } else if (blackother.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("username", easemob_username);
            bundle.putString("linkname", nickname);
            bundle.putString("user_head", head_pic_url);
            bundle.putString("myname", BaseApplication.loginReceive.nickname);
            bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
            UIHelper.startActivity(mContext, InfoActivity.class, bundle);
        }
    }

    /**
     * 个人中心更多
     * 
     */
    private void sendrequest(final String type) {
        // Posts MY_BLACKLIST_EDIT with type 1 block, 2 unblock, 3 query or 4 report. The loading
        // dialog opened here is closed in both callbacks. Type "3" reads both flags. Types 1 and 2
        // only set blackmine, without reading the body, and "4" only shows a toast. Any other type
        // just closes the dialog.
        UIHelper.showLoadingDialog(mContext);

        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");
        params.put("user_ids", userid);
        params.put("type", type);// 取消拉黑，是否拉黑

        RequstUtil.setNameValuePair(params, mContext,
                BaseApplication.loginReceive);

        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest(
                    "http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            if (type.equals("3")) {
                                try {
                                    JSONObject jsonObject = JsonUtils
                                            .getJsonObject(responseObj
                                                    .toString());

                                    blackmine = JsonUtils.getJsonValueToKey(
                                            jsonObject, "blackmine");
                                    blackother = JsonUtils.getJsonValueToKey(
                                            jsonObject, "blackother");
                                } catch (OkHttpException e) {
                                    e.printStackTrace();
                                }

                            } else if (type.equals("2")) {
                                blackmine = "0";
                                UIHelper.ToastMessage(mContext, "您已取消拉黑该用户！");
                            } else if (type.equals("1")) {
                                blackmine = "1";
                                UIHelper.ToastMessage(mContext, "您已成功拉黑该用户！");
                            } else if (type.equals("4")) {
                                UIHelper.ToastMessage(mContext, "您已成功举报该用户！");
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(UserDetailActivity.this,
                                    reasonObj);
                        }
                    }));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Request 105 resumes the pending report with the saved
        // business fields; any other request re-runs init, which refreshes sellerid, the own or
        // other layout and the state queries for the new session.
        if (resultCode == RESULT_OK) {
            if (requestCode == 105) {
                Bundle bundle = new Bundle();
                bundle.putString("business_type", business_type);
                bundle.putString("business_id", business_id);
                UIHelper.startActivity(mContext, ReportActivity.class, bundle);
            } else {
                init();
            }
        }
    }

    /**
     * 网页调用的接口：商品详情与举报
     */
    class JavaScriptInterface {
        /**
         * Methods called from page script through the obj bridge.
         */
        public JavaScriptInterface() {

        }

        // 关联跳转商品详情
        @JavascriptInterface
        public void toGoodsDetailAction(String goods_id, String coverPicUrl) {
            // Opens the goods screen for the id passed by the page, marking its origin with befrom
            // "1".
            Intent intent = new Intent(mContext, GoodsDetailActivity.class);
            intent.putExtra("goods_id", goods_id);
            intent.putExtra("befrom", "1");
            startActivity(intent);
        }

        @JavascriptInterface
        public void toReportPage(String type, String id) {
            // The report target is stored before the menu is shown, because onClick or
            // onActivityResult reads it later, after the user picks an option.
            business_type = type;
            business_id = id;
            runOnUiThread(new Runnable() {// 网页接口在WebView的线程上调用，弹窗要在主线程显示
                @Override
                public void run() {
                    showMenuWindow();
                }
            });
        }

    }

    /**
     * Opens ReportActivity for the stored report target, or, without a session, opens
     * LoginActivity with request 105 so that onActivityResult resumes the report after login.
     * menuWindow is set only by showMenuWindow and is dismissed in both cases.
     */
    @Override
    public void onClick(View v) {
        if (application.USER_LOGINING) {
            Bundle bundle = new Bundle();
            bundle.putString("business_type", business_type);
            bundle.putString("business_id", business_id);
            UIHelper.startActivity(mContext, ReportActivity.class, bundle);
        } else {
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra("befrom", "UserDetailActivity");
            startActivityForResult(intent, 105);
        }
        menuWindow.dismiss();
    }

}
