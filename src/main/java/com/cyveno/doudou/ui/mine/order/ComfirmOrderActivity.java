/*
 * Shows an order confirmation screen for the goods item passed in the intent, lets the user pick a
 * delivery address and an optional red packet (coupon), and submits the order. onCreate fills the
 * goods and price views, then posts an address-list request; the chosen address sets addr_id,
 * which the submit button requires. A coupon picked in PayCouponActivity comes back through
 * onActivityResult, fills coupon_amount and coupon_id and checks red_check, whose listener
 * recomputes the total through allprice. Submitting sends the displayed total multiplied by 100,
 * then either opens PayDepositActivity or, for a zero total, goes straight to the COMFIRM_RESULT
 * handling, which opens MineSendGoodsActivity and finishes.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.mine.goods.info.MineSchedule;
import com.cyveno.doudou.ui.mine.userinfo.MineAddressActivity;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddress;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddressUtil;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

import org.json.JSONObject;

public class ComfirmOrderActivity extends BaseActivity {
    public static final String TAG = "ComfirmOrderActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, and also
     * on the literal 300.
     */
    public static final int ADDRESS_RESULT=100;
    public static final int COMFIRM_RESULT=101;
    public static final int RED_RESULT=102;
    @ViewInject(R.id.address_layout)
    private LinearLayout address_layout;
    @ViewInject(R.id.goods_image)
    private ImageView goods_image;//商品图片
    @ViewInject(R.id.goods_name)
    private TextView goods_name;//商品名字－－＋简介
    @ViewInject(R.id.goods_price)
    private TextView goods_price;//商品价格
    @ViewInject(R.id.rece_name)
    private TextView rece_name;//收货人姓名
    @ViewInject(R.id.phone_no)
    private TextView phone_no;//收货人电话
    @ViewInject(R.id.address)
    private TextView address;//收货地址
    @ViewInject(R.id.nickname)
    private TextView nickname;
    protected ImageUtil imageUtil;
    private IndexGoods goods;
    /**
     * Address shown and used for the order; null hides the name and phone rows and shows a prompt
     * to set an address.
     */
    private MineAddress addr=null;
    @ViewInject(R.id.user_head)
    private ImageView user_head;
    @ViewInject(R.id.red_price)
    private TextView red_price;//红包金额
    @ViewInject(R.id.red_layout)
    private LinearLayout red_layout;//红包选择
    @ViewInject(R.id.red_check)
    private CheckBox red_check;
    @ViewInject(R.id.all_price)
    private TextView all_price;//总价
    private MineSchedule schedule;
    /**
     * Coupon amount and id as strings returned by PayCouponActivity; an empty amount means no
     * coupon, and allprice subtracts a non-empty amount from price.
     */
    private String coupon_amount="";
    private String coupon_id="";
    /**
     * Must be non-empty before the submit button will send an order.
     */
    private  String addr_id="";
    private String order_no="";
    /**
     * Unit price parsed from the goods (seckill_price when is_seckill is "1", otherwise price);
     * stays 0 when no goods extra was passed.
     */
    private double price=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order_comfirmorder);
        ViewUtils.inject(this);
        imageUtil=new ImageUtil(mContext);
        // May be null if the extra is missing; initview then leaves the goods views unfilled, and
        // the coupon row does nothing on tap.
        goods=(IndexGoods) getIntent().getSerializableExtra("goods");
        initview();
        initdata();
    }
    /**
     * Loads the user's address list, picks one as addr and shows it through initaddr; the loading
     * dialog opened here is closed in both callbacks.
     */
    private void initdata(){
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_CLIENT_ADDR_LIST");
        // Adds further request parameters derived from the context and
        // BaseApplication.loginReceive.
        RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
        if(params!=null){
            CommonOkHttpClient.post(CommonRequest.createPostRequest(
                    "http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            MineAddressUtil util= (MineAddressUtil) responseObj;
                            if(util!=null){
                                if(util.client_addr_list!=null){
                                    List<MineAddress> lists=util.client_addr_list;
                                    // Picks the first address whose isDefault is "1", otherwise
                                    // the first entry. Example: for entries marked "0", "1", "0",
                                    // the loop sets addr to entry 0, then finds entry 1 marked
                                    // "1", takes it and stops.
                                    if (lists.size()!=0){
                                        for (int i=0;i<lists.size();i++){
                                            addr=lists.get(0);
                                            if (lists.get(i).isDefault.equals("1")){
                                                addr=lists.get(i);
                                                break;
                                            }
                                        }
                                    }else
                                        addr=null;
                                }else
                                    addr=null;
                            }else
                                addr=null;
                            // Called on every success path, so the address views are updated even
                            // when addr ends up null.
                            initaddr();
                        }
                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(ComfirmOrderActivity.this,reasonObj);
                        }
                    },MineAddressUtil.class));
        }
    }
    /**
     * Fetches the user's counters as a MineSchedule and passes them to updataview, which decides
     * whether coupon selection is offered.
     */
    private void initAmountdata(){
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_INDEX_NUM");
        RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        UIHelper.closeLoadingDialog();
                        schedule= (MineSchedule) responseObj;
                        updataview();
                    }
                    @Override
                    public void onFailure(Object reasonObj) {
                        UIHelper.closeLoadingDialog();
                        RequstUtil.ShowError(ComfirmOrderActivity.this,reasonObj);
                    }
                },MineSchedule.class));
    }

    /**
     * A null, empty or non-positive n_mycoupon makes the red packet row unclickable and the
     * checkbox disabled. Otherwise the row stays clickable and the box stays unchecked and
     * disabled until a coupon is returned.
     */
    protected void updataview() {
        if (schedule.n_mycoupon==null||schedule.n_mycoupon.equals("")||Integer.parseInt(schedule.n_mycoupon)<=0){
            red_price.setText("暂无可用红包");
            red_layout.setClickable(false);
            red_check.setEnabled(false);
            red_check.setClickable(false);
        }else {
            red_price.setText("选择红包");
            red_check.setChecked(false);
            red_check.setEnabled(false);
            red_layout.setClickable(true);
        }
        // Replaces the listener set in initview with one that behaves the same way.
        red_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean ischecked) {
                if (ischecked==false){
                    red_price.setText("选择红包");
                    all_price.setText(DecimalUtil.DoublePrice(price));
                    red_check.setEnabled(false);
                }else {
                    if (!coupon_amount.equals("")){
                        red_price.setText("￥"+ DecimalUtil.DoublePrice(Double.parseDouble(coupon_amount)));
                    }
                    allprice();
                }
            }
        });
    }

    /**
     * Shows the chosen address and records its addrId. Without an address it hides the name and
     * phone rows and turns the address line into a prompt; onActivityResult makes those rows
     * visible again once an address is picked.
     */
    private void initaddr() {
        if (addr!=null){
            rece_name.setText("收货人："+addr.deliveryName);
            phone_no.setText(addr.deliveryPhone);
            address.setText("收货地址："+addr.deliveryAddr);
            addr_id=addr.addrId;
        }else{
            rece_name.setVisibility(View.GONE);
            phone_no.setVisibility(View.GONE);
            address.setText("设置收货地址");
        }
    }

    /**
     * Sets the coupon row to its starting state, registers the checkbox listener and fills the
     * goods views and the total.
     */
    private void initview() {
        initTitile("确认订单");
        red_price.setText("选择红包");
        red_check.setChecked(false);
        red_check.setEnabled(false);
        red_layout.setClickable(true);
        // Unchecking restores the full price and disables the box, so it can only be checked again
        // by picking a coupon in onActivityResult. Checking shows the coupon amount and recomputes
        // the total.
        red_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean ischecked) {
                if (ischecked==false){
                    red_price.setText("选择红包");
                    all_price.setText(DecimalUtil.DoublePrice(price));
                    red_check.setEnabled(false);
                }else {
                    if (!coupon_amount.equals("")){
                        red_price.setText("￥"+DecimalUtil.DoublePrice(Double.parseDouble(coupon_amount)));
                    }
                    allprice();
                }
            }
        });
        if(goods!=null){
            // Renders the title in bold and the description after four non-breaking spaces, both
            // in monospace, through Html.fromHtml.
            String title = "<b><tt>" + goods.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>" + goods.goods_desc + "</tt>";
            goods_name.setText(Html.fromHtml(title));
            // Double.parseDouble throws if the selected price string is empty or null.
            if (goods.is_seckill.equals("1")){
                price=Double.parseDouble(goods.seckill_price);
            }else{
                price=Double.parseDouble(goods.price);
            }
            goods_price.setText(DecimalUtil.DoublePrice(price));
            imageUtil.displayHead(
                    user_head,
                    "http://203.0.113.10/pub/pic_show.jsp?file=" + goods.head_pic_url);
            nickname.setText(goods.nickname);
            imageUtil.displayRadius(goods_image,  "http://203.0.113.10/pub/pic_show.jsp?file=" + goods.goods_cover_url, this.mContext);
        }
        // coupon_amount is still empty here, so the total starts out equal to price.
        allprice();
    }
    /**
     * Shows price minus coupon_amount, or the text "0" when the coupon covers the whole price.
     * Example: with price 25.5 and coupon "10", DecimalUtil.sub gives 15.5 for display; with
     * coupon "30" the difference is negative, so "0" is shown.
     */
    private void allprice(){
        if (coupon_amount.equals("")){
            all_price.setText(DecimalUtil.DoublePrice(price));
        }else{
            if(price-Double.parseDouble(coupon_amount)>0){
                all_price.setText(DecimalUtil.DoublePrice(DecimalUtil.sub(price, Double.parseDouble(coupon_amount))));
            }else{
                all_price.setText("0");
            }
        }
    }
    /**
     * xUtils binds this handler to the three views listed in the annotation.
     */
    @OnClick({
            R.id.address_layout,
            R.id.red_layout,
            R.id.comfirm_order})
    private void OnClick(View v){
        switch (v.getId()){
            case R.id.address_layout:
                Intent intent=new Intent(mContext,MineAddressActivity.class);
                // The "befrom" extra tells MineAddressActivity which screen opened it; the picked
                // address comes back in the "addr" extra.
                intent.putExtra("befrom","ComfirmOrderActivity");
                startActivityForResult(intent, ADDRESS_RESULT);
                break;
            case R.id.red_layout:
                // Passes the same price string used for price, seckill or regular; without goods
                // the tap does nothing.
                if (goods!=null){
                    Intent intent1=new Intent(mContext,PayCouponActivity.class);
                    if (goods.is_seckill.equals("1")){
                        intent1.putExtra("goods_price",goods.seckill_price);
                    }else{
                        intent1.putExtra("goods_price",goods.price);
                    }
                    startActivityForResult(intent1, RED_RESULT);
                }
                break;
            case R.id.comfirm_order:
                if (addr_id.equals("")){
                    UIHelper.ToastMessage(mContext,"请设置收货地址！");
                    return;
                }
                // An unchecked box sends coupon_amount "0" and an empty coupon_id in place of any
                // coupon chosen earlier.
                if (!red_check.isChecked()){
                    coupon_amount="0";
                    coupon_id="";
                }
                UIHelper.showLoadingDialog(mContext);
                RequestParams params=new RequestParams();
                params.put("service_name", "MY_ORDER_CREATE_ORDER");
                params.put("addr_id",addr_id);
                params.put("goods_id",goods.goods_id);
                // total_amount is the displayed total times 100, rounded to an int: "15.5" becomes
                // 1550. all_price must hold plain numeric text for parseDouble.
                params.put("total_amount",String.valueOf((int)Math.round(Double.parseDouble(all_price.getText().toString())*100)));
                params.put("coupon_id",coupon_id);
                params.put("coupon_amount",coupon_amount);
                RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
                if(params!=null){
                    CommonOkHttpClient.post(CommonRequest.createPostRequest(
                            "http://203.0.113.10/app/service.shtml", params),
                            new DisposeDataHandle(new DisposeDataListener() {
                                @Override
                                public void onSuccess(Object responseObj) {
                                    UIHelper.closeLoadingDialog();
                                    try {
                                        // If reading the response throws OkHttpException, the
                                        // error is only printed and the screen stays open.
                                        JSONObject jsonObject=JsonUtils.getJsonObject(responseObj.toString());
                                        order_no=JsonUtils.getJsonValueToKey(jsonObject,"order_no");
                                        // A positive total opens PayDepositActivity, passing
                                        // order_no under the "goods_id" key along with
                                        // business_type "1". A zero total calls onActivityResult
                                        // directly with RESULT_OK, because nothing is left to pay.
                                        if (Double.parseDouble(all_price.getText().toString())>0){
                                            Intent intent1=new Intent(mContext,PayDepositActivity.class);
                                            intent1.putExtra("goods_id",order_no);
                                            intent1.putExtra("price",all_price.getText().toString());
                                            intent1.putExtra("business_type","1");
                                            intent1.putExtra("befrom","ComfirmOrderActivity");//通过标志跳不同的页面
                                            startActivityForResult(intent1,COMFIRM_RESULT);
                                        }else onActivityResult(COMFIRM_RESULT, RESULT_OK, null);//0元（红包全额抵扣）无需支付，订单已待发货

                                    } catch (OkHttpException e) {
                                        e.printStackTrace();
                                    }

                                }
                                @Override
                                public void onFailure(Object reasonObj) {
                                    UIHelper.closeLoadingDialog();
                                    RequstUtil.ShowError(ComfirmOrderActivity.this,reasonObj);
                                }
                            }));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // On RESULT_OK, data must be non-null; shows the picked address and restores the rows
            // that initaddr may have hidden.
            case ADDRESS_RESULT:
                if (resultCode==RESULT_OK){
                    addr= (MineAddress) data.getSerializableExtra("addr");
                    if (addr!=null){
                        rece_name.setVisibility(View.VISIBLE);
                        phone_no.setVisibility(View.VISIBLE);
                        rece_name.setText("收货人："+addr.deliveryName);
                        phone_no.setText(addr.deliveryPhone);
                        address.setText("收货地址："+addr.deliveryAddr);
                        addr_id=addr.addrId;
                    }
                }
                break;
            // Reloads the address list.
            case 300:
                initdata();
                break;
            // Sets RESULT_OK for the caller whatever the payment result, opens
            // MineSendGoodsActivity only on success, and finishes either way.
            case COMFIRM_RESULT:
                setResult(RESULT_OK);
                if (resultCode==RESULT_OK){
                    UIHelper.startActivity(mContext,MineSendGoodsActivity.class);
                }
                finish();
                break;
            case RED_RESULT:
                // Enabling before checking lets the user uncheck later. setChecked(true) on an
                // unchecked box fires the listener, which shows the amount and recomputes the
                // total.
                if (resultCode==RESULT_OK){
                    coupon_amount=data.getStringExtra("coupon_amount");
                    coupon_id=data.getStringExtra("coupon_id");
                    red_check.setEnabled(true);
                    red_check.setChecked(true);
                }
                break;
        }
    }
}
