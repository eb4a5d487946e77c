/*
 * Shows a category's goods page in a WebView. The page address is built from the goods id and
 * school id in the intent, plus the session id when a user is logged in, and the category name
 * becomes the title. Page scripts can call native code through a bridge named "obj", whose
 * toGoodsDetailAction opens the goods detail screen. Links that UIHelper.openOtherSite takes are
 * handed off, other links load in this WebView, and the back key walks the WebView's history
 * before leaving the screen.
 */
package com.cyveno.doudou.ui.index;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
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

public class ClassfyGoodsListActivity extends BaseActivity {
	public static final String TAG = "ClassfyGoodsListActivity";
	@ViewInject(R.id.wv1)
	private WebView wv;
	@ViewInject(R.id.myProgressBar)
	 private ProgressBar myProgressBar;
	
	private String goods_id = "";
	private String classfy_name = "";
	private String school_id = "";
	
	private String url = "";
	/**
	 * Holds the session id, not a user id. It stays empty when nobody is logged in, so the page is
	 * requested with an empty sid.
	 */
	private String user_id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_web);
		ViewUtils.inject(this);
		initdata();
	}
	

	private void initdata() {
		classfy_name = getIntent().getStringExtra("classfy_name");
		initTitile(classfy_name);
		goods_id = getIntent().getStringExtra("goods_id");
		school_id = getIntent().getStringExtra("school_id");
		
		if (application.USER_LOGINING && null != BaseApplication.loginReceive) {
			user_id = BaseApplication.loginReceive.sessionid;
		}
		// Java string concatenation renders a missing extra as the text "null" in the query.
		url = "http://203.0.113.10/shop/goods_gather.shtml?sid="+ user_id +"&ggid="+goods_id + "&school_id="+school_id;

		// If the address fails Android's web-URL pattern, only a toast is shown and the WebView is
		// left empty and unconfigured.
		if(!Patterns.WEB_URL.matcher(url).matches()){
			UIHelper.ToastMessage(mContext, "网页不存在！");
		}else{
			wv.setWebChromeClient(new WebChromeClient(){
			    @Override
			    public void onProgressChanged(WebView view, int newProgress) {
			        // Progress 100 means the load is done, so the bar is hidden. Any lower value
			        // re-shows the bar if needed and updates it.
			        if (newProgress == 100) {
			        	myProgressBar.setVisibility(View.GONE);
			        } else {
			            if (myProgressBar.getVisibility() != View.VISIBLE) {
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
	        // Exposes JavaScriptInterface to page scripts as window.obj. Only its
	        // @JavascriptInterface methods can be called from script.
	        wv.addJavascriptInterface(new JavaScriptInterface(),"obj");
	        wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Both the starting page address and the clicked link are passed, so UIHelper
					// can judge whether the link belongs elsewhere.
					if (UIHelper.openOtherSite(mContext, ClassfyGoodsListActivity.this.url, url)) {
						return true;// 其他网站的链接交给系统浏览器，不在带obj接口的页面里打开
					}
					// Loading the link here and returning true keeps navigation inside this
					// WebView rather than the default handler.
					view.loadUrl(url);
					return true;
				}
			});
	        wv.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first. Only when no history is left does the normal back
		// handling close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class JavaScriptInterface {

		public JavaScriptInterface() {
		}

		@JavascriptInterface
		public void toGoodsDetailAction(String goods_id, String coverPicUrl) {
			Intent intent = new Intent(mContext, GoodsDetailActivity.class);
			intent.putExtra("goods_id", goods_id);
			startActivityForResult(intent, 100);
		}
	}
}
