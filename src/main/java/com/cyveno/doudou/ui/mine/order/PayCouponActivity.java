/*
 * Loads a coupon-picking web page for the logged-in session and the goods price passed in, and
 * hands the chosen coupon back to the caller. A progress bar follows page loading. The page calls
 * couponAction through the "obj" JavaScript bridge, which returns coupon_id and coupon_amount with
 * RESULT_OK and closes the screen. If the built address fails the WEB_URL pattern, only a toast is
 * shown.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

public class PayCouponActivity extends BaseActivity {
	
	@ViewInject(R.id.wv1) private WebView wv;
	@ViewInject(R.id.myProgressBar)		//网页进度
	private ProgressBar myProgressBar;
	
    private String goods_price;
	private String url="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_web);
		ViewUtils.inject(this);
		// If the extra is absent, string concatenation puts "null" into order_fund.
		goods_price=getIntent().getStringExtra("goods_price");
		init();
	}

	protected void init(){
		initTitile("红包选择");
		url = "http://203.0.113.10/client/pay_coupon.shtml?sid="+BaseApplication.loginReceive.sessionid+"&order_fund="+goods_price; 
		Log.e("TAG", "order_fund=="+goods_price);
        if(Patterns.WEB_URL.matcher(url).matches()){            
        	wv.loadUrl(url);
    		wv.setWebChromeClient(new WebChromeClient()
			{
				public void onProgressChanged(WebView view, int newProgress)
				{
					// The bar hides at 100 and is shown again when a later load reports lower
					// progress.
					if(newProgress==100){
						myProgressBar.setVisibility(View.GONE);
					}else{
					   if(View.GONE == myProgressBar.getVisibility())    
					   {    
						   myProgressBar.setVisibility(View.VISIBLE);      
					   }    
					   myProgressBar.setProgress(newProgress);  
					}
					super.onProgressChanged(view, newProgress);
				}
			});
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		  	wv.getSettings().setJavaScriptEnabled(true);	//支持javaScript脚本
		  	wv.setBackgroundColor(0);

		  	wv.getSettings().setSupportZoom(true);	//设置网页能够缩放
		 		wv.getSettings().setBuiltInZoomControls(true);				//设置网页是否支持手势缩放
		  	wv.getSettings().setUseWideViewPort(true);
		 		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		 		wv.getSettings().setLoadWithOverviewMode(true);
		 		wv.getSettings().setTextZoom(100); //页面字体的百分比

        	// The page must call the bridge by the name "obj" to reach couponAction.
        	wv.addJavascriptInterface(new JavaScriptInterface(), "obj");	//添加监听
        	
        	wv.setWebViewClient(new WebViewClient() {			

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (UIHelper.openOtherSite(mContext, PayCouponActivity.this.url, url)) {
						return true;// 其他网站的链接交给系统浏览器，不在带obj接口的页面里打开
					}
					// Links that openOtherSite declines load in this same WebView, and returning
					// true stops the WebView from also handling them.
					view.loadUrl(url);
					return true;
				}

			});
        }else{
        	UIHelper.ToastMessage(mContext, "网页不存在！");
        }
	}
	
	class 	JavaScriptInterface{
		
		public JavaScriptInterface() {
			
		}
		@JavascriptInterface
	 	public void couponAction(String id,String amount){			//选择红包动作
			Log.e("TAG", "amount=="+amount);
			Intent intent=new Intent();
			intent.putExtra("coupon_id", id);
			intent.putExtra("coupon_amount", amount);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
