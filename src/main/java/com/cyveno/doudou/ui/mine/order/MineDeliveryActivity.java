/*
 * Shows the signed-in user's orders awaiting receipt, switchable between bought (buyOrSell 1) and
 * sold (buyOrSell 2) tabs, in a paged pull-to-refresh list. Every refresh first posts ORDER_AMOUNT
 * to update the tab badges; that callback then calls requestdata, which loads a page of the order
 * list into updateListView. Page state (pageNow, pageSize, refreshOrLoadMore) decides whether a
 * page replaces or extends the list. Adapter callbacks in onOrderOpra start a chat (after a
 * blacklist check), a refund, or a confirm-receipt request, and a successful action or returned
 * RESULT_OK triggers onRefresh.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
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
import com.cyveno.doudou.ui.mine.order.adapter.MineDeliveryAdapter;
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

public class MineDeliveryActivity extends BaseActivity implements
		XListView.IXListViewListener, MineDeliveryAdapter.Onclick {

	public static final String TAG = "MineDeliveryActivity";
	@ViewInject(R.id.xlistview)
	private XListView xlistview;

	// tap1
	@ViewInject(R.id.buy_goods)
	private LinearLayout buy_goods1;
	@ViewInject(R.id.check_buy_goods)
	private TextView check_buy_goods;

	// tap2
	@ViewInject(R.id.sell_goods)
	private LinearLayout sell_goods1;
	@ViewInject(R.id.check_sell_goods)
	private TextView check_sell_goods;
	@ViewInject(R.id.line_layout)
	private LinearLayout line_layout;

	/**
	 * Order last passed to onOrderOpra; initchat reads its counterpart fields once the blacklist
	 * reply arrives.
	 */
	private MineOrder order;

	/**
	 * Current rows: replaced on a refresh page and appended to on a load-more page.
	 */
	private List<MineOrder> lists;
	private MineDeliveryAdapter adapter;
	/**
	 * Selected tab, also sent to the server as buyorsell and used to check ownership on item
	 * click.
	 */
	private int buyOrSell = 1; // 1 : 买入 ，2 ：卖出

	public static final int REFUND_RESULT = 101; // 申请退款，修改订单，返回申请结果
	private BadgeView buy_badgeView = null;// 角标
	private BadgeView sell_badgeView = null;// 角标

	private String buy_amount;
	private String sell_amouunt;
	/**
	 * Total row count from the last list reply; compared with pageNow * pageSize to decide whether
	 * more pages exist.
	 */
	private int total_conut = 0;

	/**
	 * Blacklist flags from MY_BLACKLIST_EDIT, where "1" blocks chat; they keep earlier values if a
	 * later query fails.
	 */
	private String blackmine = "0";// 黑名单
	private String blackother = "0";// 对方

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order);
		ViewUtils.inject(this);
		initview();
		// True shows the loading dialog for the first load; later refreshes pass false.
		initorderdata(true);
	}

	// 请求订单个数
	private void initorderdata(boolean falg) {
		String url = "http://203.0.113.10/app/service.shtml";
		if (falg) {
			// The dialog is closed by updateListView or by either failure path, not here.
			UIHelper.showLoadingDialog(mContext);
		}
		RequestParams params = new RequestParams();
		params.put("service_name", "ORDER_AMOUNT");
		params.put("status", "3");
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);

		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(url, params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							// The list request starts before the counts are parsed, so the list
							// loads even if parsing throws.
							requestdata();
							JSONObject jsonObject;
							try {
								jsonObject = JsonUtils
										.getJsonObject(responseObj.toString());
								buy_amount = JsonUtils.getJsonValueToKey(
										jsonObject, "buy_amount");
								sell_amouunt = JsonUtils.getJsonValueToKey(
										jsonObject, "sell_amount");
								inittitleview();
							} catch (OkHttpException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							OkHttpException e = (OkHttpException) reasonObj;
							// With code "0100" the list is not requested and only the error is
							// shown.
							if (!e.getEcode().equals("0100")) {
								requestdata();
							}
							RequstUtil.ShowError(MineDeliveryActivity.this,
									reasonObj);
						}
					}));
		}
	}

	/**
	 * Turns the count strings into badges: an empty or zero count hides an existing badge;
	 * otherwise the badge is created once and shows the number, capped as "99+" (150 shows "99+",
	 * 7 shows "7").
	 */
	private void inittitleview() {
		// 角标提示
		if (!TextUtils.isEmpty(buy_amount) && Integer.parseInt(buy_amount) > 0) {
			if (buy_badgeView == null) {
				buy_badgeView = new BadgeView(mContext);
				buy_badgeView.setTargetView(check_buy_goods); // 提示类型
			}
			if (Integer.parseInt(buy_amount) > 99) {
				buy_badgeView.setText("99+");
			} else {
				buy_badgeView.setText(buy_amount);
			}
		} else {
			if (buy_badgeView != null) {
				buy_badgeView.setVisibility(View.GONE);
			}

		}
		if (!TextUtils.isEmpty(sell_amouunt) && Integer.parseInt(sell_amouunt) > 0) {
			if (sell_badgeView == null) {
				sell_badgeView = new BadgeView(mContext);
				sell_badgeView.setTargetView(check_sell_goods); // 提示类型
			}
			if (Integer.parseInt(sell_amouunt) > 99) {
				sell_badgeView.setText("99+");
			} else {
				sell_badgeView.setText(sell_amouunt);
			}

		} else {
			if (sell_badgeView != null) {
				sell_badgeView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets the list for a tab switch: stops pending refresh or load-more indicators, empties the
	 * rows so old-tab orders do not remain while the new page loads, and slides the underline.
	 */
	protected void changeview() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.removeFooterView();
		if (lists != null) lists.clear(); // 列表首次返回前为空
		if (adapter != null) adapter.notifyDataSetChanged();
		TranslateAnimation ta = null;
		if (buyOrSell == 1) {
			// Underline moves from half the screen width back to 0 for the buy tab, and from 0 to
			// half for the sell tab; setFillAfter keeps it where the animation ends.
			ta = new TranslateAnimation(BaseApplication.getInstance().width / 2, 0, 0, 0);
			check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
			check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
		} else {
			ta = new TranslateAnimation(0, BaseApplication.getInstance().width / 2, 0, 0);
			check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
			check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
		}
		if (ta != null) {
			ta.setDuration(600);
			ta.setFillAfter(true);
			line_layout.startAnimation(ta);
		}
	}

	private void initview() {
		check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
		check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
		initTitile("待收货");
		buy_goods1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when switching tabs; tapping the already selected tab does nothing.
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
		// First page of ten rows; refreshOrLoadMore 0 means the next reply replaces the list.
		pageNow = 1;
		pageSize = 10;
		refreshOrLoadMore = 0;
		// Load-more stays off until updateListView finds more rows than already fetched.
		xlistview.setPullLoadEnable(false);
		xlistview.setXListViewListener(this);

		xlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// List positions are one ahead of the adapter data, hence position - 1.
				MineOrder order = adapter.getData().get(position - 1);
				// Details open only when the current user is the buyer on the buy tab or the
				// seller on the sell tab.
				if (((buyOrSell == 1) && BaseApplication.loginReceive.user_id.equals(order.buyer_id))
						|| (buyOrSell == 2 && BaseApplication.loginReceive.user_id.equals(order.seller_id))) {
					Intent intent = new Intent(mContext, OrderDetailActivity.class);
					intent.putExtra("order_status", order.order_status);
					intent.putExtra("order_no", order.order_no);
					intent.putExtra("beform", "MineDeliveryActivity");
					intent.putExtra("buyOrSell", buyOrSell);
					startActivityForResult(intent, 100);
				}

			}
		});
	}

	/**
	 * Requests page pageNow of orders for the selected tab; the reply is parsed into MineOrderUtil
	 * and handed to updateListView.
	 */
	private void requestdata() {
		String url = "http://203.0.113.10/app/service.shtml";
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_LIST");
		params.put("type", "3");
		params.put("page_now", pageNow + "");
		params.put("buyorsell", buyOrSell + "");// 1买入，2卖出
		params.put("page_size", pageSize + "");
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(url, params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							MineOrderUtil util = (MineOrderUtil) responseObj;
							total_conut = util.row_count;
							// A reply without an order list is shown as an empty page so the
							// indicators and footer still update.
							if (util != null && util.order_list != null) {
								updateListView(util.order_list);
							} else {
								updateListView(new ArrayList<MineOrder>()); // 回复中没有订单列表时按空列表显示
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							// A failed load-more steps pageNow back so the next attempt asks for
							// the same page.
							if (refreshOrLoadMore == 1) pageNow--; // 加载更多失败，页数退回
							xlistview.stopRefresh();
							xlistview.stopLoadMore();
							RequstUtil.ShowError(MineDeliveryActivity.this,
									reasonObj);
						}
					}, MineOrderUtil.class));
		}
	}

	/**
	 * Applies a reply page according to refreshOrLoadMore, then sets the footer and load-more
	 * state.
	 */
	protected void updateListView(List<MineOrder> order_list) {

		try {
			UIHelper.closeLoadingDialog();
			UIHelper.closeNoToast();
			switch (refreshOrLoadMore) {
			case 0:
				// A refresh builds a new adapter over the new rows; the empty toast depends on the
				// server total, not on this page's size.
				lists = order_list;
				if (total_conut == 0) {
					UIHelper.addToast(this, "暂无相关数据");
				}
				adapter = new MineDeliveryAdapter(mContext, lists, buyOrSell, this);
				xlistview.setAdapter(adapter);
				xlistview.stopRefresh();
				break;
			case 1:
				// Load-more appends to the existing rows, so lists and adapter must come from an
				// earlier refresh.
				lists.addAll(order_list);
				adapter.notifyDataSetChanged();
				xlistview.stopLoadMore();
				break;
			}

			// More pages exist while the total exceeds rows requested so far: with 25 rows and
			// pageSize 10, page 2 gives 25 > 20 and stays enabled, page 3 gives 25 > 30 and
			// disables it.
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
		// Resets to the first page in replace mode; the list itself reloads from initorderdata's
		// callback.
		pageNow = 1;
		refreshOrLoadMore = 0;
		initorderdata(false);
	}

	@Override
	public void onLoadMore() {
		// Same page check as updateListView, repeated so a pull at the end does nothing.
		if (total_conut <= pageNow * pageSize) {
			xlistview.stopLoadMore();
			xlistview.removeFooterView();
		} else {
			xlistview.addFooterView();
			pageNow += 1;
			refreshOrLoadMore = 1;
			requestdata();
		}
	}

	@Override
	public void onOrderOpra(MineOrder order, int type, int buyorsell) {
		this.order = order;
		switch (type) {
		case 1: {
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				// On the buy tab the counterpart is the seller, otherwise the buyer.
				if (buyorsell == 1) {
					sendrequest(order.seller_id);
				} else {
					sendrequest(order.buyer_id);
				}
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
		}
			break;
		case 2:
			// 申请退款
			Intent intent8 = new Intent(mContext, ApplyRefundActivity.class);
			intent8.putExtra("order_no", order.order_no);
			// buyOrSell is passed as a String here, unlike the int extra used for
			// OrderDetailActivity.
			intent8.putExtra("buyOrSell", buyOrSell + "");
			intent8.putExtra("order_status", order.order_status);
			intent8.putExtra("status", "2");
			intent8.putExtra("type", "1");
			// The refund result comes back through onActivityResult, which refreshes on RESULT_OK.
			startActivityForResult(intent8, REFUND_RESULT);
			break;
		case 3:
			// 点击确认收货
			showdialog(order.order_no);
			break;
		case 4:
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				UIHelper.startActivity(mContext, CenterActivity.class);
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the server for the blacklist state between the user and user_id, then calls initchat
	 * whether the request succeeds or fails.
	 */
	private void sendrequest(String user_id) {
		String url = "http://203.0.113.10/app/service.shtml";
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", user_id);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(url, params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							JSONObject jsonObject;
							try {
								jsonObject = JsonUtils
										.getJsonObject(responseObj.toString());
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
							// On failure the chat check uses the flags left from earlier, "0" at
							// start.
							initchat();
						}
					}));
		}
	}

	/**
	 * Blocks chat if either side has blacklisted the other, checking the user's own block first;
	 * otherwise opens InfoActivity with both users' names and photos.
	 */
	protected void initchat() {
		if (blackmine.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
		} else if (blackother.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
		} else {

			Bundle bundle4 = new Bundle();
			bundle4.putString("username", order.opposite_easemob_username);
			bundle4.putString("linkname", order.opposite_nickname);
			bundle4.putString("user_head", order.opposite_headphoto_url);
			bundle4.putString("myname", BaseApplication.loginReceive.nickname);
			bundle4.putString("my_head", BaseApplication.loginReceive.mypic_url);
			UIHelper.startActivity(mContext, InfoActivity.class, bundle4);
		}
	}

	/**
	 * Confirms receipt only after the user accepts the dialog.
	 */
	private void showdialog(final String order_no) {

		final PublicDialog dialog = new PublicDialog(mContext);
		dialog.setContentTx("请确认宝贝与卖家描述一致后，点击确认收货（仍享有兜兜售后服务）");
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {

			@Override
			public void sureClick() {
				sendRequest(order_no);
			}
		});
		dialog.show();
	}

	/**
	 * Description：确认收货
	 * 
	 * @param order_no
	 */
	private void sendRequest(String order_no) {
		UIHelper.showLoadingDialog(mContext);
		String url = "http://203.0.113.10/app/service.shtml";
		RequestParams params = new RequestParams();

		params.put("service_name", "MY_ORDER_DISPOSE");
		params.put("order_no", order_no);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(url, params),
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
							RequstUtil.ShowError(MineDeliveryActivity.this,
									reasonObj);
						}
					}));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning screen with RESULT_OK reloads counts and list, whatever the request code
		// (100 details, 101 refund).
		if (resultCode == RESULT_OK) {
			onRefresh();
		}

	}
}
