/*
 * Shows a web page given by the url extra. The address is checked against Patterns.WEB_URL before
 * anything loads, and a progress bar tracks loading. Every link opens inside the same WebView, and
 * the back key steps back through page history before closing. Subclasses can change the layout
 * through layout(), which must still provide wv1 and myProgressBar.
 */
package com.cyveno.doudou.ui;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 网页：显示参数 url 的页面(轮播图、活动图的链接)
 */
public class WebActivity extends BaseActivity {
    @ViewInject(R.id.wv1)
    private WebView wv;
    @ViewInject(R.id.myProgressBar)
    private ProgressBar myProgressBar;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        // Injection must follow setContentView, because the annotated fields are looked up in the
        // inflated layout.
        ViewUtils.inject(this);
        url = getIntent().getStringExtra("url");
        init();
    }

    /** 页面布局(带标题栏的页面换成 activity_public_web) */
    protected int layout() {
        return R.layout.activity_web;
    }

    private void init() {
        // A missing or malformed address shows a toast and closes the activity before the WebView
        // is configured.
        if (url == null || !Patterns.WEB_URL.matcher(url).matches()) {
            UIHelper.ToastMessage(mContext, "网页不存在！");
            finish();
            return;
        }
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears when a new page starts loading, e.g. after a
                // link tap.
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
        // Every load bypasses the cache. JavaScript is on, and the text zoom is fixed at 100%
        // whatever the system font scale.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setTextZoom(100);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loadUrl keeps navigation in this WebView instead of handing
                // the link to another app.
                view.loadUrl(url);
                return true;
            }
        });
        wv.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 网页可后退时先后退
        if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
