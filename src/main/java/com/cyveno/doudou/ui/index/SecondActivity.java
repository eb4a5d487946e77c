/*
 * Shows a web page in a WebView, passing the session id (empty when not logged in) and the school
 * id as query parameters. A progress bar follows page loading. Links on the same host as the start
 * URL stay in the WebView, while others go to an outside ACTION_VIEW handler. A script object
 * named "obj" lets the page close this screen or open a goods detail screen.
 */
package com.cyveno.doudou.ui.index;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SecondActivity extends BaseActivity {
    @ViewInject(R.id.wv1)
    private WebView wv;
    @ViewInject(R.id.myProgressBar)
    private ProgressBar myProgressBar;
    private Context mContext;
    private String url = "";
    private String user_id = "";
    private String school_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ViewUtils.inject(this);
        findViewById(R.id.view).setVisibility(View.GONE);
        mContext = this;
        school_id = getIntent().getStringExtra("school_id");
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void init() {
        // user_id stays empty unless the user is logged in and a login record exists.
        if (application.USER_LOGINING && BaseApplication.loginReceive != null) {
            user_id = BaseApplication.loginReceive.sessionid;
        }
        url = "http://203.0.113.10/ms/index.shtml?sid=" + user_id + "&school_id=" + school_id;
        // If the built URL fails the pattern check, nothing is loaded and a page-not-found toast
        // is shown.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            wv.loadUrl(url);
            wv.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar hides at 100 and otherwise reappears if hidden, showing the current
                    // percentage.
                    if (newProgress == 100)
                        myProgressBar.setVisibility(View.GONE);
                    else {
                        if (View.GONE == myProgressBar.getVisibility())
                            myProgressBar.setVisibility(View.VISIBLE);
                        myProgressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            //先启用JavaScript
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setTextZoom(100);
            //设置本地调用对象及其接口
            wv.addJavascriptInterface(new JavaScriptInterface(), "obj");
            wv.setWebViewClient(new WebViewClient() {
                // Returning true in both branches means the WebView never navigates on its own.
                // Same-site links are loaded explicitly, and others are handed to another app,
                // with a toast if none can open them.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isSiteUrl(url)) {
                        view.loadUrl(url);// 在当前的webview中跳转到新的url
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            UIHelper.ToastMessage(mContext, "网页不存在！");
                        }
                    }
                    return true;
                }
            });
        } else UIHelper.ToastMessage(mContext, "网页不存在！");
    }

    /**
     * Compares against the start URL held in the field url. Example: an https link on the same
     * host is accepted, while a tel: link, a null target or another host is rejected.
     */
    private boolean isSiteUrl(String target) {
        if (target == null) {
            return false;
        }
        Uri base = Uri.parse(url);
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme();
        return base.getHost() != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    class JavaScriptInterface {
        public JavaScriptInterface() {
        }

        @JavascriptInterface
        public void backAction() {
            finish();
        }

        @JavascriptInterface
        public void toGoodsDetailAction(String goods_id, String coverPicUrl, String saleType) {
            Intent intent = new Intent(mContext, GoodsDetailActivity.class);
            intent.putExtra("goods_id", goods_id);
            intent.putExtra("saleType", saleType);
            startActivityForResult(intent, 100);
        }
    }
}
