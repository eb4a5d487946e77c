package com.cyveno.doudou.ui.mine;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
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

/**
 * 我的红包：未使用、未过期的红包(红包页面不带 order_fund：全部照常显示，不按金额置灰)
 */
public class MineCouponActivity extends BaseActivity {
    @ViewInject(R.id.wv1)
    private WebView wv;
    @ViewInject(R.id.myProgressBar)
    private ProgressBar myProgressBar;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_web);
        ViewUtils.inject(this);
        initTitile("我的红包");
        url = "http://203.0.113.10/client/pay_coupon.shtml?sid=" + BaseApplication.loginReceive.sessionid;
        init();
    }

    private void init() {
        if (Patterns.WEB_URL.matcher(url).matches()) {
            wv.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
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
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setTextZoom(100);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            wv.loadUrl(url);
        } else {
            UIHelper.ToastMessage(mContext, "网页不存在！");
        }
    }
}
