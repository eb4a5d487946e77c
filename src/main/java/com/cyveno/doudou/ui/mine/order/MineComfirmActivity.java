/*
 * Shows the user's orders awaiting confirmation in two tabs, one for buying (buyOrSell 1) and one
 * for selling (buyOrSell 2). A load starts with initorderdata, which fetches the badge counts. Its
 * callback then calls initdata for one page of orders, and updateListView either replaces the list
 * or appends to it. The paging fields pageNow, pageSize, refreshOrLoadMore and total_conut are
 * shared by onRefresh, onLoadMore, initdata and updateListView. refreshOrLoadMore must be set
 * before initdata runs, because the response handler reads it. A self-rescheduling handler
 * advances each order's server_time every second, and adapter actions open other screens or post
 * order operations, after which the list reloads.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.mine.order.adapter.MineComfirmAdapter;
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

/**
 * Acts as the XListView's pull-to-refresh and load-more listener, and receives order button
 * presses and refresh requests back from MineComfirmAdapter.
 */
public class MineComfirmActivity extends BaseActivity implements XListView.IXListViewListener, MineComfirmAdapter.Onclick {
    /**
     * Only the tab clicks change this. It is sent as "buyorsell" in the list request and passed to
     * the adapter and to child screens.
     */
    private int buyOrSell = 1;
    @ViewInject(R.id.line_layout) //分割线
    private LinearLayout line_layout;
    @ViewInject(R.id.buy_goods) //买得到的商品
    private LinearLayout buy_goods1;
    @ViewInject(R.id.sell_goods) //卖出的商品
    private LinearLayout sell_goods1;
    @ViewInject(R.id.xlistview) //订单列表
    private XListView xlistview;
    private MineOrderUtil util;//分页类
    private List<MineOrder> lists;//订单列表
    private MineComfirmAdapter adapter;//订单列表的适配器
    private BadgeView buy_badgeView = null;//买的到的商品个数
    private BadgeView sell_badgeView = null;//卖出的商品个数
    /**
     * Count strings as returned by the server; inittitleview parses them with Integer.parseInt, so
     * they are expected to be empty or numeric.
     */
    private String buy_amount;
    private String sell_amouunt;
    public static final String TAG = "MineComfirmActivity";
    @ViewInject(R.id.check_buy_goods)
	private TextView check_buy_goods;
    @ViewInject(R.id.check_sell_goods)
	private TextView check_sell_goods;
    /**
     * Guards the countdown ticker so it is started only once; after that the handler keeps
     * rescheduling itself.
     */
    private boolean flag=true;
    /**
     * Message 0 adds 1000 to every loaded order's server_time each second, so the clock moves
     * forward between server responses; for example, a server_time of 5000 becomes 6000 after one
     * tick. The next page response overwrites these values with the server's time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 每隔1秒，长时间倒计时
                    handler.sendEmptyMessageDelayed(0, 1000);
                    if (adapter != null) {
                        if (adapter.getData().size() > 0) {
                            for (int i = 0; i < adapter.getData().size(); i++) {
                                adapter.getData().get(i).server_time += 1000;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * onActivityResult does not look at the request code, so all three codes, and the 100 used for
     * detail screens, cause the same refresh on RESULT_OK.
     */
    public static final int REFUND_RESULT = 101;//申请退款
    public static final int NEGOTIATE_RESULT = 102;//商议价格
    public static final int COMFIRM_RESULT = 103;//确认交易

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order);
        ViewUtils.inject(this);
        initview();
        // initview must run first so that pageNow, pageSize and refreshOrLoadMore are set before
        // the request chain reaches initdata.
        initorderdata(true);
        initevent();
    }

    //订单中心数量查询
    private void initorderdata(boolean isshow) {
        if (isshow) {
            UIHelper.showLoadingDialog(mContext);
        }

        RequestParams msg = new RequestParams();
        msg.put("service_name", "ORDER_AMOUNT");
        msg.put("status", "4");
        RequstUtil.setNameValuePair(msg, mContext, BaseApplication.loginReceive);
        if (msg != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", msg), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    initdata();//查询待确认的列表
                    try {
                        JSONObject jsonObjectt = JsonUtils.getJsonObject(responseObj.toString());
                        buy_amount = JsonUtils.getJsonValueToKey(jsonObjectt, "buy_amount");
                        sell_amouunt = JsonUtils.getJsonValueToKey(jsonObjectt, "sell_amount");
                        inittitleview();
                    } catch (OkHttpException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    OkHttpException e = (OkHttpException) reasonObj;
                    // The list request is skipped only when the error code equals "0100"; for
                    // every other failure the list is still requested.
                    if (!e.getEcode().equals("0100")) {
                        initdata();//在失败的时候请求订单列表
                    }
                    RequstUtil.ShowError(MineComfirmActivity.this, reasonObj);
                }
            }));
        }
    }

    //刷新数量显示的界面
    private void inittitleview() {
        if (!TextUtils.isEmpty(buy_amount) && Integer.parseInt(buy_amount) > 0) {
            if (buy_badgeView == null) {
                buy_badgeView = new BadgeView(mContext);
                buy_badgeView.setTargetView(check_buy_goods);
            }
            if (Integer.parseInt(buy_amount) > 99) {
                buy_badgeView.setText("99+");
            } else {
                buy_badgeView.setText(buy_amount);
            }
        } else
            if (buy_badgeView != null) {
                buy_badgeView.setVisibility(View.GONE);
            }


        if (!TextUtils.isEmpty(sell_amouunt) && Integer.parseInt(sell_amouunt) > 0) {
            if (sell_badgeView == null) {
                sell_badgeView = new BadgeView(mContext);
                sell_badgeView.setTargetView(check_sell_goods);
            }
            if (Integer.parseInt(sell_amouunt) > 99) {
                sell_badgeView.setText("99+");
            } else {
                sell_badgeView.setText(sell_amouunt);
            }
        } else
            if (sell_badgeView != null) {
                sell_badgeView.setVisibility(View.GONE);
            }

    }

    //初始化事件
    private void initevent() {
        // Tapping the tab that is already selected does nothing. Switching tabs clears the list,
        // then onRefresh fetches the counts and page 1 for the new tab.
        buy_goods1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        //订单列表的点击事件
        xlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Rows map to adapter data at position - 1, so the list has one row ahead of the
                // first order.
                MineOrder order = adapter.getData().get(position - 1);
				Log.e("TAG", "buyer_id=="+order.buyer_id);
				Log.e("TAG", "seller_id=="+order.seller_id);
				Log.e("TAG", "cust_id=="+BaseApplication.loginReceive.user_id);
					 // A tap opens a screen only when the current user is the buyer on the buying
					 // tab or the seller on the selling tab; otherwise it is ignored. A non-null
					 // consult_type other than "1" goes to ComfirmNegotiateActivity; null or "1"
					 // goes to OrderDetailActivity.
					 if ((buyOrSell == 1 && BaseApplication.loginReceive.user_id.equals(order.buyer_id)) ||
							 (buyOrSell == 2 && BaseApplication.loginReceive.user_id.equals(order.seller_id)) ){
						 if(order.consult_type!=null&&!order.consult_type.equals("1")) {
							 Intent intent = new Intent(mContext, ComfirmNegotiateActivity.class);
							 intent.putExtra("order_no", order.order_no);
							 intent.putExtra("order_status", order.order_status);
							 intent.putExtra("consult_type",order.consult_type);
							 intent.putExtra("buyOrSell", buyOrSell);  //1 == 买    2 == 卖
							 startActivityForResult(intent, 100);
						} else {
							Intent intent = new Intent(MineComfirmActivity.this.mContext, OrderDetailActivity.class);
							intent.putExtra("order_status", order.order_status);
							intent.putExtra("order_no",order.order_no);
					    	intent.putExtra("beform", "MineComfirmActivity");
							intent.putExtra("buyOrSell", buyOrSell);  //1 == 买    2 == 卖
							startActivityForResult(intent, 100);
						}
					}
            }
        });
    }

    //切换买到/卖出标签
    protected void changeview() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        xlistview.removeFooterView();
        if (lists != null) lists.clear(); // 列表首次返回前为空
        if (adapter != null) adapter.notifyDataSetChanged();
        TranslateAnimation animation = null;
        if (buyOrSell == 1) {
            animation = new TranslateAnimation(BaseApplication.getInstance().width / 2, 0f, 0, 0);
            check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
            check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
        } else {
            animation = new TranslateAnimation(0f, BaseApplication.getInstance().width / 2, 0, 0);
            check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
            check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
        }
        if (animation != null) {
            animation.setDuration(600);
            animation.setFillAfter(true);
            line_layout.startAnimation(animation);
        }
    }

    //待确认订单列表请求
    private void initdata() {
        RequestParams msg = new RequestParams();
        msg.put("service_name", "MY_ORDER_ORDER_LIST");
        msg.put("type", "4");
        msg.put("buyorsell", buyOrSell + "");
        msg.put("page_now", pageNow + "");
        msg.put("page_size", pageSize + "");
        RequstUtil.setNameValuePair(msg, mContext, BaseApplication.loginReceive);
        if (msg != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", msg), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    UIHelper.closeLoadingDialog();
                    util = (MineOrderUtil) responseObj;//订单
                    total_conut = util.row_count;//订单总数
                    if (util != null && util.order_list != null) {
                        updateListView(util.order_list);
                    } else {
                        updateListView(new ArrayList<MineOrder>()); // 回复中没有订单列表时按空列表显示
                    }
                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    if (refreshOrLoadMore == 1) pageNow--; // 加载更多失败，页数退回
                    xlistview.stopRefresh();
                    xlistview.stopLoadMore();
                    RequstUtil.ShowError(MineComfirmActivity.this, reasonObj);
                }
            }, MineOrderUtil.class));
        }
    }

    //交易记录的刷新
    protected void updateListView(List<MineOrder> order_list) {
        try {
            UIHelper.closeLoadingDialog();
            UIHelper.closeNoToast();
            switch (refreshOrLoadMore) {
                case 0:
                    lists = order_list;
                    if (total_conut == 0) {
                        UIHelper.addToast(this, "暂无相关数据");
                    }
                    for (int i = 0; i < lists.size(); i++) {
                        lists.get(i).server_time = util.server_time;
                    }
                    // The ticker starts on the first refresh that returns at least one order, and
                    // never again.
                    if(flag&&total_conut>0){
                    	handler.sendEmptyMessageDelayed(0, 1000);
                    	flag=false;
                    }
                    adapter = new MineComfirmAdapter(mContext, lists, buyOrSell, this);
                    xlistview.setAdapter(adapter);
                    xlistview.stopRefresh();
                    break;
                case 1:
                    lists.addAll(order_list);
                    for (int i = 0; i < lists.size(); i++) {
                        lists.get(i).server_time = util.server_time;
                    }
                    adapter.notifyDataSetChanged();
                    xlistview.stopLoadMore();
                    break;

			    default:
			    	break;
            }

            // More pages exist while the total exceeds the rows requested so far. With 25 orders
            // and a page size of 10, page 2 gives 25 > 20, so load-more stays on; page 3 gives 25
            // > 30, which is false, so it turns off.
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
    protected void onDestroy() {
        // Clearing the queue stops the self-rescheduling tick, so no message reaches a destroyed
        // activity.
        if (handler != null && handler.getLooper() == Looper.getMainLooper()) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Highlights the buying tab to match the initial buyOrSell of 1. Load-more stays off until a
     * page shows that more rows exist, and paging starts at page 1 with 10 rows per page.
     */
    private void initview() {
    	check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
    	check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
        initTitile("待确认");
        xlistview.setPullLoadEnable(false);
        xlistview.setXListViewListener(this);
        pageNow = 1;
        pageSize = 10;
        refreshOrLoadMore = 0;
    }

    @Override
    public void onRefresh() {//下拉刷新
        pageNow = 1;
        refreshOrLoadMore = 0;
        initorderdata(false);

    }

    @Override
    public void onLoadMore() {//上拉加载更多
        // When every row is already loaded, this only stops the spinner. Otherwise pageNow is
        // raised before the request, and initdata's failure path lowers it again. With a total of
        // 15 at page 1 of 10, 15 > 10, so page 2 is requested.
        if (total_conut <= pageNow * pageSize) {
            xlistview.stopLoadMore();
            xlistview.removeFooterView();            
        } else {
            xlistview.addFooterView();
            pageNow++;
            refreshOrLoadMore = 1;
            initdata();
        }
    }

    /**
     * Kept because the chat check is asynchronous: initchat reads the order saved by the latest
     * onOrderOpra call.
     */
    private MineOrder order;//订单对象
    /**
     * Passed to ComfrimFinishActivity after a confirm operation succeeds.
     */
    private String image_url;
    private int total_conut = 0;//设置订单的总数

    //交易记录的点击事件
    @Override
    public void onOrderOpra(MineOrder order, int type, int buyorsell) {
    		this.order=order;
    		this.image_url=order.goods_cover_url;
            switch (type) {
                case 1:
                    // 私聊
                    if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
                        if (buyorsell == 1) {
                            sendrequest(order.seller_id);
                        } else {
                            sendrequest(order.buyer_id);
                        }
                    } else {
                        UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
                    }

                    break;
                case 2: //商议价格

                // A non-null consult_type other than "1" opens DoubleNegotiateActivity; null or
                // "1" opens NegotiatePriceActivity. Both get the same extras and NEGOTIATE_RESULT.
                if (order.consult_type!=null&&!order.consult_type.equals("1")){


                    	Intent intent = new Intent(mContext, DoubleNegotiateActivity.class);
                        intent.putExtra("order_no", order.order_no);
                        intent.putExtra("buyorsell", buyOrSell + "");
                        startActivityForResult(intent, NEGOTIATE_RESULT);
                }else{
                    Intent intent = new Intent(mContext, NegotiatePriceActivity.class);
                    intent.putExtra("order_no", order.order_no);
                    intent.putExtra("buyorsell", buyOrSell + "");
                    startActivityForResult(intent, NEGOTIATE_RESULT);
                }

                    break;
                case 3:
                    if (buyorsell == 1) {//申请退款
                        Intent intent = new Intent(mContext, ApplyRefundActivity.class);
                        intent.putExtra("order_no", order.order_no);
                        intent.putExtra("buyOrSell", buyOrSell + "");
                        intent.putExtra("status", "3");
                        intent.putExtra("order_status", order.order_status);
                        intent.putExtra("type", "2");
                        startActivityForResult(intent, REFUND_RESULT);
                    } else {//拒绝协商
						OrderOperationRequest(order.order_no,"6");
                    }
                    break;
                case 4:
                    if (buyorsell == 1) {//确认交易
                        showdialog(order.order_no,order.consult_type);
                    } else {//拒绝退款
						OrderOperationRequest(order.order_no,"5");
                    }
                    break;
            }
    }

    /**
     * Both flags start as "0" and are overwritten only by a successful check. After a failed
     * request, initchat uses whatever values the last success left behind.
     */
    private String blackmine = "0";
    private String blackother = "0";
	/**
	 * Posts MY_BLACKLIST_EDIT with type "3" for the other user's id. It reads the two block flags
	 * and calls initchat whether the request succeeds or fails.
	 */
	private void sendrequest(String user_id) {
		RequestParams msg = new RequestParams();
		msg.put("service_name", "MY_BLACKLIST_EDIT");
		msg.put("user_ids", user_id);
		msg.put("type", "3");
		RequstUtil.setNameValuePair(msg, mContext, BaseApplication.loginReceive);
		if (msg != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", msg),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							try {
								JSONObject jsonObjectt = JsonUtils.getJsonObject(responseObj.toString());
								blackmine = JsonUtils.getJsonValueToKey(jsonObjectt, "blackmine");
								blackother = JsonUtils.getJsonValueToKey(jsonObjectt, "blackother");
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
	 * The current user's own block is checked before the other side's, and either flag equal to
	 * "1" stops the chat. Otherwise InfoActivity opens with the other party's details from the
	 * saved order and the current user's own details.
	 */
	protected void initchat() {
		if (blackmine.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
		} else if (blackother.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
		} else {
			Bundle b = new Bundle();
	    	b.putString("username", order.opposite_easemob_username);// 用户名，环信的
	    	b.putString("linkname", order.opposite_nickname);// 昵称
			b.putString("user_head", order.opposite_headphoto_url);// 对方头像
			b.putString("myname", BaseApplication.loginReceive.nickname);// 自己昵称
			b.putString("my_head", BaseApplication.loginReceive.mypic_url);// 自己头像
			UIHelper.startActivity(mContext, InfoActivity.class, b);
		}
	}

	//处理交易中心弹出窗
	private void showdialog(final String order_no, final String type) {
		PublicDialog dialog = new PublicDialog(mContext);
		dialog.setContentTx("确认交易后，不再享有兜兜售后服务  是否确认交易");
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {
			@Override
			public void sureClick() {
				if ("4".equals(type)) {
					OrderOperationRequest(order_no, "4");
				}else{
					OrderOperationRequest(order_no, "7");
				}
			}
		});
		dialog.show();
	}
	//订单的享有的操作处理请求方法
	private void OrderOperationRequest(final String order_no, final String type) {
		UIHelper.showLoadingDialog(mContext);
		RequestParams msg = new RequestParams();
		msg.put("service_name", "MY_ORDER_DISPOSE");
		msg.put("order_no", order_no);
		msg.put("type", type);
		RequstUtil.setNameValuePair(msg, mContext, BaseApplication.loginReceive);
		if (msg != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", msg),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							UIHelper.ToastMessage(mContext, "操作成功！");
							onRefresh();
							if (type.equals("4")||type.equals("7")) {
								Bundle bundle=new Bundle();
								bundle.putInt("type", 1);
								bundle.putString("image_url",image_url);
								UIHelper.startActivity(mContext, ComfrimFinishActivity.class, bundle);
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(MineComfirmActivity.this, reasonObj);
						}
					}));
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        //返回成功时刷新列表
        if (resultCode == RESULT_OK) {
            onRefresh();
        }
    }

	@Override
	public void onOrderRefresh() {
		onRefresh();
	}

}
