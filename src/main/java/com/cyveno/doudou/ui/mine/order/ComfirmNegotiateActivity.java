package com.cyveno.doudou.ui.mine.order;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * 确认协商
 */
public class ComfirmNegotiateActivity extends BaseActivity {
	public static final String TAG = "ComfirmNegotiateActivity";

	public static final int REFUND_RESULT = 101;// 申请退款

	public static final int NEGOTIATE_RESULT = 102;// 再次协商

	public static final int COMFIRM_RESULT = 103;
	@ViewInject(R.id.images_gv)
	private NoScrollGridView images_gv;
	private String order_no_str = "";
	@ViewInject(R.id.user_head)
	private ImageView user_head;
	@ViewInject(R.id.nickname)
	private TextView nickname;// 昵称
	@ViewInject(R.id.goods_image)
	private ImageView goods_image;
	@ViewInject(R.id.goods_name)
	private TextView goods_name;// 商品名称，描述
	@ViewInject(R.id.goods_price)
	private TextView goods_price;// 商品价格
	@ViewInject(R.id.now_price)
	private TextView now_price;// 支付总价
	@ViewInject(R.id.now_layout)
	private RelativeLayout now_layout;// 协商后价格信息布局
	@ViewInject(R.id.order_no)
	private TextView order_no;// 订单编号
	@ViewInject(R.id.xiadan_time)
	private TextView xiadan_time;// 下单时间
	@ViewInject(R.id.pay_time)
	private TextView pay_time;// 支付时间
	@ViewInject(R.id.sendgoods_time)
	private TextView sendgoods_time;// 发货时间
	@ViewInject(R.id.delivery_time)
	private TextView delivery_time;// 收货时间
	@ViewInject(R.id.negotiate_all_price)
	private TextView negotiate_all_price;// 协商总价格
	@ViewInject(R.id.listview)
	private NoScrollListView listview;// 价格列表
	@ViewInject(R.id.fuwi_price)
	private TextView fuwi_price;// 服务费
	@ViewInject(R.id.operation1)
	private TextView operation1;// 操作按钮
	@ViewInject(R.id.operation2)
	private TextView operation2;// 操作按钮2
	@ViewInject(R.id.operation3)
	private TextView operation3;// 操作按钮3
	@ViewInject(R.id.old_price)
	private TextView old_price;// 原价
	@ViewInject(R.id.negotiate_text)
	private TextView negotiate_text;// 协商原因
	@ViewInject(R.id.layout)
	private LinearLayout layout;// 总体布局
	private int buyorsell;
	private String order_status = "";
	private ImageUtil imageUtil;
	private LoadImageAdapter gvadapter;
	private List<ImageInfo> images;// 图片
	private NegotiatePriceAdapter listadapter;
	private List<HistoryPrice> pricelist;
	private MineOrderDetail order;
	private String consult_type = "";
	private int pt = 0;// 点击的图片位置
	@ViewInject(R.id.fuwu_text)
	private TextView fuwu_text;
	@ViewInject(R.id.now_price_text)
	private TextView now_price_text;
	@ViewInject(R.id.now_refund_price)
	private TextView now_refund_price;
	@ViewInject(R.id.bottom_layout)
	private LinearLayout bottom_layout;// 底部布局
	@ViewInject(R.id.time_layout)
	private LinearLayout time_layout;// 时间布局
	@ViewInject(R.id.negotiate_layout)
	private RelativeLayout negotiate_layout;// 待卖方确认协商布局
	@ViewInject(R.id.link_seller)
	private TextView link_seller;// 联系对方
	@ViewInject(R.id.now_refund_price2)
	private TextView now_refund_price2;// 返还金额

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order_comfirmnegotiate);
		ViewUtils.inject(this);
		imageUtil = new ImageUtil(this);
		order_no_str = getIntent().getStringExtra("order_no");
		buyorsell = getIntent().getIntExtra("buyOrSell", 1);
		order_status = getIntent().getStringExtra("order_status");
		consult_type = getIntent().getStringExtra("consult_type");
		images = new ArrayList<ImageInfo>();
		pricelist = new ArrayList<HistoryPrice>();
		initview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		images_gv.setFocusable(false);
		images_gv.setFocusableInTouchMode(false);
		listview.setFocusable(false);
		listview.setFocusableInTouchMode(false);
	}

	/**
	 * 请求数据
	 */

	private void initdata() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_INFO");
		params.put("order_no", order_no_str);
		params.put("buyorsell", buyorsell + "");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if(params!=null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {

				@Override
				public void onSuccess(Object responseObj) {
					UIHelper.closeLoadingDialog();
					order = (MineOrderDetail) responseObj;
					if (order != null) {
						init();
					}
				}

				@Override
				public void onFailure(Object reasonObj) {
					UIHelper.closeLoadingDialog();
					RequstUtil.ShowError(ComfirmNegotiateActivity.this, reasonObj);
				}
			}, MineOrderDetail.class));
		}
	}

	/**
	 * 赋值
	 */

	private void init() {
		if (order != null) {
			imageUtil.displayHead(user_head, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.opposite_headphoto_url);
			nickname.setText(order.opposite_nickname);
			imageUtil.displayRadius(goods_image,
					"http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url, mContext);
			String title = "<b><tt>" + order.goods_title + "</tt></b>"
					+ "&nbsp&nbsp&nbsp&nbsp" + "<tt>" + order.goods_desc
					+ "</tt>";
			goods_name.setText(Html.fromHtml(title));
			goods_price.setText(DecimalUtil.DoublePrice(Double
					.parseDouble(order.total_amount)));
			old_price.setText("￥"
					+ DecimalUtil.DoublePrice(Double
							.parseDouble(order.total_amount)));
			order_no.setText("订单编号：" + order.order_no);
			xiadan_time.setText("下单时间：" + order.order_time);
			pay_time.setText("支付时间：" + order.pay_time);
			sendgoods_time.setText("发货时间：" + order.deliver_time);
			delivery_time.setText("收货时间："+ order.receiver_time);
			negotiate_text.setText(order.consult_reason);
			// 图片
			if (order.consult_pic_list != null) {
				images = order.consult_pic_list;
			}
			gvadapter = new LoadImageAdapter(mContext, images);
			images_gv.setAdapter(gvadapter);
			
			images_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					pt = position;
					showPicDialog(images);
				}
			});
			// 价格
			if (order.history_consult_price_list != null) {
				pricelist = order.history_consult_price_list;
			}
			HistoryPrice his = new HistoryPrice();
			his.history_consult_price = order.consult_price;//当前价格
				if(consult_type.equals("5")){
					his.is_consult_price = false;
				}else{
					his.is_consult_price = true;
				}
			pricelist.add(his);
			listadapter = new NegotiatePriceAdapter(mContext, pricelist);
			listview.setAdapter(listadapter);
			String fuwu;
			if (buyorsell == 1) {
				fuwu = order.coupon_amount;//红包抵扣
				if (consult_type.equals("2") || consult_type.equals("3")) {//待卖家确认协商
					negotiate_all_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.consult_price), Double.parseDouble(fuwu))));
					now_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.total_amount),Double.parseDouble(fuwu))));
					String refund_price = DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.total_amount),Double.parseDouble(order.consult_price)));
					now_refund_price.setText("(返还金额：￥"+ refund_price + ")");
				}else if(consult_type.equals("5")){
					now_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.total_amount),Double.parseDouble(fuwu))));
				}else{
					now_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.consult_price),Double.parseDouble(fuwu))));
					//显示返还金额
					String refund_price = DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.total_amount),Double.parseDouble(order.consult_price)));
					now_refund_price2.setText("(返还金额：￥"+ refund_price + ")");
				}
			}else{
				if(consult_type.equals("5")){
					if(Double.parseDouble(order.total_amount) <=100){
						fuwu = "0";
					}else{
						fuwu = DecimalUtil.mul(Double.parseDouble(order.total_amount),Double.parseDouble(application.getService_rate())/100)+"";
					}
					now_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.total_amount),Double.parseDouble(fuwu))));
				}else{
					if(Double.parseDouble(order.consult_price) <=100){
						fuwu = "0";
					}else{
						fuwu = DecimalUtil.mul(Double.parseDouble(order.consult_price),Double.parseDouble(application.getService_rate())/100)+"";
					}
					now_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.consult_price),Double.parseDouble(fuwu))));
				}
			}
			fuwi_price
					.setText("-￥" + DecimalUtil.DoublePrice(Double.parseDouble(fuwu)));
		}
		layout.setVisibility(View.VISIBLE);
	}

	protected void showPicDialog(List<ImageInfo> list) {
		PublicPhoneViewDialog dialog = new PublicPhoneViewDialog(mContext,list,pt);
		dialog.setBottomGone();
		dialog.show();
	}

	private void initview() {
		setTitleStyle(operation1);
		setTitleStyle(operation2);
		setTitleStyle(operation3);
		if (buyorsell == 1) {//买家
			link_seller.setText("联系卖家");
			fuwu_text.setText("红包抵扣");
			if (consult_type.equals("2") || consult_type.equals("3")) {
				initTitile("待卖家确认协商");
				negotiate_layout.setVisibility(View.VISIBLE);// 待卖家确认协商布局
				now_refund_price.setVisibility(View.VISIBLE);
				operation2.setText("确认原价交易");
			} else if (consult_type.equals("5")) {
				initTitile("卖家已拒绝协商");
				negotiate_layout.setVisibility(View.GONE);// 待卖家确认协商布局
				operation3.setVisibility(View.VISIBLE);
				operation2.setText("确认原价交易");
			} else {
				initTitile("卖家已确认协商");
				now_refund_price2.setVisibility(View.VISIBLE);
				now_price_text.setText("协商后支付总价：");
				operation2.setText("确认交易");
			}
		} else {//卖家
			link_seller.setText("联系买家");
			fuwu_text.setText("服务费("+application.getService_rate()+"%)");
			if (consult_type.equals("2") || consult_type.equals("3")) {
				initTitile("买家发起的协商");
				time_layout.setVisibility(View.GONE);// 时间布局
				now_price_text.setText("收款总额：");
				operation1.setText("不同意");// 操作按钮
				operation2.setText("同意");
			} else {
				initTitile("待买家确认交易");
				sendgoods_time.setVisibility(View.GONE);
				delivery_time.setVisibility(View.GONE);
				now_price_text.setText("收款总额：");
				bottom_layout.setVisibility(View.GONE);
			}
		}
		initdata();
	}

	@OnClick({ R.id.cope, R.id.operation1, R.id.operation2, R.id.user_layout,
			R.id.operation3, R.id.goods_layout,R.id.link_seller })
	private void OnClick(View view) {
		switch (view.getId()) {
		case R.id.cope:// 复制
			ClipboardManager cmb = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(order.order_no);
			break;
		case R.id.user_layout://进入用户主页
			Intent intent3 = new Intent(mContext, UserDetailActivity.class);
			intent3.putExtra("userid", order.opposite_userid);
			intent3.putExtra("nickname", order.opposite_nickname);
			intent3.putExtra("easemob_username", order.opposite_easemob_username);
			intent3.putExtra("head_pic_url", order.opposite_headphoto_url);
			startActivityForResult(intent3, COMFIRM_RESULT);
			break;
		case R.id.goods_layout:// 点击商品进详情
			Intent intent1 = new Intent(mContext, GoodsDetailActivity.class);
			intent1.putExtra("goods_id", order.goods_id);
			intent1.putExtra("is_order", "ComfirmNegotiateActivity");
			startActivity(intent1);
			break;

		case R.id.operation1:// 不同意、申请退款
			if (buyorsell == 1) {
				Intent intent2 = new Intent(mContext,
						ApplyRefundActivity.class);
				intent2.putExtra("order_no", order.order_no);
				intent2.putExtra("buyOrSell", buyorsell + "");
				intent2.putExtra("status", "3");
				intent2.putExtra("order_status", order_status);
				intent2.putExtra("type", "2");
				startActivityForResult(intent2, REFUND_RESULT);
			} else {
				OrderOperationRequest(order.order_no, "6");
			}
			break;
		case R.id.operation2:// 确认交易、同意协商
			if (buyorsell == 1) {// 确认交易
				if(consult_type.equals("4")){
					showComfirmdialog(order.order_no, "4");
				}else{
					showComfirmdialog(order.order_no, "7");
				}
			}else{//同意协商
				OrderOperationRequest(order.order_no, "5");
			}
			break;
		case R.id.operation3:// 再次协商
			UIHelper.ToastMessage(mContext, "再次协商");
			Intent intent = new Intent(mContext, DoubleNegotiateActivity.class);
			intent.putExtra("order_no", order.order_no);
			intent.putExtra("buyorsell", buyorsell + "");
			startActivityForResult(intent, NEGOTIATE_RESULT);
			break;
		case R.id.link_seller://联系对方
			if(!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)){
				sendrequest();
			}else{
				UIHelper.ToastMessage(mContext,"对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		default:
			break;
		}

	}
	private String blackmine = "0";
	private String blackother = "0";

	private void sendrequest() {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", order.opposite_userid);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if(params!=null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener(){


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

	protected void initchat() {
		if(blackmine.equals("1")){
			UIHelper.ToastMessage(mContext,"对不起，您已拉黑该用户，不能进行聊天！");
		}else if(blackother.equals("1")){
			UIHelper.ToastMessage(mContext,"对不起，对方已将你拉黑，不能进行聊天！");
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("username", order.opposite_easemob_username);
			bundle.putString("linkname", order.opposite_nickname);
			bundle.putString("user_head", order.opposite_headphoto_url);
			bundle.putString("myname", BaseApplication.loginReceive.nickname);
			bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
			UIHelper.startActivity(mContext ,InfoActivity.class, bundle);
		}
	}
	private void showComfirmdialog(final String order_no,final String type) {
		PublicDialog dialog = new PublicDialog(mContext);
		dialog.setContentTx("确认交易后，不能再申请售后服务");
		dialog.setContentTxStyle(true);
		dialog.setContentTxGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {

			@Override
			public void sureClick() {
				OrderOperationRequest(order_no,type);
			}
		});
		dialog.show();
	}

	private void OrderOperationRequest(String order_no,final String type) {

		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_DISPOSE");
		params.put("order_no", order_no);
		params.put("type", type);
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if(params!=null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {

				@Override
				public void onSuccess(Object responseObj) {
					UIHelper.closeLoadingDialog();
					UIHelper.ToastMessage(mContext, "操作成功！");
					if (type.equals("4") || type.equals("7")) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putString("image_url", order.goods_cover_url);
						UIHelper.startActivity(mContext, ComfrimFinishActivity.class,bundle);
					}
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onFailure(Object reasonObj) {
					UIHelper.closeLoadingDialog();
					RequstUtil.ShowError(ComfirmNegotiateActivity.this, reasonObj);
				}
			}));
		}

	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REFUND_RESULT:
				setResult(RESULT_OK);
				finish();
				break;
			case NEGOTIATE_RESULT:
				setResult(RESULT_OK);
				finish();
				break;
			case COMFIRM_RESULT:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}

}
