/*
 * Shows the user's collected goods as a web page inside a WebView and turns calls made by that
 * page's script into native actions. On each resume, a logged-in address-list request decides
 * whether init loads the page, with the current tab sent as the tag parameter. The page calls the
 * obj interface to go back, view goods detail, search similar goods, order, or contact a seller.
 * Ordering first fetches the goods detail, and contacting first checks the blacklist state.
 * Returning from the detail or order screens with RESULT_OK reloads the page.
 */
package com.cyveno.doudou.ui.collect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.baseclass.BaseFragment;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.GoodsListActivity;
import com.cyveno.doudou.ui.index.Info.GoodsDetailUtil;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddressUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class CollectFragment extends BaseFragment{
    public static final String TAG = CollectFragment.class.getSimpleName();
    /**
     * Being static, the WebView reference is shared by every instance of this class and holds
     * whichever one was injected last.
     */
    @ViewInject(R.id.wv1)
    public static WebView wv;
    @ViewInject(R.id.myProgressBar)
    private ProgressBar myProgressBar;
    @ViewInject(R.id.view)
    private View view;
    private String url = "";
    /**
     * type holds the tab tag last reported by the page and is sent back as tag when the page
     * reloads; it starts at 1 and initView resets it to 1.
     */
    private String type = "1";
     //聊天对象
    private String other_name;//使用名
    /**
     * The seller fields are filled by toContactSeller and read later by initchat, after the
     * asynchronous blacklist check has returned.
     */
    private String other_linkname;//真实姓名
    private String other_user_head;//头像
    private String other_userid;//id

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * backAction posts message 1 here rather than calling goBack from the script's own thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                wv.goBack(); // goBack()表示返回webView的上一页面
            }
        };
    };
    /**
     * blackmine and blackother start at 0 and keep the last values read, so a failed blacklist
     * request reuses the previous seller's result.
     */
    private String blackmine = "0";
    private String blackother = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_web, null);
        // Fields are injected from mView, the layout inflated here, before control returns to the
        // base class.
        ViewUtils.inject(this, mView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initView()
    {
        // On API 19 and later the spacer view gets the status bar height, so the page starts below
        // the bar; older versions hide the spacer.
        if (Build.VERSION.SDK_INT >= 19) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    UIHelper.getStatusBarHeight(mContext));
            view.setLayoutParams(param);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
            type="1";
    }

    /**
     * 加载网页
     */
    private void init(){
        // Without a session id, url keeps its earlier value, and the WEB_URL check then decides
        // whether anything loads. With a session and type 2, the query ends in &tag=2.
        if (BaseApplication.loginReceive != null && BaseApplication.loginReceive.sessionid != null)
            url = "http://203.0.113.10/client/my_collect_see.shtml?sid=" +
                    BaseApplication.loginReceive.sessionid+"&tag="+type;
        if (Patterns.WEB_URL.matcher(url).matches()) {
            wv.loadUrl(url);
            // 进度条
            wv.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (newProgress == 100) {
                        // 网页加载完成
                        myProgressBar.setVisibility(View.GONE);
                    } else {
                        // 加载中
                        if (View.GONE == myProgressBar.getVisibility()) {
                            myProgressBar.setVisibility(View.VISIBLE);
                        }
                        myProgressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            // With caching off, every reload after an order or detail visit fetches the page from
            // the server again.
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
            // 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setTextZoom(100);
            // Exposes a JavaScriptInterface instance to the page as the global obj; only its
            // @JavascriptInterface methods are callable from script.
            wv.addJavascriptInterface(new JavaScriptInterface(), "obj");
            // 如果页面中链接，如果希望点击链接继续在当前browser中响应，
            // 而不是新开Android的系统browser中响应该链接，必须覆盖webview的WebViewClient对象
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links on the same host as url stay in the WebView, and others go to an
                    // external app via ACTION_VIEW. Returning true in both cases stops the
                    // WebView's own navigation. A missing handler app is only logged.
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
     * 链接是否属于当前网页所在的主机
     */
    private boolean isPageHost(String link) {
        // Compares hosts case-insensitively with the page url field; a link without a host, such
        // as a mailto link, yields null and is sent outside.
        String host = Uri.parse(link).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * 去下单
     */
    private void initdata(String goods_id)
    {
        // The loading dialog opened here is closed in both callbacks.
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "GOODS_DETAIL");
        params.put("goods_id",goods_id);
        RequstUtil.setNameValuePair(params,mContext,BaseApplication.loginReceive);
        if(params!=null)
        {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    UIHelper.closeLoadingDialog();
                    final GoodsDetailUtil detailUtil = (GoodsDetailUtil) responseObj;
                    if (detailUtil != null) {
                        IndexGoods mGoodInfo = detailUtil.goods_detail;
                        // Status 4 blocks ordering with a toast. Any other status opens the order
                        // screen with the goods object, and its result returns to onActivityResult
                        // under request code 102.
                        if (mGoodInfo.goods_status.equals("4"))
                            UIHelper.ToastMessage(mContext, "对不起，该商品已被拍下!");
                        else {
                            Intent intent = new Intent(mContext, ComfirmOrderActivity.class);
                            intent.putExtra("goods", mGoodInfo);
                            startActivityForResult(intent, 102);//提交订单
                        }
                    }
                }
                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    RequstUtil.ShowError(getActivity(), reasonObj);
                }
            }, GoodsDetailUtil.class));
        }
    }

    /**
     * 供网页调用的接口
     */
    class JavaScriptInterface {

        public JavaScriptInterface() {
        }

        @JavascriptInterface
        public void backAction() {
            // Only posts message 1; the handler then performs goBack on its own thread.
            handler.sendEmptyMessage(1);
        }
        /**
         * 去下单
         */
        @JavascriptInterface
        public void toOrderConfirm(final String goods_id,String tag) {
            // Each page call first records the tab tag, so a later reload returns to the same tab.
            type=tag;
            getActivity().runOnUiThread(new Runnable() {// 网页接口在WebView的线程上调用，加载框要在主线程显示
                @Override
                public void run() {
                    initdata(goods_id);
                }
            });
        }

        /**
         * 去搜索
         */
        @JavascriptInterface
        public void toSimilarity(String gtype,String tag) {
            type=tag;
            Bundle bundle = new Bundle();
            // The page's gtype is passed under the goods_id key together with an empty school_id.
            bundle.putString("goods_id",gtype);
            bundle.putString("school_id","");
            UIHelper.startActivity(mContext, GoodsListActivity.class, bundle);
        }

        /**
         *商品详情
         */
        @JavascriptInterface
        public void toGoodsDetailAction(String goods_id,String store_img,String tag) {
            type=tag;
            Intent intent = new Intent(mContext, GoodsDetailActivity.class);
            intent.putExtra("goods_id", goods_id);
            // Request code 100: a RESULT_OK from the detail screen reloads this page.
            startActivityForResult(intent, 100);
        }

        /**
         *去聊天
         */
        @JavascriptInterface
        public void toContactSeller(String name,String linkname,String user_head,String seller_id,String tag) {
            type=tag;
            other_name=name;
            other_linkname=linkname;
            other_user_head=user_head;
            other_userid=seller_id;
            // Chat needs the user's own chat username; without one, only a toast appears and no
            // blacklist request is made.
            if(!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username))
                sendrequest();
            else
                UIHelper.ToastMessage(mContext,"对不起，您还没有注册环信账号，不能接发消息！");
        }
    }

    /**
     * 判断是否拉黑对方或被对方拉黑
     */
    private void sendrequest()
    {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");
        params.put("user_ids",other_userid);
        // type 3 with user_ids set to the seller requests the blacklist state, whose blackmine and
        // blackother fields are then checked in initchat.
        params.put("type","3");
        RequstUtil.setNameValuePair(params,mContext,BaseApplication.loginReceive);
        if(params!=null)
        {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    // If parsing throws, initchat is skipped and no chat opens; a failed request
                    // still calls initchat with the last stored flags.
                    try {
                        JSONObject result =  JsonUtils.getJsonObject(responseObj.toString());
                        blackmine=JsonUtils.getJsonValueToKey(result,"blackmine");
                        blackother=JsonUtils.getJsonValueToKey(result,"blackother");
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

    protected void initchat()
    {
        // blackmine is checked first, so when both flags are 1, only the message about your own
        // blacklist shows.
        if (blackmine.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
        } else if (blackother.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
        } else {
            //跳转到聊天界面
            Bundle bundle = new Bundle();
            bundle.putString("username", other_name);
            bundle.putString("linkname", other_linkname);
            bundle.putString("user_head",other_user_head);
            bundle.putString("myname", BaseApplication.loginReceive.nickname);
            bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
                UIHelper.startActivity(mContext, InfoActivity.class, bundle);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity=getActivity();
        // Any request code with RESULT_OK reloads, which covers both 100 and 102; a cancelled
        // return leaves the page as it is.
        if (resultCode == activity.RESULT_OK)
        {
            //重新加载网页
            init();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The address-list response is not read; success triggers init, and a failure also reloads
        // unless its code is 0100, after which ShowLoginExpired handles the reason.
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_CLIENT_ADDR_LIST");
        RequstUtil.setNameValuePair(params,mContext,BaseApplication.loginReceive);
        if(params!=null)
        {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    init();
                }

                @Override
                public void onFailure(Object reasonObj) {
                    OkHttpException okHttpException = (OkHttpException) reasonObj;
                    if(!okHttpException.getEcode().equals("0100"))
                        init();
                    RequstUtil.ShowLoginExpired(CollectFragment.this, reasonObj);
                }
            }, MineAddressUtil.class));
        }
    }
}
