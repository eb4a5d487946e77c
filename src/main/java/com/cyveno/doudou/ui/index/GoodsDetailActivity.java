/*
 * Shows one listing's details. On create it reads the goods id, order flag and sale type from the
 * intent, picks up the session of any logged-in user and posts a detail request. Only when a goods
 * record comes back does it set the title, build the bottom bar and load the detail page into the
 * WebView. Page scripts call back through the "obj" bridge to open profiles, log in or raise the
 * report menu, and the activity calls the page's clickExtraWant after a favourite changes. Request
 * codes 100 to 103 link each launched screen to what onActivityResult does when it returns:
 * finish, reload, or open the report screen.
 */
package com.cyveno.doudou.ui.index;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.cyveno.doudou.ui.index.Info.GoodsDetailUtil;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.order.ComfirmOrderActivity;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.popupwindow.GoodsDetailPopupWindow;
import com.cyveno.doudou.view.popupwindow.NewOldWindow;
import com.cyveno.doudou.view.popupwindow.ReportWindow;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.date.DateUtil;
import com.hyphenate.helpdesk.util.Log;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

/**
 * 商品详情
 */
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "GoodsDetailActivity";

	@ViewInject(R.id.myProgressBar)
	private ProgressBar myProgressBar;
	@ViewInject(R.id.wv1)
	private WebView wv;
	@ViewInject(R.id.operation1)
	private TextView operation1;
	@ViewInject(R.id.operation2)
	private TextView operation2;
	@ViewInject(R.id.bottom_layout_seller)
	private LinearLayout bottom_layout_seller;
	@ViewInject(R.id.bottom_layout_buyller)
	private LinearLayout bottom_layout_buyller;
	@ViewInject(R.id.link_seller)
	private TextView link_seller;
	@ViewInject(R.id.buy)
	private TextView buy;
	@ViewInject(R.id.collect)
	private TextView collect;
	@ViewInject(R.id.right_image)
	private ImageView right_image;

	/**
	 * Null until the first detail response arrives, then replaced by initdata2's response. Most
	 * click handlers read it without a null check, so they assume initdata has already succeeded.
	 */
	private IndexGoods goods;
	private String url = "";
	private String shareurl = "";
	/**
	 * systime is the server's clock in "yyyyMMdd HH:mm:ss", used for the flash-sale window checks.
	 * Only the null state of is_order is ever tested.
	 */
	private String user_id = "", sid = "", goods_id = "", is_order, systime = "", saleType;
	/**
	 * Set when login returns under 101. The next page load that reaches 100% clears the WebView
	 * history, so Back does not step into pages loaded before the login.
	 */
	private boolean clean = false;
	private GoodsDetailPopupWindow userWindow = null;
	/**
	 * Filled either by the page's toReportPage or by the popup's report choice. Read when
	 * ReportActivity opens, including after a login that returns under 103.
	 */
	private String business_type = "", business_id = "";
	private boolean iscollect;
	/**
	 * A value of "1" in either field blocks chat. Both start at "0" and keep their last values
	 * when the blacklist request fails.
	 */
	private String blackmine ="0",blackother="0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goodsdetail);
		ViewUtils.inject(this);
		initTitileRightImage(R.drawable.icon_more2);
		goods_id = getIntent().getStringExtra("goods_id");
		is_order = getIntent().getStringExtra("is_order");
		saleType = getIntent().getStringExtra("saleType");
		init();
	}

	private void init() {
		// Without a login, user_id and sid keep their earlier values ("" at first). init runs
		// again after login so the page URL carries the new session.
		if (application.USER_LOGINING && BaseApplication.loginReceive != null) {
			user_id = BaseApplication.loginReceive.user_id;
			sid = BaseApplication.loginReceive.sessionid;
		}
		initdata();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initview() {
		initTitile(goods.goods_title);
		initbottomlayout();
		// Without a session, sid is empty and the URL reads "...?sid=&gid=" followed by the goods
		// id.
		url = "http://203.0.113.10/shop/goods_detail.shtml?sid=" + sid + "&gid=" + goods_id;
		if (null != saleType && !saleType.equals("")) {
			url += "&saleType=" + saleType;
		}
		// The share link carries only the goods id, never the session id.
		shareurl = "http://www.campus-market.example/shop/goods_detail.shtml?gid=" + goods_id;
		// If the built URL fails the Patterns.WEB_URL match, no client or setting is applied and
		// only a toast shows.
		if (Patterns.WEB_URL.matcher(url).matches()) {
			wv.loadUrl(url);
			wv.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int newProgress) {
					// History is cleared once the reloaded page has finished loading, which leaves
					// that page as the only entry.
					if (newProgress == 100) {
						myProgressBar.setVisibility(View.GONE);// 加载完网页进度条消失
						if (clean) {
							clean = false;
							wv.clearHistory();
						}
					} else {
						// Shows the bar again when a later navigation starts after an earlier one
						// had hidden it.
						if (View.GONE == myProgressBar.getVisibility()) {
							myProgressBar.setVisibility(View.VISIBLE);// 开始加载网页时显示进度条
						}
						myProgressBar.setProgress(newProgress);// 设置进度值
					}
					super.onProgressChanged(view, newProgress);
				}
			});
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setTextZoom(100);
			// Page scripts reach this bridge as window.obj. Only the methods annotated
			// @JavascriptInterface can be called from them.
			wv.addJavascriptInterface(new JavaScriptInterface(), "obj");
			// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使本站网页用WebView打开，其他网页交给系统浏览器
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links with the same host and an http or https scheme stay in the WebView.
					// Anything else goes to an external app through ACTION_VIEW, and a missing
					// handler is only logged. Returning true marks every load as handled here.
					if (isPageHost(url)) {
						view.loadUrl(url);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						try {
							startActivity(intent);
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

	private boolean isPageHost(String target) {
		if (target == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri next = Uri.parse(target);
		String scheme = next.getScheme();
		return page.getHost() != null && page.getHost().equalsIgnoreCase(next.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}

	/**
	 * Bridge methods run on a WebView thread, not the main thread, so any UI work must be posted
	 * back, as toReportPage does.
	 */
	class JavaScriptInterface {

		/** 跳转到个人详情页面 **/
		@JavascriptInterface
		public void toPersonalDetailAction(String userid, String nickname, String easemob_username, String head_pic_url) {
			Intent intent = new Intent(mContext, UserDetailActivity.class);
			intent.putExtra("userid", userid);
			intent.putExtra("nickname", nickname);
			intent.putExtra("easemob_username", easemob_username);
			intent.putExtra("head_pic_url", head_pic_url);
			// Uses request code 103, the same code as the report login path, so onActivityResult
			// treats an OK result from this screen the same way: it opens ReportActivity.
			startActivityForResult(intent,103);
		}

		/** 跳转到登录页面 **/
		@JavascriptInterface
		public void toLoginPage() {
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.putExtra("befrom", "GoodsDetailActivity");
			// An OK result under 101 sets clean and runs init again, which reloads both the data
			// and the page.
			startActivityForResult(intent, 101);
		}

		/** 显示举报菜单 **/
		@JavascriptInterface
		public void toReportPage(String type, String id) {
			Log.e("TSAG", "id=="+id+",type=="+type);
			// Stored on the activity so onClick(View) and the 103 return path can use them after
			// the menu is chosen.
			GoodsDetailActivity.this.business_type = type;
			GoodsDetailActivity.this.business_id = id;
			runOnUiThread(new Runnable() {// 网页接口在WebView的线程上调用，菜单要在主线程显示
				@Override
				public void run() {
					showMenuWindow();
				}
			});
		}
	}
	/**
	 * Runs only from initview, after goods has been set.
	 */
	private void initbottomlayout(){
		// Any non-null is_order, even an empty one, hides both bars.
		if(is_order!=null){
			bottom_layout_seller.setVisibility(View.GONE);
			bottom_layout_buyller.setVisibility(View.GONE);
		}else{
			// The seller layout shows only when the seller id equals the logged-in user id.
			// Without a login user_id is "", so the buyer layout shows.
			if(goods.seller_id.equals(user_id)){
				bottom_layout_seller.setVisibility(View.VISIBLE);
				bottom_layout_buyller.setVisibility(View.GONE);
				// Status "2" gets take-down and edit, "3" gets delete and edit, and "4" hides the
				// seller bar. Any other status gets delete only.
				if(goods.goods_status.equals("2")){
					operation1.setText("下架");
					operation2.setText("编辑");
				}else if(goods.goods_status.equals("3")){
					operation1.setText("彻底删除");
					operation2.setText("编辑");
				}else if(goods.goods_status.equals("4")){
					bottom_layout_seller.setVisibility(View.GONE);
				}else{
					operation1.setText("彻底删除");
					operation2.setVisibility(View.GONE);
				}
			}else{
				bottom_layout_seller.setVisibility(View.GONE);
				bottom_layout_buyller.setVisibility(View.VISIBLE);
				if(goods.goods_status.equals("2")){
					// For a flash sale, buy turns red only when server time lies strictly between
					// start and end. For example, with start 10:00 and systime 10:00:00 on the
					// same day, nowdate is not greater than startdate, so the button is grey. A
					// grey button stays visible and clickable, and initdata2 checks the window
					// again.
					if(goods.is_seckill.equals("1")){
						try {
							// Server time and the sale times use different patterns, so each is
							// parsed with its own format. A parse failure goes to the grey branch
							// below.
							long nowdate = DateUtil.StringToDate(systime, "yyyyMMdd HH:mm:ss").getTime();
							long enddate = DateUtil.StringToDate(goods.seckill_end_time, "yyyy-MM-dd HH:mm").getTime(); 
							long startdate = DateUtil.StringToDate(goods.seckill_start_time, "yyyy-MM-dd HH:mm").getTime();
							if(nowdate>startdate&&nowdate<enddate){
								buy.setVisibility(View.VISIBLE);
								buy.setBackgroundResource(R.drawable.btn_bgbw_red);
							}else{
								buy.setVisibility(View.VISIBLE);
								buy.setBackgroundColor(getResources().getColor(R.color.btn_gray));
							}
						} catch (Exception e) {
							buy.setVisibility(View.VISIBLE);
							buy.setBackgroundColor(getResources().getColor(R.color.btn_gray));
						}
					}else{
						buy.setVisibility(View.VISIBLE);
						buy.setBackgroundResource(R.drawable.btn_bgbw_red);
					}
				}else if(goods.goods_status.equals("4")){
					buy.setVisibility(View.VISIBLE);
					buy.setBackgroundColor(getResources().getColor(R.color.btn_gray));
				}else{
					buy.setVisibility(View.GONE);
				}
				//是否已收藏
				if(goods.iscollect.equals("0")){
					iscollect =false;
				}else{
					iscollect =true;
				}
				initcollect();
			}
		}
		
	}
	
	private ReportWindow	menuWindow;
	private void showMenuWindow() {
		// Removes any ReportWindow fragment still tagged on screen before adding a new one, so the
		// menus do not stack. Adding to the back stack lets Back close the menu.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(ReportWindow.TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// onClick(View) later dismisses menuWindow, so this must have run before any menu click
		// arrives.
		menuWindow = ReportWindow.newInstance(this);
		menuWindow.show(ft, ReportWindow.TAG);
	}
	private void initcollect(){
		if(iscollect){
			collect.setText("已收藏");
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.content_like_sel);
			// setCompoundDrawables draws nothing without bounds. The width comes from the
			// intrinsic width and the height from the minimum height, and the icon sits above the
			// text.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
			collect.setCompoundDrawables(null, drawable, null, null);
		}else{
			collect.setText("收藏");
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.content_like_nor);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
			collect.setCompoundDrawables(null, drawable, null, null);
		}
	}
	private void showPopupWindow() {
		userWindow = new GoodsDetailPopupWindow(mContext);
		userWindow.setClickListener(new GoodsDetailPopupWindow.OnClickListener() {

			@Override
			public void onPopClick(String tp) {
				// tp "2" means share, and any other value means report. goods is null when the
				// detail never loaded.
				if (tp.equals("2") && goods == null) {// 宝贝详情没有载入（如已删除），无可分享
					UIHelper.ToastMessage(mContext, "商品不存在或已删除！");
				} else if (tp.equals("2")) {
					setShare(mContext, goods.goods_title, goods.goods_desc, shareurl, "http://203.0.113.10/pub/pic_show.jsp?file=" + goods.goods_cover_url);
				} else {
					// 举报
					business_type = "2";
					business_id = goods_id;
					if (application.USER_LOGINING) {
						Bundle bundle = new Bundle();
						bundle.putString("business_type", business_type);
						bundle.putString("business_id", business_id);
						UIHelper.startActivity(mContext, ReportActivity.class, bundle);
					} else {
						Intent intent = new Intent(mContext, LoginActivity.class);
						intent.putExtra("befrom", "GoodsDetailActivity");
						// Logs in under 103 so that the report screen opens once the login returns
						// OK.
						startActivityForResult(intent, 103);
					}
				}
				// The popup is dropped after any choice, so the next tap on the more icon builds a
				// fresh one.
				userWindow.dismiss();
				userWindow = null;
			}
		});
		userWindow.showAsDropDown(right_image);
	}

	/**
	 * xUtils binds these ids to this method through the annotation after ViewUtils.inject in
	 * onCreate.
	 */
	@OnClick({ R.id.collect, R.id.link_seller, R.id.buy, R.id.operation1, R.id.operation2, R.id.right_image })
	private void OnClick(View v) {
		switch (v.getId()) {
		case R.id.operation1:
			// On status "2" the button takes the listing down (type "1"). On any other status it
			// deletes (type "2"), which matches the labels set in initbottomlayout.
			if(goods.goods_status.equals("2")){
				showdialog("1");
			}else{
				showdialog("2");
			}
			break;
		case R.id.right_image:
			// The more icon toggles the popup: a second tap closes the one already open.
			if (userWindow != null && userWindow.isShowing()) {
				userWindow.dismiss();
				userWindow = null;
			} else {
				showPopupWindow();
			}
			break;
		case R.id.operation2:
			Intent issueIntent = new Intent(mContext, IssueGoodsActivity.class);
			issueIntent.putExtra("goods", goods);
			issueIntent.putExtra("befrom", "GoodsDetailActivity");
			// An OK result under 100 returns RESULT_OK to this screen's caller and finishes.
			startActivityForResult(issueIntent,100);
			break;
		case R.id.link_seller:
			if (application.USER_LOGINING) {
				// The logged-in user needs a chat username before the blacklist check runs.
				if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
					sendrequest();
				} else {
					UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
				}
			} else {
				// 转去登录
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				loginIntent.putExtra("befrom", "GoodsDetailActivity");
				startActivityForResult(loginIntent, 101);
			}
			break;
		case R.id.buy:
			if(application.USER_LOGINING){
				// Fetches the details again so that status and the flash-sale window are checked
				// against fresh server data before ordering.
				initdata2();
			}else{
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				loginIntent.putExtra("befrom", "GoodsDetailActivity");
				startActivityForResult(loginIntent, 101);
			}
			break;
		case R.id.collect:
			if(application.USER_LOGINING){
				if(iscollect){
					// Type "4" removes the favourite and "3" adds it. The UI flips only after the
					// server reports success.
					operationGoods("4");
				}else{
					operationGoods("3");
				}
			}else{
				// 转去登录
				Intent intent = new Intent(mContext, LoginActivity.class);
				intent.putExtra("befrom", "GoodsDetailActivity");
				startActivityForResult(intent, 101);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the seller id with type "3" and reads blackmine and blackother from the reply. On
	 * failure initchat still runs with the last known flags, which are "0" unless set earlier.
	 */
	private void sendrequest() {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", goods.seller_id);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if(params != null ){
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),new DisposeDataHandle(new DisposeDataListener() {

				@Override
				public void onSuccess(Object responseObj) {
					try {
						JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
						blackmine = JsonUtils.getJsonValueToKey(jsonObject, "blackmine");
						blackother = JsonUtils.getJsonValueToKey(jsonObject, "blackother");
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
	 * Your own block is checked before the other user's. If neither flag is "1", the chat screen
	 * opens with the seller's chat identity and your own.
	 */
	protected void initchat() {
		if(blackmine.equals("1")){
			UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
		}else if(blackother.equals("1")){
			UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("username", goods.easemob_username);
			bundle.putString("linkname", goods.nickname);
			bundle.putString("user_head", goods.head_pic_url);
			bundle.putString("myname", BaseApplication.loginReceive.nickname);
			bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
			UIHelper.startActivity(mContext, InfoActivity.class, bundle);
		}
		
	}

	/**
	 * The same type string shown in the prompt is passed to operationGoods on confirm: "1" takes
	 * down, anything else deletes.
	 */
	private void showdialog(final String type) {
		PublicDialog dialog = new PublicDialog(mContext);
		if(type.equals("1")){
			dialog.setContentTx("您确定要下架商品吗？");
		}else{
			dialog.setContentTx("您确定要删除商品吗？");
		}
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {
			
			@Override
			public void sureClick() {
				operationGoods(type);
			}
		});
		dialog.show();
	}

	/**
	 * Unlike initdata, this replaces goods and systime without rebuilding the page, then decides
	 * whether the purchase can go ahead.
	 */
	private void initdata2() {
		RequestParams params = new RequestParams();
		params.put("service_name", "GOODS_DETAIL");
		params.put("goods_id", goods_id);
		RequstUtil.setNameValuePair(params, mContext,BaseApplication.loginReceive);
		if(params != null ){
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),new DisposeDataHandle(new DisposeDataListener() {

				@Override
				public void onSuccess(Object responseObj) {
					UIHelper.closeLoadingDialog();
					GoodsDetailUtil util = (GoodsDetailUtil) responseObj;
					// When the response has no detail, nothing happens and goods keeps its earlier
					// value.
					if(util!=null&&util.goods_detail!=null){
						systime = util.systime;
						goods = util.goods_detail;
						if(goods.goods_status.equals("4")){
							UIHelper.ToastMessage(mContext, "手慢了哟，该商品刚被拍下，可先点击收藏，说不定还有机会!");
							buy.setBackgroundColor(getResources().getColor(R.color.btn_gray));
						}else if(goods.is_seckill.equals("1")){
							try {
								long nowdate = DateUtil.StringToDate(systime, "yyyyMMdd HH:mm:ss").getTime();
								long enddate = DateUtil.StringToDate(goods.seckill_end_time, "yyyy-MM-dd HH:mm").getTime(); 
								long startdate = DateUtil.StringToDate(goods.seckill_start_time, "yyyy-MM-dd HH:mm").getTime();
								// Both bounds are exclusive. A nowdate equal to startdate gives
								// the "not started" toast, and one equal to enddate gives the
								// "ended" toast.
								if(nowdate>startdate&&nowdate<enddate){
									Intent comfirmIntent = new Intent(mContext, ComfirmOrderActivity.class);
									comfirmIntent.putExtra("goods",goods);
									// An OK result under 102 finishes this screen without setting
									// a result.
									startActivityForResult(comfirmIntent,102);
								}else{
									if(nowdate<=startdate){
										UIHelper.ToastMessage(mContext, "秒杀活动还未开始，不能以秒杀价购买该商品！");
									}else{
										UIHelper.ToastMessage(mContext, "手慢了哟，秒杀活动已结束，不能以秒杀价购买该商品！");
									}
									buy.setBackgroundColor(getResources().getColor(R.color.btn_gray));
								}
							} catch (Exception e) {
								UIHelper.ToastMessage(mContext, "获取秒杀活动信息出错，请稍后再试！");
								buy.setBackgroundColor(getResources().getColor(R.color.btn_gray));
							}
						}else{
							Intent comfirmIntent = new Intent(mContext, ComfirmOrderActivity.class);
							comfirmIntent.putExtra("goods",goods);
							startActivityForResult(comfirmIntent,102);
						}
					}
				}
				
				@Override
				public void onFailure(Object reasonObj) {
					UIHelper.closeLoadingDialog();
					RequstUtil.ShowError(GoodsDetailActivity.this,reasonObj);
				}
			},GoodsDetailUtil.class));
		}	}
	
	/**
	 * ty is "1" to take down, "2" to delete, "3" to favourite or "4" to remove a favourite. The
	 * success branch below is chosen by the same codes.
	 */
	private void operationGoods(final String ty) {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_GOODS_DISPOSE");
		params.put("type", ty);
		params.put("goods_id", goods_id);
		RequstUtil.setNameValuePair(params, mContext,BaseApplication.loginReceive);
		if(params != null ){
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),new DisposeDataHandle(new DisposeDataListener() {

				@Override
				public void onSuccess(Object responseObj) {
					if(ty.equals("1")||ty.equals("2")){
						// After a take-down or delete, the caller receives RESULT_OK and this
						// screen closes.
						setResult(RESULT_OK);
						finish();
					}else if(ty.equals("4")){
						UIHelper.ToastMessage(mContext, "宝贝取消收藏成功！");
						iscollect = false;
						initcollect();
						sendCallJs("0");
					}else{
						UIHelper.ToastMessage(mContext, "宝贝收藏成功！");
						iscollect = true;
						initcollect();
						sendCallJs("1");
					}
				}
				
				@Override
				public void onFailure(Object reasonObj) {
					UIHelper.closeLoadingDialog();
					RequstUtil.ShowError(GoodsDetailActivity.this,reasonObj);
				}
			}));
		}	
		}
	private void sendCallJs(String type){
		// Runs the page's clickExtraWant through a javascript: URL. The type is placed inside
		// quotes, and the callers here pass only "0" or "1".
		wv.loadUrl("javascript: clickExtraWant('"+type+"')");
	}
	
	/**
	 * The response is parsed into GoodsDetailUtil by the handle, which receives that class, before
	 * onSuccess sees it.
	 */
	private void initdata() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "GOODS_DETAIL");
		params.put("goods_id", goods_id);
		RequstUtil.setNameValuePair(params, mContext,BaseApplication.loginReceive);
		if(params != null ){
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),new DisposeDataHandle(new DisposeDataListener() {

				@Override
				public void onSuccess(Object responseObj) {
					UIHelper.closeLoadingDialog();
					GoodsDetailUtil util = (GoodsDetailUtil) responseObj;
					if(util!=null&&util.goods_detail!=null){
						systime = util.systime;
						goods = util.goods_detail;
						}
						// When a reply has no detail, goods keeps any value it already had. On a
						// reload after login the page is then rebuilt from the earlier record.
						if(goods==null){// 没有宝贝详情（如已删除或解析不出）：不建页面
							UIHelper.ToastMessage(mContext, "商品不存在或已删除！");
							return;
						}
						// The page and bottom bar are built only here, once goods is known.
						initview();
				}
				
				@Override
				public void onFailure(Object reasonObj) {
					UIHelper.closeLoadingDialog();
					RequstUtil.ShowError(GoodsDetailActivity.this,reasonObj);
				}
			},GoodsDetailUtil.class));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are acted on, and each request code maps to one action.
		if (resultCode == RESULT_OK) {
			if(requestCode == 100){
				setResult(RESULT_OK);
				finish();
			}
			if(requestCode == 101){
				clean = true;//载入结束后清除历史记录
				// init reads the new session and fetches the details again, and initview then
				// rebuilds url with the new sid.
				init();
			}
			if(requestCode == 102){
				finish();
			}
			if(requestCode == 103){//登录返回后跳转到举报页面
				Bundle bundle = new Bundle();
				bundle.putString("business_type", business_type);
				bundle.putString("business_id", business_id);
				UIHelper.startActivity(mContext, ReportActivity.class, bundle);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and leaves the screen only when there is none,
		// which is why clean clears the history after a login.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();// 返回上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Receives clicks from the report menu, since showMenuWindow passes this activity to
	 * ReportWindow. It reports with the stored type and id, or logs in under 103 first, then
	 * closes the menu.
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
			intent.putExtra("befrom", "GoodsDetailActivity");
			startActivityForResult(intent, 103);
		}
		menuWindow.dismiss();
	}
}
