/*
 * Web screen listing the user's follows or fans. onCreate builds the page URL from the "type"
 * extra and the session in BaseApplication.loginReceive; init runs on every onResume, loads that
 * URL and configures the WebView. Links to the page's own host stay inside the WebView while
 * others go to an external app, and page script can open a user's profile through the bridge
 * registered as "obj".
 */
package com.cyveno.doudou.ui.mine;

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
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MineFriendActivity extends BaseActivity {
    /**
     * Set to this in onCreate; used for the toast and by the bridge to build intents.
     */
    private Context mContext;
    private String url = "";
    @ViewInject(R.id.wv1)
    private WebView wv;
    private String type ="0";
    @ViewInject(R.id.myProgressBar)
    private ProgressBar myProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_web);
        ViewUtils.inject(this);
        mContext = this;
        // MineFragment sends "1" or "0", and the value goes unchanged into the tag query
        // parameter.
        type = getIntent().getStringExtra("type");
        initTitile("关注和粉丝");
        url = "http://203.0.113.10/client/my_friend.shtml?tag="+type+"&sid=" + BaseApplication.loginReceive.sessionid + "&oid=" + BaseApplication.loginReceive.user_id ;
    }

    protected void init() {
        // The page loads only when the built string matches Android's web URL pattern; otherwise
        // only a toast is shown.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            wv.loadUrl(url);
            wv.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (newProgress == 100) {
                        // 网页加载完毕，隐藏进度条
                        myProgressBar.setVisibility(View.GONE);
                    } else {
                        // 网页正在加载，显示进度条
                        if (View.GONE ==myProgressBar.getVisibility()) {
                            myProgressBar.setVisibility(View.VISIBLE);
                        }
                        // 更新进度
                        myProgressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }

            });
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不加载缓存内容
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setTextZoom(100);
            // Exposes the inner class to page scripts as window.obj; only methods marked
            // @JavascriptInterface can be called from the page.
            wv.addJavascriptInterface(new JavaScriptInterface() ,"obj");
            //提供点击链接继续加载
            wv.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true below means the WebView never navigates on its own: same-host
                    // links are loaded explicitly and the rest go to the system, with nothing
                    // happening if no app can open them.
                    if (isOwnHost(url)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    return true;
                }
            });
        } else {
            UIHelper.ToastMessage(mContext, "网页不存在！");
        }
    }

    private boolean isOwnHost(String link) {
        // Compares against the host of the page URL field, not of the link being checked, because
        // the callback's url parameter does not reach this method. A null on either side gives
        // false.
        String host = Uri.parse(url).getHost();
        return host != null && link != null && host.equalsIgnoreCase(Uri.parse(link).getHost());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs init on every resume, so returning from a profile reloads the page and registers
        // the clients again.
        init();
    }

    class JavaScriptInterface {

        public JavaScriptInterface() {

        }

        @JavascriptInterface
        public void toPersonalDetailAction(String userid, String nickname, String easemob_username ,String head_pic_url) {
            Intent intent = new Intent(mContext, UserDetailActivity.class);
            intent.putExtra("userid",userid);
            intent.putExtra("nickname",nickname);
            intent.putExtra("easemob_username",easemob_username);
            intent.putExtra("head_pic_url",head_pic_url);
            startActivityForResult(intent, 103);
        }
    }
}
