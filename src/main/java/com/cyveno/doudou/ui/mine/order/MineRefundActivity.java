/*
 * Lists the signed-in user's orders that are in the refund state and lets the user confirm a
 * refund, refuse one, or chat with the other party, with one tab for bought orders and one for
 * sold. A refresh first posts ORDER_AMOUNT for the tab badge counts; its success callback, and its
 * failure callback unless the error code is "0100", then posts MY_ORDER_ORDER_LIST for the current
 * tab and page. updateListView either replaces the rows or appends a page, depending on
 * refreshOrLoadMore, so pageNow, refreshOrLoadMore and buyOrSell must be set before a request goes
 * out. A handler ticks once a second and adds 1000 ms to each row's server_time so the adapter can
 * redraw time-based text. Row actions come back through onOrderOpra and onOrderRefresh.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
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
import com.cyveno.doudou.ui.mine.order.adapter.MineRefundAdapter;
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.doudou.ui.mine.order.info.MineOrderUtil;
import com.cyveno.doudou.view.BadgeView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.XListView;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MineRefundActivity extends BaseActivity implements XListView.IXListViewListener, MineRefundAdapter.Onclick {

	@ViewInject(R.id.check_buy_goods)
	private TextView check_buy_goods;
	@ViewInject(R.id.check_sell_goods)
	private TextView check_sell_goods;

	@ViewInject(R.id.buy_goods)
	private LinearLayout buy_goods1;
	@ViewInject(R.id.sell_goods)
	private LinearLayout sell_goods1;

	@ViewInject(R.id.line_layout)
	private LinearLayout line_layout;

	@ViewInject(R.id.xlistview)
	private XListView xlistview;

	private MineRefundAdapter adapter;
	/**
	 * Also sent as buyorsell in the list request and passed to each new adapter; changeview reads
	 * it to choose which tab to highlight.
	 */
	private int buyOrSell = 1; // 1是买入，2是卖出
	/**
	 * Badges are created on the first positive count and reused after that.
	 */
	private BadgeView buy_badgeView = null;
	private BadgeView sell_badgeView = null;
	/**
	 * In replace mode the reply list itself becomes the adapter's list, so pages appended here
	 * appear after notifyDataSetChanged.
	 */
	private List<MineOrder> lists;
	private MineOrderUtil util;
	/**
	 * The row last acted on; initchat reads it once the blacklist reply arrives.
	 */
	private MineOrder order;
	/**
	 * row_count from the latest list reply, compared with pageNow * pageSize to decide whether
	 * more pages exist.
	 */
	private int total_conut = 0;

	/**
	 * Cleared once the first non-empty list starts the ticking, so the loop is started only once.
	 */
	private boolean flag = true;

	/**
	 * Message 0 re-posts itself before doing any work, so once started it runs every second until
	 * onDestroy removes pending messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				handler.sendEmptyMessageDelayed(0, 1000);
				if (adapter != null) {
					if (adapter.getData().size() > 0) {
						for (int i = 0; i < adapter.getData().size(); i++) {
							((MineOrder) adapter.getData().get(i)).server_time += 1000;
						}
					}
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Raw strings from the ORDER_AMOUNT reply, parsed as integers in inittitleview.
	 */
	private String buy_amount, sell_amouunt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order);
		// Injection fills the @ViewInject fields, which stay null until this runs, so it must come
		// before any use of them.
		ViewUtils.inject(MineRefundActivity.this);

		check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));

		check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
		initview();
		// true shows a loading dialog; pull-to-refresh passes false.
		initorderdata(true);
	}

	private void initorderdata(boolean falg) {
		if (falg) {
			UIHelper.showLoadingDialog(mContext);
		}
		RequestParams params = new RequestParams();
		params.put("service_name", "ORDER_AMOUNT");
		params.put("status", "5");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(
					CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {

						@Override
						public void onSuccess(Object responseObj) {
							// The list request goes out before the counts are parsed, so a parse
							// error does not stop the list from loading.
							requestdata();
							try {
								JSONObject jsonObject = JsonUtils.getJsonObject(responseObj
										.toString());
								buy_amount = JsonUtils.getJsonValueToKey(jsonObject, "buy_amount");
								sell_amouunt = JsonUtils
										.getJsonValueToKey(jsonObject, "sell_amount");
								inittitleview();
							} catch (OkHttpException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							OkHttpException exception = (OkHttpException) reasonObj;
							// Error code "0100" skips the list request; any other failure still
							// loads the list, and the error is shown in both cases.
							if (!exception.getEcode().equals("0100")) {
								requestdata();
							}
							RequstUtil.ShowError(MineRefundActivity.this, reasonObj);
						}
					}));
		}
	}

	// 逻辑处理标题显示
	private void inittitleview() {
		// For example "150" shows "99+", "7" shows "7", and an empty value or "0" hides a badge
		// that already exists.
		if (!TextUtils.isEmpty(buy_amount) && Integer.parseInt(buy_amount) > 0) {
			if (buy_badgeView == null) {
				buy_badgeView = new BadgeView(mContext);
				buy_badgeView.setTargetView(check_buy_goods);
			}
			if (Integer.parseInt(buy_amount) > 99) {
				buy_badgeView.setText("99+");
			} else
				buy_badgeView.setText(buy_amount);
		} else {
			if (buy_badgeView != null) {
				buy_badgeView.setVisibility(View.GONE);
			}
		}
		if (!TextUtils.isEmpty(sell_amouunt) && Integer.parseInt(sell_amouunt) > 0) {
			if (sell_badgeView == null) {
				sell_badgeView = new BadgeView(mContext);
				sell_badgeView.setTargetView(check_sell_goods);
			}
			if (Integer.parseInt(sell_amouunt) > 99) {
				sell_badgeView.setText("99+");
			} else
				sell_badgeView.setText(sell_amouunt);
		} else {
			if (sell_badgeView != null) {
				sell_badgeView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the old tab's rows at once so they are not shown while the new request runs, then
	 * moves the underline; the tab handlers call onRefresh right after this.
	 */
	protected void changeview() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.removeFooterView();
		if (lists != null) lists.clear(); // 列表首次返回前为空
		if (adapter != null) adapter.notifyDataSetChanged();
		TranslateAnimation anim = null;
		if (buyOrSell == 1) {
			// The buy tab slides the line from half the screen width back to 0; the sell tab does
			// the reverse. Fill-after keeps it at the end position.
			anim = new TranslateAnimation(BaseApplication.getInstance().width / 2, 0, 0, 0);

			check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));

			check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
		} else {
			anim = new TranslateAnimation(0, BaseApplication.getInstance().width / 2, 0, 0);

			check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));

			check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
		}

		if (anim != null) {
			anim.setDuration(600);
			anim.setFillAfter(true);
			line_layout.startAnimation(anim);
		}
	}

	// 初始化view
	private void initview() {
		initTitile("退款确认");

		buy_goods1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the tab that is already active does nothing.
				if (buyOrSell == 2) {
					buyOrSell = 1;
					changeview();
					onRefresh();
				}
			}
		});

		sell_goods1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (buyOrSell == 1) {
					buyOrSell = 2;
					changeview();
					onRefresh();
				}
			}
		});

		// Starts on page 1 with 10 rows in replace mode; load-more stays off until a reply shows
		// there are more rows.
		pageNow = 1;
		pageSize = 10;
		refreshOrLoadMore = 0;
		xlistview.setPullLoadEnable(false);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item positions run one ahead of adapter indices, so position 1 is data row 0.
				MineOrder order = (MineOrder) adapter.getData().get(position - 1);
				// Opens the confirmation screen only when the user is the buyer on the bought tab
				// or the seller on the sold tab; a RESULT_OK from it triggers a refresh in
				// onActivityResult.
				if ((buyOrSell == 1 && BaseApplication.loginReceive.user_id.equals(order.buyer_id))
						|| (buyOrSell == 2 && BaseApplication.loginReceive.user_id.equals(order.seller_id))) {
					Intent intent = new Intent(mContext, ComfrimRefundActivity.class);
					intent.putExtra("order_no", order.order_no);
					intent.putExtra("buyOrSell", buyOrSell);
					intent.putExtra("refund_type", order.refund_type);
					startActivityForResult(intent, 100);
				}
			}
		});
	}

	// 查询数据
	private void requestdata() {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_LIST");
		params.put("type", "5");
		params.put("page_now", pageNow + "");
		params.put("buyorsell", buyOrSell + "");
		params.put("page_size", pageSize + "");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(
					CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {

						@Override
						public void onSuccess(Object responseObj) {

							// The reply arrives as a MineOrderUtil because that class is passed to
							// DisposeDataHandle.
							util = (MineOrderUtil) responseObj;
							total_conut = util.row_count;
							if (util != null && util.order_list != null) {
								updateListView(util.order_list);
							} else {
								updateListView(new ArrayList<MineOrder>()); // 回复中没有订单列表时按空列表显示
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							// onLoadMore has already incremented pageNow, so stepping it back
							// makes the next load-more ask for the same page again.
							if (refreshOrLoadMore == 1) pageNow--; // 加载更多失败，页数退回
							xlistview.stopRefresh();
							xlistview.stopLoadMore();
							RequstUtil.ShowError(MineRefundActivity.this, reasonObj);

						}
					}, MineOrderUtil.class));
		}
	}

	// 填充listview
	protected void updateListView(List<MineOrder> order_list) {
		// Any exception is caught and printed, so a bad reply leaves the list as it was.
		try {
			UIHelper.closeLoadingDialog();
			UIHelper.closeNoToast();
			switch (refreshOrLoadMore) {
			case 0:
				lists = order_list;
				if (total_conut == 0) {
					UIHelper.addToast(MineRefundActivity.this, "暂无相关数据");
				}
				for (int i = 0; i < lists.size(); i++) {
					// Every row gets the reply's server_time, so all rows tick from the same base.
					lists.get(i).server_time = util.server_time;
				}
				if (flag) {
					if (total_conut > 0) {
						handler.sendEmptyMessageDelayed(0, 1000);
						flag = false;
					}
				}
				// A new adapter is built on each refresh, carrying the current buyOrSell.
				adapter = new MineRefundAdapter(mContext, lists, buyOrSell, this);
				xlistview.setAdapter(adapter);
				xlistview.stopRefresh();
				break;
			case 1:
				// Append mode adds the new page to the list the adapter already holds.
				lists.addAll(order_list);
				for (int i = 0; i < adapter.getData().size(); i++) {
					lists.get(i).server_time = util.server_time;
				}
				adapter.notifyDataSetChanged();
				xlistview.stopLoadMore();
				break;

			default:
				break;
			}
			// With 25 rows and pageSize 10, page 2 gives 25 > 20, so the footer and load-more stay
			// on; page 3 gives 25 <= 30, so both are turned off.
			if (total_conut > pageNow * pageSize) {
				xlistview.addFooterView();
				xlistview.setPullLoadEnable(true);
			} else {
				xlistview.removeFooterView();
				xlistview.setPullLoadEnable(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Resets to the first page in replace mode and fetches both the counts and the list,
		// without a loading dialog.
		pageNow = 1;
		refreshOrLoadMore = 0;
		initorderdata(false);
	}

	@Override
	public void onLoadMore() {
		// Uses the same test as updateListView, so no request is sent once all rows are loaded.
		if (total_conut <= pageNow * pageSize) {
			xlistview.stopLoadMore();
			xlistview.removeFooterView();
		} else {
			xlistview.addFooterView();
			pageNow++;
			refreshOrLoadMore = 1;
			requestdata();
		}
	}

	@Override
	public void onOrderOpra(MineOrder order, int type, int buyorsell) {
		this.order = order;
		switch (type) {
		case 1:
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				// On the bought tab the other party is the seller, on the sold tab the buyer.
				if (buyorsell == 1) {
					sendrequest(order.seller_id);
				} else {
					sendrequest(order.buyer_id);
				}
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		case 2:
			// Only refund_type "2" offers refusal; any other type goes to CenterActivity.
			if (order.refund_type.equals("2")) {
				showComfrimRefunddialog(order.order_no);
			} else {
				if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
					UIHelper.startActivity(mContext, CenterActivity.class);
				} else {
					UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
				}
			}
			break;
		case 3: // 确认退款
			showdialog(order.order_no, order.refund_type);
			break;
		case 4:
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				UIHelper.startActivity(mContext, CenterActivity.class);
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		case 5:
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				UIHelper.startActivity(mContext, CenterActivity.class);
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		}
	}

	// 卖家不同意退款
	private void showComfrimRefunddialog(final String order_no) {
		PublicDialog dialog = new PublicDialog(mContext);
		dialog.setContentTx("买家申请退款，是否不同意");
		dialog.setContentTxStyle(true);

		dialog.setOnSureClick(new PublicDialog.OnSureClick() {

			@Override
			public void sureClick() {
				// Type "9" refuses the refund; showdialog sends "8" to confirm it.
				sendRequest(order_no, "9");
			}
		});
		dialog.show();
	}

	/**
	 * "1" means blocked. A failed request keeps whatever values an earlier reply set, or these
	 * defaults.
	 */
	private String blackmine = "0", blackother = "0";

	private void sendrequest(String user_id) {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", user_id);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(
					CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {

						@Override
						public void onSuccess(Object responseObj) {
							try {
								JSONObject jsonObject = JsonUtils.getJsonObject(responseObj
										.toString());
								blackmine = JsonUtils.getJsonValueToKey(jsonObject, "blackmine");
								blackother = JsonUtils.getJsonValueToKey(jsonObject, "blackother");
								initchat();
							} catch (OkHttpException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							// On failure the chat still opens unless values left from an earlier
							// reply block it.
							initchat();
						}
					}));
		}
	}

	protected void initchat() {
		// The user's own block is checked first, so if both flags are "1" only that message is
		// shown.
		if (blackmine.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
		} else {
			if (blackother.equals("1")) {
				UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("username", order.opposite_easemob_username);// 对方的环信用户名
				bundle.putString("linkname", order.opposite_nickname);// 对方的昵称
				bundle.putString("user_head", order.opposite_headphoto_url);// 对方的头像
				bundle.putString("myname", BaseApplication.loginReceive.nickname);
				bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
				UIHelper.startActivity(mContext, InfoActivity.class, bundle);
			}
		}
	}

	private void showdialog(final String order_no, String refund_type) {
		PublicDialog dialog = new PublicDialog(mContext);
		// Any refund_type other than "1" gets a title plus a reminder to check that the item was
		// returned; "1" or null gets a single-line prompt.
		if (refund_type != null && !refund_type.equals("1")) {
			dialog.setTitle("买家申请退款，是否确认");
			dialog.setContentTx("请务必确认买家已将宝贝退还给您");
			dialog.setTitleColor(getResources().getColor(R.color.black_3));
			dialog.setContentColor(getResources().getColor(R.color.black_6));
			dialog.setTitleTxStyle(true);
			dialog.setContentTxStyle(false);
		} else {
			dialog.setContentTx("买家申请退款，是否确认");
		}

		dialog.setOnSureClick(new PublicDialog.OnSureClick() {

			@Override
			public void sureClick() {
				sendRequest(order_no, "8");
			}
		});
		dialog.show();
	}

	/**
	 * Posts MY_ORDER_DISPOSE for one order; on success it shows a toast and reloads both the
	 * counts and the list.
	 */
	private void sendRequest(String order_no, String type) {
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
							onRefresh();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(MineRefundActivity.this, reasonObj);

						}
					}));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK refreshes the list; here only ComfrimRefundActivity is started for a
		// result.
		if (resultCode == RESULT_OK) {
			onRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		if(handler!=null && handler.getLooper() == Looper.getMainLooper()){
			// Removing every pending message stops the one-second loop, so the handler no longer
			// touches the adapter after the activity is gone.
			handler.removeCallbacksAndMessages(null);
		}	
		super.onDestroy();
	}

	@Override
	public void onOrderRefresh() {
		onRefresh();
	}

}
