/*
 * Screen where the logged-in user proposes a new price for an existing order. onCreate reads the
 * order number and buy/sell flag from the intent and posts an order-info request. The parsed
 * MineOrderDetail is stored in the order field and rendered by initview. A price typed on a popup
 * keypad comes back through onPopClick into negotiate_price_str, which the confirm button checks
 * against the order before sendrequest posts it and closes the screen with RESULT_OK. The chat
 * button first asks the server for block status, then opens chat only if neither side has blocked
 * the other.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.doudou.ui.index.adapter.LoadImageAdapter;
import com.cyveno.doudou.ui.mine.order.adapter.NegotiatePriceAdapter;
import com.cyveno.doudou.ui.mine.order.info.HistoryPrice;
import com.cyveno.doudou.ui.mine.order.info.MineOrderDetail;
import com.cyveno.doudou.view.NoScrollGridView;
import com.cyveno.doudou.view.NoScrollListView;
import com.cyveno.doudou.view.popupwindow.keyBoardWindow;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DoubleNegotiateActivity extends BaseActivity implements keyBoardWindow.OnKeyBoardClickListener {
	public static final String TAG = "DoubleNegotiateActivity";		
	@ViewInject(R.id.layout)
	private LinearLayout layout;
	@ViewInject(R.id.user_head)
	private ImageView user_head;
	@ViewInject(R.id.nickname)
	private TextView nickname;
	@ViewInject(R.id.goods_image)
	private ImageView goods_image;
	@ViewInject(R.id.goods_name)
	private TextView goods_name;
	@ViewInject(R.id.goods_price)
	private TextView goods_price;
	@ViewInject(R.id.old_price)
	private TextView old_price;
	@ViewInject(R.id.images_gv)
	private NoScrollGridView images_gv;
	@ViewInject(R.id.negotiate_text)
	private TextView negotiate_text;
	@ViewInject(R.id.listview)
	private NoScrollListView listview;
	@ViewInject(R.id.negotiate_price)
	private TextView negotiate_price;
	@ViewInject(R.id.negotiate_price_layout)
	private LinearLayout negotiate_price_layout;
	@ViewInject(R.id.negotiate)
	private TextView negotiate;

	/**
	 * Price in yuan as typed on the keypad; it stays empty until onPopClick fills it, which is
	 * what the confirm handler checks for.
	 */
	private String negotiate_price_str = "";
	private String order_no_str = "";
	private String buyorsell = "";
	/**
	 * Null until requestdata succeeds; the click handlers and the keypad read its fields.
	 */
	private MineOrderDetail order;
	//--图片区
	private ImageUtil imageUtil;
	private LoadImageAdapter gvadapter;
	private List<ImageInfo> images;
	//--聊天区
	private String blackmine = "0";
	private String blackother = "0";
	//--历史价格列表
	private NegotiatePriceAdapter listadapter;
	private List<HistoryPrice> pricelist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order_doublenegotiate);
		// Injection must run after setContentView so the annotated views and the @OnClick handler
		// are bound before initview uses them.
		ViewUtils.inject(this);
		
		imageUtil = new ImageUtil(this);
		order_no_str = getIntent().getStringExtra("order_no");
		buyorsell = getIntent().getStringExtra("buyorsell");
		images = new ArrayList<>();
		pricelist = new ArrayList<>();
		
		initTitile("再次协商");
		setTitleStyle(negotiate);
		requestdata();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The grid and list are turned non-focusable each time the screen returns to the front, so
		// they cannot take focus.
		images_gv.setFocusable(false);
		images_gv.setFocusableInTouchMode(false);	
		listview.setFocusable(false);
		listview.setFocusableInTouchMode(false);	
	}

	// ------------------------------------ 网络请求 start-------------------------------------------
	private void requestdata() {
		UIHelper.showLoadingDialog(mContext);
		// 添加请求参数
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_INFO");
		params.put("order_no", order_no_str);
		params.put("buyorsell", buyorsell);
		// Adds the logged-in user's data from BaseApplication.loginReceive to the request before
		// it is posted.
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), 
					new DisposeDataHandle(new DisposeDataListener() {
				@Override
				public void onSuccess(Object responseObj) {
					UIHelper.closeLoadingDialog();
					order = (MineOrderDetail) responseObj;
					initview();
				}

				@Override
				public void onFailure(Object reasonObj) {
					UIHelper.closeLoadingDialog();
					RequstUtil.ShowError(DoubleNegotiateActivity.this, reasonObj);
				}
			}, MineOrderDetail.class));
		}
	}

	// ------------------------------------ 网络请求 end------------------------------------------
	// --------------------------------------初始化界面--------------------------------------------//
	private void initview() {
		if (order != null) {
			// -----------用户信息
			imageUtil.displayHead(user_head,"http://203.0.113.10/pub/pic_show.jsp?file=" +order.opposite_headphoto_url);
			nickname.setText(order.opposite_nickname);
			// -----------商品信息
			imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url,mContext);
			// Bold title, four non-breaking spaces, then the description, rendered through
			// Html.fromHtml.
			String title =  "<b><tt>" + order.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>" + order.goods_desc +"</tt>";
			goods_name.setText(Html.fromHtml(title));
			// The current price and the old price are both formatted from total_amount; the old
			// price also gets a yen sign.
			goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.total_amount)));			
			old_price.setText("￥" + DecimalUtil.DoublePrice(Double.parseDouble(order.total_amount)));
			// ------------协商列表
			if (order.consult_pic_list != null) {
				// Keeps the empty list from onCreate when the server sends no pictures, so the
				// adapter never receives null.
				images = order.consult_pic_list;
			}
			gvadapter = new LoadImageAdapter(mContext, images);
			images_gv.setAdapter(gvadapter);
			negotiate_text.setText(order.consult_reason);
			if (order.history_consult_price_list != null) {
				pricelist = order.history_consult_price_list;
			}
			// Appends the order's current consult_price as the last row after the earlier prices.
			// The row is added to the order's own history list when one was sent.
			HistoryPrice his = new HistoryPrice();
			his.history_consult_price=order.consult_price;
			pricelist.add(his);
			listadapter = new NegotiatePriceAdapter(mContext, pricelist);
			listview.setAdapter(listadapter);
		}
		layout.setVisibility(View.VISIBLE);
	}

	// ----------------------------------点击事件---------------------//
	@OnClick(value = { R.id.user_layout, R.id.goods_layout, R.id.negotiate_price_layout, R.id.negotiate, R.id.link_seller })
	private void OnClick(View view) {
		switch (view.getId()) {
		// Chat needs the user's easemob username; without it only a toast is shown and no request
		// is made.
		case R.id.link_seller:// 联系卖家
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				sendrequest2();
			} else {
				UIHelper.ToastMessage(mContext,"对不起，您还没有注册环信账号，不能接发消息！");		
			}
			break;
		case R.id.user_layout:// 用户信息
			Intent intent = new Intent(mContext, UserDetailActivity.class);
			intent.putExtra("userid", order.opposite_userid);
			intent.putExtra("nickname", order.opposite_nickname);
			intent.putExtra("easemob_username", order.opposite_easemob_username);
			intent.putExtra("head_pic_url", order.opposite_headphoto_url);
			// Sends the other party's id, nickname, chat name and photo to the profile screen with
			// request code 103.
			startActivityForResult(intent, 103);
			break;
		case R.id.goods_layout:// 商品界面
			Intent intent2 = new Intent(mContext, GoodsDetailActivity.class);
			intent2.putExtra("goods_id", order.goods_id);
			intent2.putExtra("is_order", TAG);
			startActivity(intent2);
			break;
		case R.id.negotiate_price_layout:
			// Toggles the keypad: a visible keypad is dismissed and dropped, otherwise a new one
			// is created.
			if (KeyWindow != null && KeyWindow.isShowing()) {
				KeyWindow.dismiss();
				KeyWindow = null;
			} else {
				showKeyBoardWindow();
			}
			break;
		case R.id.negotiate:// 确认协商
			// Three checks run in order, and the first failure toasts and returns. The price must
			// be above zero. The price times 100 must be below deal_price. If a coupon amount
			// above zero is present, the price times 100 must also be at least
			// coupon_condition_amount. Example: with deal_price "5000", typing 50 gives 5000 and
			// is rejected, while 49.99 gives 4999 and passes.
			if (negotiate_price_str != null && !negotiate_price_str.equals("")) {
				if (Double.parseDouble(negotiate_price_str) <= 0) {
					UIHelper.ToastMessage(mContext,"协商价格必须大于0，请重新输入！");		
					return;
				}
				if (Double.parseDouble(negotiate_price_str) * 100 >= Double.parseDouble(order.deal_price)) {
					UIHelper.ToastMessage(mContext,"协商价格不能大于等于商品原价，请重新输入！");		
					return;
				}
				if (order.coupon_amount!=null&&!order.coupon_amount.equals("")&&Double.parseDouble(order.coupon_amount)>0) {
					if (Double.parseDouble(negotiate_price_str)*100 < Double.parseDouble(order.coupon_condition_amount)) {
						UIHelper.ToastMessage(mContext,"协商价格不能低于红包满减条件：满"+DecimalUtil.DoublePrice(Double.parseDouble(order.coupon_condition_amount))+"元可用");		
						return;
					}					
				}				
				sendrequest();
			}else{
				UIHelper.ToastMessage(mContext,"请填写协商价格！");		
				return;
			}
			break;
		}
	}

	// ----------查询双方拉黑状态后再进入聊天
	private void sendrequest2() {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", order.opposite_userid);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext,BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							try {
								JSONObject jsonObject;
								jsonObject = JsonUtils.getJsonObject(responseObj
										.toString());
								blackmine = JsonUtils.getJsonValueToKey(
										jsonObject, "blackmine");
								blackother = JsonUtils.getJsonValueToKey(
										jsonObject, "blackother");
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
	 * Blocking by the current user is checked first, so its message wins when both flags are "1".
	 */
	protected void initchat() {
		if ( blackmine.equals("1")) {// 我把对方拉黑
			UIHelper.ToastMessage(mContext,"对不起，您已拉黑该用户，不能进行聊天！");
		} else if (blackother.equals("1")) {
			UIHelper.ToastMessage(mContext,"对不起，对方已将你拉黑，不能进行聊天！");
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("username", order.opposite_easemob_username);
			bundle.putString("linkname", order.opposite_nickname);
			bundle.putString("user_head", order.opposite_headphoto_url);
			bundle.putString("myname", BaseApplication.loginReceive.nickname);
			bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
			UIHelper.startActivity(mContext, InfoActivity.class, bundle);
		}
	}

	// ----------------------商品协商接口-----------------------//
	private void sendrequest() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_CONSULT");
		params.put("type", 2 + "");
		params.put("order_no", order_no_str);
		// Converts yuan to whole cents by rounding, for example 12.5 becomes 1250.
		params.put("consult_price", (int) Math.round(Double.parseDouble(negotiate_price_str) * 100) + "");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), 
					new DisposeDataHandle(new DisposeDataListener() {
				@Override
				public void onSuccess(Object responseObj) {
					UIHelper.closeLoadingDialog();
					UIHelper.ToastMessage(mContext,"操作成功！");		
					setResult(RESULT_OK);
					// -----返回更新界面
					finish();
				}

				@Override
				public void onFailure(Object reasonObj) {
					UIHelper.closeLoadingDialog();
					RequstUtil.ShowError(DoubleNegotiateActivity.this, reasonObj);
				}
			}));
		}
	}

	// ---------------------键盘布局---------------------------------//
	private keyBoardWindow KeyWindow;

	private void showKeyBoardWindow() {
		// Opens the keypad with mode 3, the current price text and the formatted deal_price. It
		// appears at the bottom centre of the main_view container.
		KeyWindow = new keyBoardWindow(mContext, 3, negotiate_price_str,
				DecimalUtil.DoublePrice( Double.parseDouble(order.deal_price)));
		KeyWindow.setOnKeyBoardClickListener(this);
		KeyWindow.showAtLocation((View) findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				0, 0);
	}

	// 点击任何地方关闭键盘区
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes an open keypad.
		if (KeyWindow != null && KeyWindow.isShowing()) {
			KeyWindow.dismiss();
			KeyWindow = null;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onPause() {
		// Dismisses the keypad before the activity pauses so the popup is not left attached to a
		// window that is going away.
		if (KeyWindow != null && KeyWindow.isShowing()) {
			KeyWindow.dismiss();
			KeyWindow = null;
		}
		super.onPause();
	}

	@Override
	public void onPopClick(int type, String price, String old_price) {
		// Stores the chosen price and shows it with a yen sign. KeyWindow is dismissed but not set
		// to null, so the next tap on the price row finds it not showing and creates a new one.
		negotiate_price_str = price;
		negotiate_price.setText("￥" + negotiate_price_str);		
		KeyWindow.dismiss();
	}
}
