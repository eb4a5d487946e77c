/*
 * Shows the current user's orders awaiting shipment, switching between orders they bought and
 * orders they sold. Each reload first posts ORDER_AMOUNT to fill the two tab badges, and from
 * inside that callback posts MY_ORDER_ORDER_LIST for one page of the chosen side. updateListView
 * either replaces or appends rows depending on refreshOrLoadMore, and total_conut, pageNow and
 * pageSize decide whether more pages can be pulled. Row buttons come back through onOrderOpra,
 * where contacting the other party first runs a blacklist lookup before opening the chat screen.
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
import com.cyveno.doudou.ui.mine.order.adapter.MineSendGoodsAdapter;
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.doudou.ui.mine.order.info.MineOrderUtil;
import com.cyveno.doudou.view.BadgeView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.XListView;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 待发货
 */
public class MineSendGoodsActivity extends BaseActivity implements XListView.IXListViewListener,MineSendGoodsAdapter.Onclick{

	public static final String TAG = "MineSendGoodsActivity";
	@ViewInject(R.id.buy_goods)
	private LinearLayout buy_goods1;
	@ViewInject(R.id.sell_goods)
	private LinearLayout sell_goods1;
	
	@ViewInject(R.id.xlistview)
	private XListView xlistview;
	
	private MineSendGoodsAdapter adapter;
	private List<MineOrder> lists;
	
	private int buyOrSell=1;		//1：我买到的；2：我卖出的
	@ViewInject(R.id.check_buy_goods)
	private TextView check_buy_goods;
	@ViewInject(R.id.check_sell_goods)
	private TextView check_sell_goods;
	@ViewInject(R.id.line_layout)
	private LinearLayout line_layout;
	 private BadgeView buy_badgeView = null;// 徽章
	 private BadgeView sell_badgeView = null;// 徽章
	 /**
	  * Counts from the ORDER_AMOUNT reply, kept as strings; inittitleview parses them, so they
	  * must be empty or numeric.
	  */
	 private String buy_amount,sell_amouunt;
	 /**
	  * A value of "1" blocks chat in initchat; they keep whatever the last successful lookup set,
	  * starting at "0".
	  */
	 private String blackmine="0",blackother="0";
	 /**
	  * Order whose action was last chosen; initchat reads it after the asynchronous blacklist
	  * lookup returns.
	  */
	 private MineOrder order;	//订单数据，
	 public static final int REFUND_RESULT =101;	//申请退款的请求码
	 /**
	  * row_count from the latest list reply; compared with pageNow * pageSize to decide whether
	  * another page exists.
	  */
	 private int   total_conut=0;	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order);
		ViewUtils.inject(this);
		check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
		check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
		initview();
		initorderdata(true);
	}
	/**
	 * falg true shows the loading dialog, as on first open, while onRefresh passes false. Both
	 * success and most failures go on to requestdata, so the list loads even if the counts fail.
	 */
	private void initorderdata(boolean falg) {	//查询订单待发货的数量
		if(falg){
			UIHelper.showLoadingDialog(mContext);
		}
		RequestParams params = new RequestParams();
		params.put("service_name", "ORDER_AMOUNT");
		params.put("status", "2");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",
	        		params), new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						// The list request is issued before parsing, so an exception while reading
						// the counts cannot stop the list from loading.
						requestdata();	//查询订单列表
						try {
							JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
							buy_amount = JsonUtils.getJsonValueToKey(jsonObject, "buy_amount");
							sell_amouunt = JsonUtils.getJsonValueToKey(jsonObject, "sell_amount");
							inittitleview();
						} catch (OkHttpException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						 OkHttpException exception = (OkHttpException)reasonObj;
						// Any error code other than "0100" still triggers the list query; with
						// "0100" neither request continues.
						if(!exception.getEcode().equals("0100")){
							requestdata();//失败后也要查询列表
						}
						RequstUtil.ShowError(MineSendGoodsActivity.this, reasonObj);
					}
				}));
		}
		
		
	}
	/**
	 * A badge is created only when its count first turns positive and is attached to the matching
	 * tab label; counts above 99 read "99+", for example 150 shows "99+" and 7 shows "7". An empty
	 * or zero count hides an existing badge.
	 */
	private void inittitleview() {	//设置标题的数量	 	
		if (!TextUtils.isEmpty(buy_amount)  && Integer.parseInt(buy_amount)>0) {
			if (buy_badgeView == null) {
				buy_badgeView = new BadgeView(mContext);
				buy_badgeView.setTargetView(check_buy_goods );					
			}			
			if (Integer.parseInt(buy_amount) > 99) {
				buy_badgeView.setText("99+");
			} else {
				buy_badgeView.setText(buy_amount);
			}
		}else{
			if(buy_badgeView!=null){
				buy_badgeView.setVisibility(View.GONE);
			}
		}
		 
		if (!TextUtils.isEmpty(sell_amouunt) &&Integer.parseInt(sell_amouunt)>0) {
			if (sell_badgeView == null) {
				sell_badgeView = new BadgeView(mContext);
				sell_badgeView.setTargetView(check_sell_goods);
			}
			if (Integer.parseInt(sell_amouunt) > 99) {
				sell_badgeView.setText("99+");
			} else {
				sell_badgeView.setText(sell_amouunt);
			}
		}else{
			if(sell_badgeView!=null){
				sell_badgeView.setVisibility(View.GONE);
			}
		}
		 
	}
	/**
	 * Clears the old side's rows at once, then recolours the labels and slides the underline by
	 * half the screen width over 600 ms, for example from 0 to width/2 when switching to sold
	 * orders. fillAfter keeps the underline at its end position.
	 */
	protected void changeview() {
		xlistview.stopRefresh();	//一开始要停止刷新和加载
		xlistview.stopLoadMore();
		xlistview.removeFooterView();
		if (lists != null) lists.clear(); // 列表首次返回前为空
		if (adapter != null) adapter.notifyDataSetChanged();
		TranslateAnimation anim=null;		
			if(buyOrSell==1){
				anim=new TranslateAnimation(BaseApplication.getInstance().width/2, 0, 0, 0);
				check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
				check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
			}else{			
				anim=new TranslateAnimation(0, BaseApplication.getInstance().width/2, 0, 0);
				check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
				check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
			}
		if(anim!=null){
			anim.setDuration(600);
			anim.setFillAfter(true);
			line_layout.startAnimation(anim);			//动画
		}
	}
	/**
	 * Requests page pageNow of pageSize rows for the current side; DisposeDataHandle parses the
	 * reply into MineOrderUtil.
	 */
	private void requestdata(){
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_LIST");
		params.put("type", "2");
		params.put("page_now", pageNow+"");
		params.put("buyorsell", buyOrSell+"");
		params.put("page_size", pageSize+"");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",
	        		params), new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						MineOrderUtil util = (MineOrderUtil) responseObj;
						// Stored before the list is handed on, because updateListView uses it to
						// set the footer.
						total_conut=util.row_count;
						if (util != null && util.order_list!=null) {
							updateListView(util.order_list);
						} else {
							updateListView(new ArrayList<MineOrder>()); // 回复中没有订单列表时按空列表显示
						}
					}
					
					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						// Undoing the increment from onLoadMore makes the next pull-up ask for the
						// same page again.
						if (refreshOrLoadMore == 1) pageNow--; // 加载更多失败，页数退回
						xlistview.stopRefresh();
						xlistview.stopLoadMore();
						RequstUtil.ShowError(MineSendGoodsActivity.this, reasonObj);
					}
				},MineOrderUtil.class));
		}
	}
	/**
	 * Mode 0 replaces the data and builds a new adapter, mode 1 appends to the existing one. The
	 * footer check then follows total_conut: with 25 rows and pageSize 10, after page 2 25 > 20
	 * keeps loading enabled, and after page 3 25 > 30 fails and disables it.
	 */
	protected void updateListView(List<MineOrder> order_list) {
		try {
			UIHelper.closeLoadingDialog();
			UIHelper.closeNoToast();
			switch (refreshOrLoadMore) {
			case 0:
				lists = order_list;
				if (total_conut==0) {
					UIHelper.addToast(this, "暂无相关数据");
				}
					adapter = new MineSendGoodsAdapter(mContext,
							lists,buyOrSell,this);
					xlistview.setAdapter(adapter);
				xlistview.stopRefresh();
				break;
			case 1:
				// Append mode needs lists and adapter from an earlier refresh; an exception here
				// is caught and only printed.
				lists.addAll(order_list);
				adapter.notifyDataSetChanged();
				xlistview.stopLoadMore();
				break;
			}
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
	/**
	 * Each tab listener acts only when the side actually changes, so tapping the active tab
	 * reloads nothing. Paging starts at page 1 with 10 rows, and pull-up stays disabled until a
	 * reply shows more rows exist.
	 */
	private void initview() {
		initTitile("待发货");
	
		buy_goods1.setOnClickListener(new View.OnClickListener() {		//买到的
			
			@Override
			public void onClick(View v) {
				if(buyOrSell==2){
					buyOrSell=1;
					changeview();//显示动画效果，再刷新数据					
					onRefresh();					
				}
			}
		});
		
		sell_goods1.setOnClickListener(new View.OnClickListener() {		//卖出的
			
			@Override
			public void onClick(View v) {
				if(buyOrSell==1){
					buyOrSell=2;
					changeview();//显示动画效果，再刷新数据
					onRefresh();					
				}				
			}
		});
		
		pageNow = 1;
		pageSize = 10;
		refreshOrLoadMore = 0;
		xlistview.setPullLoadEnable(false);
		xlistview.setXListViewListener(this);
		
		xlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is reduced by one before indexing the adapter's data. Details open
				// only when the current user is the buyer on the bought tab or the seller on the
				// sold tab; otherwise the tap does nothing.
				MineOrder order = (MineOrder) adapter.getData().get(position-1);				
				//判断是买家还是卖家
				if((buyOrSell==1 && BaseApplication.loginReceive.user_id.equals(order.buyer_id)) ||
				   (buyOrSell==2 && BaseApplication.loginReceive.user_id.equals(order.seller_id))	)
					 {
						Intent intent = new Intent(mContext, OrderDetailActivity.class);
						intent.putExtra("order_status", order.order_status);
						intent.putExtra("order_no", order.order_no);
						intent.putExtra("beform", "MineSendGoodsActivity");							
						intent.putExtra("buyOrSell", buyOrSell);
						// onActivityResult refreshes on RESULT_OK whatever the request code, so
						// returning from details with a result reloads the list.
						startActivityForResult(intent, 100);		//返回后，刷新数据
					} 
			}
		});
		
	}
	/**
	 * Resets to page 1 in replace mode and reloads both counts and list without the dialog.
	 */
	@Override
	public void onRefresh() {
		pageNow = 1;
		refreshOrLoadMore = 0;
		initorderdata(false);
		
	}
	/**
	 * For example, with 15 rows, pageNow 1 and pageSize 10, 15 > 10 moves to page 2 in append
	 * mode. Counts are not reloaded here.
	 */
	@Override
	public void onLoadMore() {
		if (total_conut <= pageNow * pageSize) {
			xlistview.stopLoadMore();
			xlistview.removeFooterView();
		} else {
			xlistview.addFooterView();
			pageNow++;
			refreshOrLoadMore = 1;
			requestdata(); // 加载下一页
		}
	}
	/**
	 * type 1 contacts the other party after a blacklist check, type 2 opens the refund screen,
	 * type 3 reminds the seller or confirms delivery, and type 4 opens CenterActivity.
	 * Chat-related actions need a non-empty easemob_username.
	 */
	@Override
	public void onOrderOpra(MineOrder order, int type,int buyorsell) {		//选择操作后的回调
		this.order=order;
		
		switch (type) {
		case 1://联系对方
			if(!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)){				
				if(buyorsell==1){//我是买家，联系卖家
					sendrequest(order.seller_id);
				}else{
					sendrequest(order.buyer_id);
				}
									
			}else{
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}			
			break;
		case 2://申请退款
			
			Intent intent=new Intent(mContext, ApplyRefundActivity.class);
			intent.putExtra("order_no", order.order_no);
			// The side sent here comes from the activity's buyOrSell field, not the buyorsell
			// argument.
			intent.putExtra("buyOrSell", buyOrSell+"");
			intent.putExtra("order_status",order.order_status);
			intent.putExtra("status","1");
			intent.putExtra("type", "1");
			startActivityForResult(intent, REFUND_RESULT);
			break;
		case 3://提醒发货（我是买家，催卖家发货）；完成
			
			if(buyorsell==1){//我是买家，给卖家发消息
				if(!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)){				
					// The reminder goes straight through the chat SDK to the order's opposite
					// user, then the order's ischlik flag is set and the rows are redrawn.
					String mge="宝贝【"+order.goods_title+"】已被我拍下啦，请尽快发货或与我联系。";
					EMMessage message = EMMessage.createTxtSendMessage(mge, order.opposite_easemob_username);
	        		EMClient.getInstance().chatManager().sendMessage(message);
	        		order.ischlik=true;
	        		adapter.notifyDataSetChanged();
				}else{
					UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
				}				
			}else{
				// On the seller side, a confirmation dialog comes first and only its sure button
				// posts MY_ORDER_DISPOSE.
				showdialog(order.order_no);
			}
			break;
		case 4:
			 if(!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)){
				 UIHelper.startActivity(mContext, CenterActivity.class);
			 }else{
				 UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			 }
			
			break;
		default:
			break;
		}
	}
	/**
	 * On success both blacklist flags are replaced before initchat runs; on failure initchat runs
	 * with the flags left from before.
	 */
	private void sendrequest(String user_id) {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", user_id);
		params.put("type", "3");//查询黑名单状态
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",
	        		params), new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						try {
							// If parsing throws OkHttpException, initchat is never called and no
							// chat opens.
							JSONObject jb = JsonUtils.getJsonObject(responseObj.toString());
							blackmine=JsonUtils.getJsonValueToKey(jb, "blackmine");
							blackother=JsonUtils.getJsonValueToKey(jb, "blackother");				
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
	 * My own block is checked before the other party's. Only when neither flag is "1" does it open
	 * InfoActivity with the counterparty's chat name, nickname and photo from order plus my own
	 * nickname and picture.
	 */
	protected void initchat() {
		if(blackmine.equals("1")){
			UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
		}else if(blackother.equals("1")){
			UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
		}else{
			Bundle bundle=new Bundle();
			bundle.putString("username", order.opposite_easemob_username);
			bundle.putString("linkname", order.opposite_nickname);
			bundle.putString("user_head", order.opposite_headphoto_url);
			bundle.putString("myname", BaseApplication.loginReceive.nickname);
			bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
			UIHelper.startActivity(mContext, InfoActivity.class,bundle);
		}
	}
	private void showdialog(final String order_no) {//提示
		PublicDialog	dialog=new PublicDialog(mContext);
		dialog.setContentTx("宝贝交给买家后，请务必提醒买家点击确认收货");
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {		
			@Override
			public void sureClick() {
				sendRequest(order_no);							
			}
		});
		dialog.show();
	}
	/**
	 * Posts MY_ORDER_DISPOSE with type 2 for the order, and on success reloads counts and list
	 * from page 1.
	 */
	private void sendRequest(String order_no ) {
			UIHelper.showLoadingDialog(mContext);
			RequestParams params = new RequestParams();
			params.put("service_name", "MY_ORDER_DISPOSE");
			params.put("order_no", order_no);
			params.put("type", "2");
			RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
			if (params != null) {
				CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",
		        		params), new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {	
							UIHelper.closeLoadingDialog();
							UIHelper.ToastMessage(mContext, "操作成功！");						
							MineSendGoodsActivity.this.onRefresh();
						}
						
						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(MineSendGoodsActivity.this, reasonObj);
						}
					}));
			}
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){		//刷新数据
			onRefresh();
		}
	}
}
