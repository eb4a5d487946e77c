/*
 * Shows the coupon-collection page in a WebView, addressed with the logged-in session id and the
 * school id from the intent. Before the page is set up, init posts an address-list request
 * carrying the login parameters. A failure of that request goes to RequstUtil.ShowLoginExpired.
 * Whenever a started activity returns RESULT_OK, the address is rebuilt and the page is loaded
 * again.
 */
package com.cyveno.doudou.ui.index;

import android.content.Context;
import android.content.Intent;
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
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddressUtil;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class GetCouponActivity extends BaseActivity {
	@ViewInject(R.id.wv1)
	private WebView wv;
	@ViewInject(R.id.myProgressBar)
	private ProgressBar myProgressBar;
	/**
	 * Within this class this field hides the mContext inherited from BaseActivity. It is assigned
	 * in onCreate before init uses it.
	 */
	private Context mContext;
	private String url = "";

	private String school_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_web);
		ViewUtils.inject(this);
		mContext = this;
		// Read before init so that initview can put the school id into the page address.
		school_id = getIntent().getStringExtra("school_id");
		init();
	}

	protected void init() {
		initTitile("红包领取");
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_CLIENT_ADDR_LIST");
		// Adds login-related fields from the current login record to the request.
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (null != params) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),new DisposeDataHandle(new DisposeDataListener() {
				@Override
				public void onSuccess(Object responseObj) {

				}

				@Override
				public void onFailure(Object reasonObj) {
					// The raw failure object is passed on, so RequstUtil.ShowLoginExpired decides
					// what to show.
					RequstUtil.ShowLoginExpired(GetCouponActivity.this, reasonObj);
				}
			},MineAddressUtil.class));
		}
		// Runs as soon as post returns and does not depend on the request's outcome.
		initview();
	}

	private void initview() {
		// Reads sessionid directly, so a login record must exist when this runs. Unlike the goods
		// pages, the sid is not conditional on login state.
		url = "http://203.0.113.10/shop/coupon_target.shtml?"+ "sid="+ BaseApplication.loginReceive.sessionid+"&school_id="+school_id;
		if(!Patterns.WEB_URL.matcher(url).matches()){
			UIHelper.ToastMessage(mContext, "网页不存在！");
		}else{
			wv.loadUrl(url);
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if (newProgress == 100) {
						myProgressBar.setVisibility(View.GONE);
					} else {
						// Only a GONE bar is made visible again. An INVISIBLE bar stays hidden
						// while its progress still updates.
						if (ProgressBar.GONE == myProgressBar.getVisibility()) {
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
					// Every clicked link loads inside this WebView; there is no hand-off check
					// here.
					view.loadUrl(url);
					return true;
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK, whatever the request code, rebuilds the address and reloads the page,
		// which picks up a session id that has changed meanwhile.
		if (resultCode == RESULT_OK) {
			initview();
		}
	}
}
