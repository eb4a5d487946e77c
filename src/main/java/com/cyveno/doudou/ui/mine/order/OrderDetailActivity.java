/*
 * Shows one order's details to either its buyer or its seller and runs the action that fits the
 * screen it was opened from. onCreate reads the order number, role and source-screen name from the
 * Intent; initview sets titles, labels and visible sections; then initdata fetches the order, and
 * init fills the views once the response arrives. For a buyer opened from MineObligateActivity, a
 * Handler ticks each second to redraw the payment countdown. The action buttons open refund,
 * payment, negotiation, profile, goods and chat screens, or post an order operation after a
 * confirmation dialog. Screens started for a result pass RESULT_OK back and close this one.
 */
package com.cyveno.doudou.ui.mine.order;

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
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.doudou.ui.mine.order.info.MineOrderDetail;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddress;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageUtil;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

/**
 * @描述 确认订单页面
 */
public class OrderDetailActivity extends BaseActivity {
    public static final String TAG = "ObligateDetailActivity";
    /**
     * Request codes for startActivityForResult; COMFIRM_RESULT is used when opening the user
     * profile and has no branch in onActivityResult, so that reply is ignored.
     */
    public final static int ADDRESS_RESULT = 100;
    public final static int REFUND_RESULT = 101;
    public final static int PAY_RESULT = 102;
    public final static int COMFIRM_RESULT = 103;
    public final static int NEGOTIATE_RESULT = 104;

    /*** 收货人 */
    @ViewInject(R.id.rece_name)
    private TextView rece_name;
    /*** 收货时间 */
    @ViewInject(R.id.delivery_time)
    private TextView delivery_time;
    /*** 电话号码 */
    @ViewInject(R.id.phone_no)
    private TextView phone_no;
    /*** 地址 */
    @ViewInject(R.id.address)
    private TextView address;
    /*** 头像 */
    @ViewInject(R.id.user_head)
    private ImageView user_head;
    /*** 昵称 */
    @ViewInject(R.id.nickname)
    private TextView nickname;
    /*** 商品名称 */
    @ViewInject(R.id.goods_name)
    private TextView goods_name;
    /*** 商品价格*/
    @ViewInject(R.id.goods_price)
    private TextView goods_price;
    /*** 服务费 */
    @ViewInject(R.id.fuwu_text)
    private TextView fuwu_text;
    /*** 服务费 */
    @ViewInject(R.id.fuwi_price)
    private TextView fuwi_price;
    /*** 支付总额 */
    @ViewInject(R.id.pay_text)
    private TextView pay_text;
    /*** 总价格 */
    @ViewInject(R.id.total_price)
    private TextView total_price;
    /*** 商品图片 */
    @ViewInject(R.id.goods_image)
    private ImageView goods_image;
    /*** 订单编号 */
    @ViewInject(R.id.order_no)
    private TextView order_no;
    /*** 下单时间 */
    @ViewInject(R.id.xiadan_time)
    private TextView xiadan_time;
    /*** 付款时间 */
    @ViewInject(R.id.pay_time)
    private TextView pay_time;
    /*** 发货时间 */
    @ViewInject(R.id.sendgoods_time)
    private TextView sendgoods_time;
    /*** 实收金额 */
    @ViewInject(R.id.shou_price)
    private TextView shou_price;

    /*** 联系卖家 */
    @ViewInject(R.id.link_seller)
    private TextView link_seller;
    /*** 申请退款 */
    @ViewInject(R.id.operation1)
    private TextView operation1;
    /*** 提醒他 */
    @ViewInject(R.id.operation2)
    private TextView operation2;
    /*** 协商价格 */
    @ViewInject(R.id.operation3)
    private TextView operation3;
    /*** 页面内容 */
    @ViewInject(R.id.layout)
    private LinearLayout layout;
    /*** 计时器 */
    @ViewInject(R.id.hour)
    private TextView hour;
    /*** 计时器 */
    @ViewInject(R.id.hourtext)
    private TextView hourtext;
    /*** 计时器 */
    @ViewInject(R.id.minute)
    private TextView minute;
    /*** 计时器 */
    @ViewInject(R.id.minutetext)
    private TextView minutetext;
    /*** 计时器 */
    @ViewInject(R.id.sencond)
    private TextView sencond;
    /*** 计时器 */
    @ViewInject(R.id.sencondtext)
    private TextView sencondtext;
    /*** 收货地址 */
    @ViewInject(R.id.address_layout)
    private LinearLayout address_layout;
    /**
     * Hidden together with address_layout when a buyer opens the order from MineComfirmActivity.
     */
    @ViewInject(R.id.vvv)
    private View vvv;
    /*** 支付倒计时 */
    @ViewInject(R.id.pay_layout)
    private LinearLayout pay_layout;
    @ViewInject(R.id.bottom_layout)
    private LinearLayout bottom_layout;
    /**
     * Set only by an ADDRESS_RESULT reply in onActivityResult, whose address then replaces the one
     * the server returned.
     */
    private MineAddress addr;

    /**
     * Order number taken from the Intent and sent as order_no in the detail request.
     */
    private String order_no_str;
    /**
     * Not shown on screen; only forwarded to ApplyRefundActivity.
     */
    private String order_status;
    /**
     * 1 means the viewer is the buyer; any other value means the seller. It defaults to 1 when the
     * Intent lacks "buyOrSell".
     */
    private int buyorsell;
    /**
     * Null until the detail request succeeds; the countdown and the click handlers read it from
     * then on.
     */
    private MineOrderDetail order;
    /**
     * Name of the list screen that opened this one. Three names are compared, and any other value
     * takes the final "else" branch in initview and OnClick.
     */
    private String beform;
    private ImageUtil imageUtil;

    /**
     * Lets the buyer send the "ship soon" reminder only once per screen instance; cleared after
     * the first send.
     */
    private boolean ischeck = true;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity. Each
     * message 0 schedules the next tick before doing its work, so ticks continue until onDestroy
     * clears the queue.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handler.sendEmptyMessageDelayed(0, 1000);
                    // Advances the local copy of the server clock by one second instead of asking
                    // the server again, so the remaining time shrinks by 1000 ms per tick.
                    order.server_time += 1000;
                    initpaydetail();
                    break;
            }
        }
    };
    /**
     * "1" in blackmine or blackother blocks chat. Both start at "0" and keep their last values if
     * a later check fails.
     */
    private String blackmine = "0";
    private String blackother = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order_detail);
        // Binds every @ViewInject field and the @OnClick method; it must run before initview
        // touches any view.
        ViewUtils.inject(this);
        imageUtil = new ImageUtil(mContext);
        order_no_str = getIntent().getStringExtra("order_no");
        order_status = getIntent().getStringExtra("order_status");
        // getIntExtra falls back to 1, so a missing role is treated as the buyer.
        buyorsell = getIntent().getIntExtra("buyOrSell", 1);
        beform = getIntent().getStringExtra("beform");
        // initview sets up the labels and then calls initdata, so the server data always arrives
        // after the static layout is ready.
        initview();
    }

    /**
     * Posts the MY_ORDER_ORDER_INFO request with the order number and role. DisposeDataHandle
     * parses the reply into MineOrderDetail. On success the loading dialog closes and init renders
     * the order; on failure the error is shown and the content layout stays as it was.
     */
    private void initdata() {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        // 网络请求
        params.put("service_name", "MY_ORDER_ORDER_INFO");
        // 订单号
        params.put("order_no", order_no_str);
        // 1为买家,其他为卖家
        params.put("buyorsell", buyorsell + "");
        // Adds the logged-in user's data from BaseApplication.loginReceive to the request
        // parameters.
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            order = (MineOrderDetail) responseObj;
                            init();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(OrderDetailActivity.this, reasonObj);
                        }
                    }, MineOrderDetail.class));
        }
    }

    /**
     * Copies the parsed order into the views. Amounts arrive as strings and go through
     * Double.parseDouble before DecimalUtil formats them.
     */
    private void init() {
        if (order != null) {
            // The countdown runs only for a buyer viewing an unpaid order; every other combination
            // leaves pay_layout hidden as set by initview.
            if (beform.equals("MineObligateActivity") && buyorsell == 1) {
                initpaydetail();
                // Draws the first countdown value at once, then starts the one-second tick loop in
                // handler.
                handler.sendEmptyMessageDelayed(0, 1000);
            }
            // 收货人
            rece_name.setText("收货人：" + order.delivery_man);
            phone_no.setText(order.mobile_phone);
            address.setText("收货地址：" + order.delivery_addr);

            // Both image fields hold only a file name, which is appended to the image-server
            // prefix.
            imageUtil.displayHead(user_head, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.opposite_headphoto_url);
            imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url, mContext);
            nickname.setText(order.opposite_nickname);
            // Builds the title as bold monospace text, then four non-breaking spaces, then the
            // description; Html.fromHtml turns the markup into styled text.
            String title = "<b><tt>" + order.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>" + order.goods_desc + "</tt>";
            goods_name.setText(Html.fromHtml(title));
            goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
            // The total always shows the deal price itself; the fee or coupon is shown separately
            // and only subtracted in shou_price.
            total_price.setText("￥" + DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
            String fuwu;
            // For the buyer the deduction is the coupon amount. For the seller no fee is charged
            // up to a deal price of 100, and above that the fee is the price times the service
            // rate percent: with deal_price "200" and rate "5", 200 × 0.05 = 10.
            if (buyorsell == 1) {
                fuwu = order.coupon_amount;
            } else {
                if (Double.parseDouble(order.deal_price) <= 100) {
                    fuwu = "0";
                } else {
                    fuwu = DecimalUtil.mul(Double.parseDouble(order.deal_price), (Double.parseDouble(application.getService_rate()) / 100)) + "";
                }
            }
            fuwi_price.setText("-￥" + DecimalUtil.DoublePrice(Double.parseDouble(fuwu)));
            // Net amount is deal price minus the deduction: in the example above, 200 − 10 = 190.
            shou_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(Double.parseDouble(order.deal_price), Double.parseDouble(fuwu))));
            order_no.setText("订单编号：" + order.order_no);
            xiadan_time.setText("下单时间：" + order.order_time);
            pay_time.setText("支付时间：" + order.pay_time);
            sendgoods_time.setText("发货时间：" + order.deliver_time);

            delivery_time.setText("收货时间：" + order.receiver_time);
        }
        // Runs even when order is null, so the content becomes visible after every successful
        // response.
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the page title, button texts and visible sections from the role and beform; no
     * server data is needed yet.
     */
    private void initview() {
        setTitleStyle(operation1);
        setTitleStyle(operation2);
        setTitleStyle(operation3);
        // Buyer side. The deduction row is labelled as a red-packet discount and the total as the
        // amount paid.
        if (buyorsell == 1) {
            link_seller.setText("联系卖家");
            fuwu_text.setText("红包抵扣");
            pay_text.setText("支付总价：");
            // Buyer waiting for shipment: operation1 requests a refund and operation2 sends a
            // reminder.
            if (beform.equals("MineSendGoodsActivity")) {
                initTitile("确认订单");
                operation1.setText("申请退款");
                operation2.setText("提醒TA");
            } else if (beform.equals("MineObligateActivity")) {
                initTitile("确认订单");
                pay_layout.setVisibility(View.VISIBLE);
                operation1.setText("取消订单");
                operation2.setText("去支付");
            } else if (beform.equals("MineComfirmActivity")) {
                initTitile("等待您确认");
                operation3.setVisibility(View.VISIBLE);
                operation1.setText("申请退款");
                operation2.setText("确认交易");
                pay_time.setVisibility(View.VISIBLE);
                sendgoods_time.setVisibility(View.VISIBLE);
                delivery_time.setVisibility(View.VISIBLE);
                address_layout.setVisibility(View.GONE);
                vvv.setVisibility(View.GONE);
            } else {
                initTitile("确认收货");
                operation1.setText("申请退款");
                operation2.setText("确认收货");
            }
        } else {
            // Seller side. The fee label shows the rate from the application, for example
            // "服务费(5%)" when the rate is "5".
            link_seller.setText("联系买家");
            fuwu_text.setText("服务费(" + application.getService_rate() + "%)");
            pay_text.setText("收款总额：");
            // Only the waiting-for-shipment case keeps the bottom buttons for the seller; the
            // other three branches hide bottom_layout, so the seller has no actions there.
            if (beform.equals("MineSendGoodsActivity")) {
                initTitile("待发货");
                operation1.setText("联系客服");
                operation2.setText("确认发货");
                pay_time.setVisibility(View.VISIBLE);
            } else if (beform.equals("MineObligateActivity")) {
                initTitile("待买家支付");
                bottom_layout.setVisibility(View.GONE);
            } else if (beform.equals("MineComfirmActivity")) {
                initTitile("待买家确认交易");
                pay_time.setVisibility(View.VISIBLE);
                bottom_layout.setVisibility(View.GONE);
            } else {
                initTitile("待买家确认收货");
                bottom_layout.setVisibility(View.GONE);
                pay_time.setVisibility(View.VISIBLE);
            }
        }
        initdata();
    }

    /**
     * Splits the remaining milliseconds into hours, leftover minutes and leftover seconds with
     * integer division. For 5,430,000 ms: hours = 1, minutes = 90 − 60 = 30, seconds = 5430 − 3600
     * − 1800 = 30.
     */
    private void initpaydetail() {
        long hourr = (order.order_end_time - order.server_time) / (1000 * 3600);
        long mminute = ((order.order_end_time - order.server_time) / (1000 * 60)) - 60 * hourr;
        long ssencond = ((order.order_end_time - order.server_time) / 1000) - 60 * hourr * 60 - 60 * mminute;
        // Units are hidden from the largest down as they reach zero, and nothing makes them
        // visible again, so after 59:59 the hour fields stay hidden for this screen.
        if (hourr > 0) {
            hour.setText(hourr + "");
            minute.setText(mminute + "");
            sencond.setText(ssencond + "");
        } else {
            hour.setVisibility(View.GONE);
            hourtext.setVisibility(View.GONE);
            if (mminute > 0) {
                minute.setText(mminute + "");
                sencond.setText(ssencond + "");
            } else {
                minute.setVisibility(View.GONE);
                minutetext.setVisibility(View.GONE);
                // Once the end time has passed, for example a difference of −2000 ms, hours and
                // minutes truncate to 0 and seconds become −2. The timer then reads as closed and
                // the action buttons are removed.
                if (ssencond < 0) {
                    sencond.setVisibility(View.GONE);
                    sencondtext.setText("订单已关闭");
                    bottom_layout.setVisibility(View.GONE);
                } else {
                    sencond.setText(ssencond + "");
                }
            }
        }

    }

    /**
     * A single handler for all clickable views, bound by ViewUtils.inject; the branch is chosen by
     * view id and then by beform and buyorsell, matching the labels initview assigned.
     */
    @OnClick({R.id.operation1, R.id.operation2, R.id.goods_layout, R.id.user_layout, R.id.link_seller, R.id.cope, R.id.operation3})
    private void OnClick(View view) {
        switch (view.getId()) {
            case R.id.link_seller:
                // Chat needs the current user's chat account name; if it is present, a blacklist
                // check runs first and opens the chat only if it allows.
                if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
                    sendrequest(order.opposite_userid);
                } else {
                    UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
                }
                break;
            case R.id.operation1:
                // operation1 follows the label set in initview. The refund screen gets a "status"
                // and "type" pair per case: "1"/"1" while awaiting shipment, "3"/"2" when
                // confirming the trade, and "2"/"1" otherwise. The role is passed as a String.
                if (beform.equals("MineSendGoodsActivity")) {
                    if (buyorsell == 1) {
                        Intent intent2 = new Intent(mContext, ApplyRefundActivity.class);
                        intent2.putExtra("order_no", order.order_no);

                        intent2.putExtra("buyOrSell", buyorsell + "");
                        intent2.putExtra("order_status", order_status);
                        intent2.putExtra("status", "1");
                        intent2.putExtra("type", "1");
                        startActivityForResult(intent2, REFUND_RESULT);

                    } else {
                        // For the seller this button reads "联系客服" and opens CenterActivity when a
                        // chat account exists.
                        if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
                            UIHelper.startActivity(mContext, CenterActivity.class);
                        } else {
                            UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
                        }
                    }
                } else if (beform.equals("MineObligateActivity")) {
                    showDeletedialog(order.order_no);
                } else if (beform.equals("MineComfirmActivity")) {
                    Intent intent2 = new Intent(mContext, ApplyRefundActivity.class);
                    intent2.putExtra("order_status", order_status);
                    intent2.putExtra("order_no", order.order_no);
                    intent2.putExtra("buyOrSell", buyorsell + "");
                    intent2.putExtra("status", "3");

                    intent2.putExtra("type", "2");
                    startActivityForResult(intent2, REFUND_RESULT);
                } else {
                    Intent intent2 = new Intent(mContext, ApplyRefundActivity.class);
                    intent2.putExtra("order_status", order_status);
                    intent2.putExtra("order_no", order.order_no);
                    intent2.putExtra("buyOrSell", buyorsell + "");
                    intent2.putExtra("status", "2");

                    intent2.putExtra("type", "1");
                    startActivityForResult(intent2, REFUND_RESULT);
                }
                break;
            case R.id.operation2:
                // operation2: buyer reminder, seller shipment, payment, trade confirmation or
                // receipt confirmation, chosen the same way as operation1.
                if (beform.equals("MineSendGoodsActivity")) {
                    if (buyorsell == 1) {
                        if (ischeck) {
                            if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
                                // The reminder is a text message built from the goods title and
                                // sent through the chat SDK to the other party's chat account.
                                String mge = "宝贝【" + order.goods_title + "】已被我拍下啦，请尽快发货或与我联系。";

                                EMMessage message = EMMessage.createTxtSendMessage(mge,
                                        order.opposite_easemob_username);
                                EMClient.getInstance().chatManager().sendMessage(message);
                                // Disabling and greying the button after one send keeps a second
                                // tap from sending another reminder.
                                ischeck = false;
                                operation2.setEnabled(false);
                                operation2.setBackground(mContext.getResources().getDrawable(R.drawable.btn_bg_5r_gray));
                                operation2.setTextColor(mContext.getResources().getColor(R.color.main_color));
                            } else {
                                UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
                            }
                        }
                    } else {
                        showSendGoodsdialog(order.order_no);
                    }
                } else if (beform.equals("MineObligateActivity")) {
                    // Payment reuses PayDepositActivity: the order number goes in "goods_id", the
                    // formatted pay_amount in "price", and business_type "1".
                    Intent intent2 = new Intent(mContext, PayDepositActivity.class);
                    intent2.putExtra("goods_id", order.order_no);
                    intent2.putExtra("price", DecimalUtil.DoublePrice(Double.parseDouble(order.pay_amount)));
                    intent2.putExtra("business_type", "1");
                    startActivityForResult(intent2, PAY_RESULT);
                } else if (beform.equals("MineComfirmActivity")) {
                    showComfirmdialog(order.order_no);
                } else {
                    showDeliverydialog(order.order_no);
                }

                break;
            case R.id.user_layout:
                Intent intent4 = new Intent(mContext, UserDetailActivity.class);
                intent4.putExtra("userid", order.opposite_userid);
                intent4.putExtra("nickname", order.opposite_nickname);
                intent4.putExtra("easemob_username", order.opposite_easemob_username);
                intent4.putExtra("head_pic_url", order.opposite_headphoto_url);
                // Started for a result with COMFIRM_RESULT, but onActivityResult has no branch for
                // that code.
                startActivityForResult(intent4, COMFIRM_RESULT);

                break;
            case R.id.goods_layout:
                Intent intent1 = new Intent(mContext, GoodsDetailActivity.class);
                intent1.putExtra("goods_id", order.goods_id);
                // The goods screen always receives the marker "ObligateDetailActivity", whatever
                // beform is.
                intent1.putExtra("is_order", "ObligateDetailActivity");
                startActivity(intent1);
                break;

            case R.id.cope:
                // Copies the order number to the system clipboard through
                // android.content.ClipboardManager.
                ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(order.order_no);
                break;
            case R.id.operation3:
                Intent intent3 = new Intent(mContext, NegotiatePriceActivity.class);
                intent3.putExtra("order_no", order.order_no);
                intent3.putExtra("buyorsell", buyorsell + "");
                startActivityForResult(intent3, NEGOTIATE_RESULT);
                break;

            default:
                break;
        }
    }

    /**
     * Posts MY_BLACKLIST_EDIT with type "3", a check, for the other user. On success blackmine and
     * blackother are read from the JSON reply before initchat runs. On failure initchat still runs
     * with the values left from before, initially "0". A parse exception only prints its trace and
     * opens nothing.
     */
    private void sendrequest(String user_id) {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");
        // 黑名单id
        params.put("user_ids", user_id);
        // 操作类型，3校验
        params.put("type", "3");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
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

                        public void onFailure(Object reasonObj) {
                            initchat();
                        }
                    }));
        }
    }

    /**
     * Checks the viewer's own block first, so if both sides have blocked each other only the first
     * message is shown. Otherwise it opens InfoActivity with both users' names and avatars.
     */
    protected void initchat() {
        if (blackmine.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
        } else if (blackother.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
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

    /**
     * 确认交易
     */
    private void showComfirmdialog(final String order_no) {
        PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("确认交易后，不再享有兜兜售后服务  是否确认交易");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                OrderOperationRequest(order_no, "4");
            }
        });
        dialog.show();
    }

    /**
     * 确认收货
     */
    private void showDeliverydialog(final String order_no) {
        PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("请确认宝贝与卖家描述一致后，点击确认收货（仍享有兜兜售后服务）");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                OrderOperationRequest(order_no, "3");
            }
        });
        dialog.show();
    }

    /**
     * 取消订单
     */
    private void showDeletedialog(final String order_no) {
        PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("您确定要取消订单吗？");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                OrderOperationRequest(order_no, "1");
            }
        });
        dialog.show();
    }

    /**
     * 订单操作(1.取消订单,2发货,3收货,4确认交易)
     */
    private void OrderOperationRequest(String order_no, String type) {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        // 网络请求
        params.put("service_name", "MY_ORDER_DISPOSE");
        // 订单号
        params.put("order_no", order_no);
        params.put("type", type);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            UIHelper.ToastMessage(mContext, "操作成功！");
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(OrderDetailActivity.this, reasonObj);
                        }
                    }));
        }
    }


    /**
     * 发货
     */
    private void showSendGoodsdialog(final String order_no) {
        PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("宝贝交给买家后，请务必提醒买家点击确认收货");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                OrderOperationRequest(order_no, "2");
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies other than RESULT_OK are ignored, so a cancelled child screen leaves this page
        // as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADDRESS_RESULT:
                    // The reply is expected to carry a MineAddress under "addr"; its name, phone
                    // and address overwrite the displayed receiver.
                    addr = (MineAddress) data.getSerializableExtra("addr");
                    rece_name.setText("收货人：" + addr.deliveryName);
                    phone_no.setText(addr.deliveryPhone);
                    address.setText("收货地址：" + addr.deliveryAddr);
                    break;
                // A refund or price negotiation changes the order, so the OK result is passed on
                // and this screen closes.
                case REFUND_RESULT:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case PAY_RESULT:
                    setResult(RESULT_OK);
                    // After payment the order-awaiting-shipment list opens before this screen
                    // finishes.
                    UIHelper.startActivity(mContext, MineSendGoodsActivity.class);
                    finish();
                    break;
                case NEGOTIATE_RESULT:
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // removeCallbacksAndMessages(null) drops every pending tick; without it the countdown
            // would keep calling initpaydetail after the activity is destroyed.
            if (handler.getLooper() == Looper.getMainLooper()) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        super.onDestroy();
    }

}
