/*
 * Shows one order's refund request to either the buyer or the seller, and lets the seller accept
 * or reject it. onCreate reads the order number, role and refund type from the Intent. init() then
 * shows or hides panels for that role, and initdata() fetches the order detail, whose success
 * callback fills the views through initview(). When a buyer views a refund-only order, a Handler
 * ticks each second, advancing the cached server time and redrawing the auto-refund countdown.
 * Each seller decision goes through a confirmation dialog, posts MY_ORDER_DISPOSE and finishes
 * with RESULT_OK.
 */
package com.cyveno.doudou.ui.mine.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
import com.cyveno.doudou.ui.CenterActivity;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.doudou.ui.index.adapter.LoadImageAdapter;
import com.cyveno.doudou.ui.mine.order.info.MineOrderDetail;
import com.cyveno.doudou.view.NoScrollGridView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.PublicPhoneViewDialog;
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

/**
 * 确认退款
 */
public class ComfrimRefundActivity extends BaseActivity {
	public static final String TAG = "ComfrimRefundActivity";
	@ViewInject(R.id.layout)
	private LinearLayout layout;
	@ViewInject(R.id.user_head)
	private ImageView user_head;
	@ViewInject(R.id.nickname)
	private TextView nickname;
	@ViewInject(R.id.goods_image)
	private ImageView goods_image;
	@ViewInject(R.id.goods_name)
	private TextView goods_name;// 商品描述
	@ViewInject(R.id.goods_price)
	private TextView goods_price;// 商品价格
	@ViewInject(R.id.order_no)
	private TextView order_no;// 订单编号
	@ViewInject(R.id.refund_type)
	private TextView refund_type;// 退款退货
	@ViewInject(R.id.refund_cause)
	private TextView refund_cause;// 退款原因
	@ViewInject(R.id.refund_price)
	private TextView refund_price;// 需退价格
	@ViewInject(R.id.red_price)
	private TextView red_price;// 红包抵用
	@ViewInject(R.id.explain)
	private TextView explain;// 说明

	@ViewInject(R.id.pay_layout)
	private LinearLayout pay_layout;
	@ViewInject(R.id.pay_news)
	private TextView pay_news;// 时间
	@ViewInject(R.id.red_layout)
	private LinearLayout red_layout;// 抵用红包
	@ViewInject(R.id.refund_layout)
	private LinearLayout refund_layout;// 退款退货
	@ViewInject(R.id.bottom_layout)
	private LinearLayout bottom_layout;// 底部两个
	@ViewInject(R.id.comfrim_refund)
	private TextView comfrim_refund;// 拒绝退款
	@ViewInject(R.id.aggree_refund)
	private TextView aggree_refund;// 同意退款
	@ViewInject(R.id.link_center)
	private TextView link_center;
	@ViewInject(R.id.link_seller)
	private TextView link_seller;
	@ViewInject(R.id.image_text)
	private TextView image_text;
	@ViewInject(R.id.images_gv)
	private NoScrollGridView images_gv;
	private LoadImageAdapter goodsadapter;// 退款图片
	/**
	 * Starts as an empty list and is replaced by refund_pic_list only when the server sends one;
	 * the same list backs the grid adapter and the picture dialog.
	 */
	private List<ImageInfo> images;
	/**
	 * Set by the success callback of initdata; the click handlers, dialogs and countdown read it,
	 * so they depend on that response having arrived.
	 */
	private MineOrderDetail order;
	private ImageUtil imageUtil;
	private String order_no_str = "";
	private String refund_type_str = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order_comfirmrefund);
		ViewUtils.inject(this);
		imageUtil = new ImageUtil(this);
		// The order number is sent as order_no in both the detail request and, via order.order_no,
		// the dispose request.
		order_no_str = getIntent().getStringExtra("order_no");
		// Missing extra defaults to 1, the buyer view; this must be read before init(), which
		// branches on it.
		buyorsell = getIntent().getIntExtra("buyOrSell", 1);
		// May be null; init() then treats it like any value other than "1".
		refund_type_str = getIntent().getStringExtra("refund_type");
		init();
		// The fallback list exists before the asynchronous response, so initview can always build
		// an adapter.
		images = new ArrayList<ImageInfo>();
		initdata();
	}

	/**
	 * 1 selects the buyer view, any other value the seller view; it is also sent to the server as
	 * the buyorsell parameter.
	 */
	private int buyorsell;

	private void init() {
		setTitleStyle(link_center);
		setTitleStyle(comfrim_refund);
		setTitleStyle(aggree_refund);

		// Buyer: refund details and coupon row are shown, the seller's accept/reject bar is
		// hidden.
		if (buyorsell == 1) {// 买家
			refund_layout.setVisibility(View.VISIBLE);
			red_layout.setVisibility(View.VISIBLE);
			bottom_layout.setVisibility(View.GONE);
			image_text.setText("上传照片");
			link_seller.setText("联系卖家");
			// Only a refund-only request shows the countdown row that initpaydetail fills.
			if ((refund_type_str != null) && refund_type_str.equals("1")) {// 仅退款
				pay_layout.setVisibility(View.VISIBLE);
				initTitile("仅退款");
			} else {
				initTitile("等待卖家确认退款");
				pay_layout.setVisibility(View.GONE);
			}
		} else {
			// Seller: hides the buyer-only rows and shows the bottom action bar.
			initTitile("退款确认");
			image_text.setText("照片");
			link_seller.setText("联系买家");
			red_layout.setVisibility(View.GONE);
			pay_layout.setVisibility(View.GONE);
			refund_layout.setVisibility(View.GONE);
			bottom_layout.setVisibility(View.VISIBLE);

			// For a refund-only request the seller gets a single yellow confirm button; otherwise
			// reject, agree and customer service are all shown.
			if ((refund_type_str != null) && refund_type_str.equals("1")) {// 仅退款
				link_center.setVisibility(View.GONE);
				comfrim_refund.setVisibility(View.GONE);
				aggree_refund.setText("退款确认");
				aggree_refund
						.setBackground(getResources().getDrawable(R.drawable.bg_bwyy_yellow));
			} else {
				link_center.setVisibility(View.VISIBLE);
				comfrim_refund.setVisibility(View.VISIBLE);
				aggree_refund.setText("同意退款");
				aggree_refund
						.setBackground(getResources().getDrawable(R.drawable.bg_bwyy_red));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		images_gv.setFocusable(false);
		images_gv.setFocusableInTouchMode(false);
	}

	private void initdata() {
		// The loading dialog is closed in both callbacks below.
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_INFO");
		params.put("order_no", order_no_str);
		params.put("buyorsell", buyorsell + "");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(
					CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							order = (MineOrderDetail) responseObj;
							// With a null detail initview is skipped, so the content layout is not
							// made visible here.
							if (order != null) {
								initview();
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(ComfrimRefundActivity.this, reasonObj);
						}
					}, MineOrderDetail.class));
		}
	}

	@SuppressLint("NewApi")
	private void initview() {
		if (order != null) {
			// Picture URLs are built by appending the server's file path to the picture endpoint.
			imageUtil.displayHead(
					user_head,
					"http://203.0.113.10/pub/pic_show.jsp?file=" + order.opposite_headphoto_url);
			nickname.setText(order.opposite_nickname);

			imageUtil.displayRadius(goods_image,
					"http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url, mContext);

			// Bold title, four non-breaking spaces, then the description, rendered through
			// Html.fromHtml.
			String title = "<b><tt>" + order.goods_title
					+ "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>" + order.goods_desc + "</tt>";
			goods_name.setText(Html.fromHtml(title));
			// deal_price arrives as a string and is parsed to double before DecimalUtil formats
			// it.
			goods_price.setText(DecimalUtil.DoublePrice(Double
					.parseDouble(order.deal_price)));
			order_no.setText("订单编号：" + order.order_no);
			// This branch uses the server's refund_type, while init() used the Intent extra.
			if (order.refund_type.equals("1")) {// 退款
				// Only the buyer gets the countdown: it is drawn once now, and the handler redraws
				// it every second after.
				if (buyorsell == 1) {
					initpaydetail();
					handler.sendEmptyMessageDelayed(0, 1000);
				}
				refund_type.setText("仅退款");
				// Reason codes 1 to 3 map to fixed labels; any other code, including null-free
				// unknown values, shows the last label.
				if (order.refund_reason.equals("1")) {
					refund_cause.setText("联系卖家未响应");
				} else if (order.refund_reason.equals("2")) {
					refund_cause.setText("已与卖家联系");
				} else if (order.refund_reason.equals("3")) {
					refund_cause.setText("其他原因");
				} else {
					refund_cause.setText("投诉无货");
				}

			} else {
				refund_type.setText("退货退款");
				if (order.refund_reason.equals("1")) {
					refund_cause.setText("有一点小破损");
				} else if (order.refund_reason.equals("2")) {
					refund_cause.setText("型号有偏差");
				} else if (order.refund_reason.equals("3")) {
					refund_cause.setText("对新旧程度有异议");
				} else {
					refund_cause.setText("其他");
				}
			}

			refund_price.setText("￥"
					+ DecimalUtil.DoublePrice(Double.parseDouble(order.refund_price)));
			red_price.setText("￥"
					+ DecimalUtil.DoublePrice(Double
							.parseDouble(order.refund_coupon_price)));
			explain.setText(order.refund_desc);

			// Without pictures the empty list from onCreate stays, giving an empty grid.
			if (order.refund_pic_list != null) {
				images = order.refund_pic_list;
			}
			goodsadapter = new LoadImageAdapter(mContext, images);
			images_gv.setAdapter(goodsadapter);
			images_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The tapped position is stored in pt before the dialog opens, so the viewer
					// starts on that image.
					pt = position;
					showPicDialog(images);
				}
			});
		}
		// Runs even when order is null.
		layout.setVisibility(View.VISIBLE);
	}

	protected void showPicDialog(List<ImageInfo> list) {
		// Opens the full-screen viewer at index pt with its bottom area hidden.
		PublicPhoneViewDialog dialog = new PublicPhoneViewDialog(mContext, list, pt);
		dialog.setBottomGone();
		dialog.show();
	}

	private int pt = 0;

	/**
	 * Built on the main thread with the no-argument constructor, so it runs on the main looper.
	 * Message 0 reschedules itself first, so ticks continue until onDestroy clears them.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				handler.sendEmptyMessageDelayed(0, 1000);
				// The server time is advanced locally by 1000 ms per tick instead of being
				// re-fetched, so the countdown keeps the server's clock offset.
				order.server_time = order.server_time + 1000;
				initpaydetail();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (handler != null) {
			// Clears every pending tick so no countdown update runs after the activity is
			// destroyed.
			if (handler.getLooper() == Looper.getMainLooper()) {
				handler.removeCallbacksAndMessages(null);
			}
		}
		super.onDestroy();
	}

	private void initpaydetail() {
		// Remaining milliseconds split into day, hour, minute and second parts. Example:
		// 90,061,000 ms gives day 1, hour 25-24=1, minute 1501-1440-60=1, second
		// 90061-86400-3600-60=1, shown as 1 day 1 hour.
		long err_time = order.refund_remain_time - order.server_time;
		long day = err_time / (1000 * 60 * 60 * 24);
		long hour = err_time / (1000 * 60 * 60) - (day * 24);
		long min = (err_time / (1000 * 60)) - (day * 24 * 60) - (hour * 60);
		long sec = err_time / 1000 - (day * 24 * 60 * 60) - (hour * 60 * 60)
				- (min * 60);

		// 按剩余的天、时、分、秒显示自动退款倒计时
		if (day > 0) {
			pay_news.setText("等待卖家确认退款，若卖家未处理，系统将在" + day + "天"
					+ hour + "小时后自动退款");
		} else if (hour > 0) {
			pay_news.setText("等待卖家确认退款，若卖家未处理，系统将在" + hour + "小时"
					+ min + "分钟后自动退款");
		} else if (min > 0) {
			pay_news.setText("等待卖家确认退款，若卖家未处理，系统将在" + min + "分钟后自动退款");
		} else if (sec < 0) {
			pay_news.setText("卖家未及时处理，系统已自动退款");
		}else {
			pay_news.setText("等待卖家确认退款，若卖家未处理，系统将在" + sec + "秒后自动退款");
		}
	}

	@OnClick({ R.id.link_seller, R.id.link_center, R.id.cope, R.id.user_layout,
			R.id.goods_layout, R.id.comfrim_refund, R.id.aggree_refund })
	private void OnClick(View v) {
		switch (v.getId()) {
		case R.id.link_seller:// 联系卖家
			// Chat requires a non-empty easemob_username on the logged-in account; otherwise only
			// a toast appears.
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				sendrequest();
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;

		case R.id.link_center:// 联系客服
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				UIHelper.startActivity(mContext, CenterActivity.class);
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		case R.id.user_layout:
			Intent userIntent = new Intent(mContext, UserDetailActivity.class);
			userIntent.putExtra("userid", order.opposite_userid);
			userIntent.putExtra("nickname", order.opposite_nickname);
			userIntent.putExtra("easemob_username", order.opposite_easemob_username);
			userIntent.putExtra("head_pic_url", order.opposite_headphoto_url);
			startActivityForResult(userIntent, 103);
			break;
		case R.id.goods_layout:
			Intent goodsIntent = new Intent(mContext, GoodsDetailActivity.class);
			goodsIntent.putExtra("goods_id", order.goods_id);
			// Tells GoodsDetailActivity it was opened from this screen.
			goodsIntent.putExtra("is_order", "ComfrimRefundActivity");
			startActivity(goodsIntent);
			break;
		case R.id.cope:
			ClipboardManager cmb = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the order number to the system clipboard.
			cmb.setText(order.order_no);
			break;
		case R.id.comfrim_refund:
			// Reject path, which ends in dispose type "9".
			showComfrimRefunddialog(order.order_no);
			break;
		case R.id.aggree_refund:
			// Agree path, which ends in dispose type "8".
			showRefunddialog(order.order_no);
			break;
		}
	}

	/**
	 * 聊天前查询双方拉黑状态
	 */
	private void sendrequest() {
		RequestParams params = new RequestParams();
		// Asks the server for block status with the opposite user before chat opens.
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", order.opposite_userid);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);

		if (params != null) {
			CommonOkHttpClient.post(
					CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							// If parsing throws OkHttpException, initchat is not called and
							// nothing opens; on request failure initchat still runs with the
							// current flags.
							try {
								JSONObject jsonObject = JsonUtils
										.getJsonObject(responseObj.toString());
								blackmine = JsonUtils.getJsonValueToKey(jsonObject,
										"blackmine");
								blackother = JsonUtils.getJsonValueToKey(jsonObject,
										"blackother");
								initchat();
							} catch (OkHttpException e1) {
								e1.printStackTrace();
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
	 * "1" means blocked. Defaults are "0", and values persist between clicks, so a failed request
	 * reuses the last known status.
	 */
	private String blackmine = "0";
	private String blackother = "0";

	/**
	 * Own block is checked first, then the other side's; only when neither is "1" does chat open
	 * with both users' names and pictures.
	 */
	protected void initchat() {
		if (blackmine.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
		} else if (blackother.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
		} else {
			Bundle b = new Bundle();
			b.putString("username", order.opposite_easemob_username);
			b.putString("linkname", order.opposite_nickname);
			b.putString("user_head", order.opposite_headphoto_url);
			b.putString("myname", BaseApplication.loginReceive.nickname);
			b.putString("my_head", BaseApplication.loginReceive.mypic_url);
			UIHelper.startActivity(mContext, InfoActivity.class, b);
		}

	}

	/**
	 * 拒绝退款确认对话框
	 * 
	 * @param order_no
	 */
	private void showComfrimRefunddialog(final String order_no) {
		PublicDialog dialog = new PublicDialog(mContext);
		// Confirming sends type "9", the reject decision.
		dialog.setContentTx("买家申请退款，是否不同意");
		dialog.setContentTxStyle(true);
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {
			@Override
			public void sureClick() {
				sendRequest(order_no, "9");
			}
		});
		dialog.show();
	}

	/**
	 * 同意退款确认对话框
	 * 
	 * @param order_no
	 */
	private void showRefunddialog(final String order_no) {
		PublicDialog dialog = new PublicDialog(mContext);
		// Refund-only gets a single line; a return-and-refund adds a title asking the seller to
		// confirm the goods came back.
		if (order.refund_type.equals("1")) {
			dialog.setContentTx("买家申请退款，是否确认");
		} else {
			dialog.setTitle("买家申请退款，是否确认");
			dialog.setContentTx("请务必确认买家已将宝贝退还给您");
			dialog.setTitleColor(getResources().getColor(R.color.black_3));
			dialog.setContentColor(getResources().getColor(R.color.black_6));
			dialog.setTitleTxStyle(true);
			dialog.setContentTxStyle(false);
		}
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {
			@Override
			public void sureClick() {
				// Confirming sends type "8", the agree decision.
				sendRequest(order_no, "8");
			}
		});
		dialog.show();
	}

	/**
	 * 卖家操作退款 type; 8:"同意退款",9:"不同意退款"
	 */
	private void sendRequest(String order_no, String type) {
		// On success the activity returns RESULT_OK to its caller and closes; on failure it stays
		// open after showing the error.
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_DISPOSE");
		params.put("order_no", order_no);
		params.put("type", type);
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);

		if (params != null) {
			CommonOkHttpClient.post(
					CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							UIHelper.ToastMessage(mContext, "操作成功！");
							ComfrimRefundActivity.this.setResult(Activity.RESULT_OK);
							ComfrimRefundActivity.this.finish();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(ComfrimRefundActivity.this, reasonObj);
						}
					}));
		}
	}
}
