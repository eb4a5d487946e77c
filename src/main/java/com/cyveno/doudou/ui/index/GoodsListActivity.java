/*
 * Shows goods or user search results in a WebView. search_type chooses the results page, and
 * optional goods type and keyword extras narrow it. The school id is always sent, and the session
 * id only when a user is logged in. Page scripts reach native code through the "obj" bridge to
 * close the screen, open a goods detail page or open a user profile. Links that
 * UIHelper.openOtherSite takes are handed off, other links load in place, and the back key walks
 * page history first.
 */
package com.cyveno.doudou.ui.index;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * Description：产品列表
 * 
 */
public class GoodsListActivity extends BaseActivity {
	public static final String TAG = "GoodsListActivity";
	@ViewInject(R.id.wv1)
	private WebView wv;
	@ViewInject(R.id.myProgressBar)
	 private ProgressBar myProgressBar;
	/**
	 * A view from the shared web layout that this screen hides in onCreate.
	 */
	@ViewInject(R.id.view)
	private View view;
	
	/**
	 * Defaults to "1", which selects the goods results page. Any other non-empty search_type
	 * selects the user results page.
	 */
	private String type = "1";
	private String search_name = "";
	private String url = "";
	private String user_id = "";
	private String gtype = "";

	private String school_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		ViewUtils.inject(this);
		view.setVisibility(View.GONE);
		initdata();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initdata() {
		if (application.USER_LOGINING && null != BaseApplication.loginReceive) {
			user_id = BaseApplication.loginReceive.sessionid;
		}
		school_id = getIntent().getStringExtra("school_id");
		// Only logs the school name looked up for the id; it does not affect the page.
		Log.e(TAG,"校区名称=="+application.getSchoolName(school_id));
		// A null or empty search_type keeps the default "1".
		if (null != getIntent().getStringExtra("search_type") && !getIntent().getStringExtra("search_type").equals("")) {
			type = getIntent().getStringExtra("search_type");
		}
		if (type.equals("1")) {
			url = "http://203.0.113.10/search/goods_result.shtml?"+ "sid="+ user_id+"&school_id="+school_id;
		} else {
			url = "http://203.0.113.10/search/client_result.shtml?"+ "sid="+ user_id+"&school_id="+school_id;
		}

		// Appended only when present and non-empty. For example, goods_id "12" adds "&gtype=12" to
		// the query.
		if (null != getIntent().getStringExtra("goods_id") && !getIntent().getStringExtra("goods_id").equals("")) {
			gtype = getIntent().getStringExtra("goods_id");
			url = url + "&gtype=" + gtype;
		}

		if (null != getIntent().getStringExtra("search_name") && !getIntent().getStringExtra("search_name").equals("")) {
			search_name = getIntent().getStringExtra("search_name");
			try {
				// The keyword is percent-encoded from GBK bytes. URLEncoder writes a space as "+",
				// which is rewritten to "%20", so "red pen" becomes "red%20pen".
				search_name = URLEncoder.encode(search_name, "gbk").replaceAll("\\+", "%20");
				url = url +"&search_key=" + search_name;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}

		// A failed pattern check shows a toast and leaves the WebView unloaded and unconfigured.
		if(!Patterns.WEB_URL.matcher(url).matches()){
			UIHelper.ToastMessage(mContext, "网页不存在！");
		}else{
			wv.loadUrl(url);
			wv.setWebChromeClient(new WebChromeClient(){
			    @Override
			    public void onProgressChanged(WebView view, int newProgress) {
			        // Progress 100 hides the bar; a lower value shows the bar if needed and sets
			        // its level.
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
	        // Exposes JavaScriptInterface to page scripts as window.obj. Only its annotated
	        // methods can be called from script.
	        wv.addJavascriptInterface(new JavaScriptInterface(),"obj");
	        wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (UIHelper.openOtherSite(mContext, GoodsListActivity.this.url, url)) {
						return true;// 其他网站的链接交给系统浏览器，不在带obj接口的页面里打开
					}
					// Returning true after loading here keeps navigation inside this WebView.
					view.loadUrl(url);
					return true;
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through page history first, then falls through to closing the screen.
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
		public void backAction() {
			finish();
		}

		@JavascriptInterface
		public void toGoodsDetailAction(String goods_id, String coverPicUrl) {
			Intent intent = new Intent(mContext, GoodsDetailActivity.class);
			intent.putExtra("goods_id", goods_id);
			startActivity(intent);
		}

		@JavascriptInterface
		public void toPersonalDetailAction(String userid, String nickname, String easemob_username, String head_pic_url) {
			Intent intent = new Intent(mContext, UserDetailActivity.class);
			intent.putExtra("userid", userid);
			intent.putExtra("nickname", nickname);
			intent.putExtra("easemob_username", easemob_username);
			intent.putExtra("head_pic_url", head_pic_url);
			startActivity(intent);
		}
	}
}
