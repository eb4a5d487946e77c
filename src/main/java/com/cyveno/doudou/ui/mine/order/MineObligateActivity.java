/*
 * Shows the user's unpaid orders, split into orders where the user buys (buyOrSell 1) and orders
 * where the user sells (2), with a red badge count on each tab. A refresh first posts ORDER_AMOUNT
 * for the badge counts, then requestdata posts MY_ORDER_ORDER_LIST for one page. updateListView
 * either replaces the list (refreshOrLoadMore 0) or appends to it (1), and decides whether more
 * pages exist. The paging fields pageNow, pageSize and refreshOrLoadMore are not declared here, so
 * they come from BaseActivity. A handler advances each order's server_time every second, and
 * adapter callbacks start chat, payment, cancellation or the detail screen, each of which can lead
 * back to onRefresh.
 */
package com.cyveno.doudou.ui.mine.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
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
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.mine.order.adapter.MineObligateAdapter;
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.doudou.ui.mine.order.info.MineOrderUtil;
import com.cyveno.doudou.view.BadgeView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.XListView;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通用待付款界面
 */
public class MineObligateActivity extends BaseActivity implements XListView.IXListViewListener, MineObligateAdapter.Onclick {
    public static final String TAG = "MineObligateActivity";
    /**
     * Request code for the payment screen; onActivityResult does not check request codes and
     * refreshes on any RESULT_OK.
     */
    public static final int PAY_RESULT = 102;
    @ViewInject(R.id.check_buy_goods)
    private TextView check_buy_goods;
    @ViewInject(R.id.buy_goods)
    private LinearLayout buy_goods1;
    @ViewInject(R.id.check_sell_goods)
    private TextView check_sell_goods;
    @ViewInject(R.id.sell_goods)
    private LinearLayout sell_goods1;
    @ViewInject(R.id.xlistview)
    private XListView xlistview;
    @ViewInject(R.id.line_layout)
    private LinearLayout line_layout;
    private MineObligateAdapter adapter;
    /**
     * Sent to the server as "buyorsell", passed to the adapter, and picks which tab is highlighted
     * and which way the underline slides.
     */
    private int buyOrSell = 1;// 1表示买，2表示卖 
    private List<MineOrder> lists;//待付款数据源
    private MineOrderUtil util;
    /**
     * Raw count strings from the ORDER_AMOUNT reply; inittitleview parses them into badges.
     */
    private String buy_amount;
    private String sell_amouunt;
    /**
     * Each badge is created the first time its count is positive, then reused.
     */
    private BadgeView buy_badgeView=null;// 买的小红点
    private BadgeView sell_badgeView=null;// 卖的小红点
    /**
     * row_count from the last list reply; more pages exist while it exceeds pageNow * pageSize.
     */
    private int total_conut=0;
    /**
     * Order the adapter last acted on; initchat reads its opposite_* fields after the blacklist
     * reply arrives.
     */
    private MineOrder order;
    /**
     * Stays true until the first refresh that returns rows, so the one-second tick loop is started
     * only once.
     */
    private boolean flag=true;

    /**
     * Message 0 reposts itself every 1000 ms, so once started the loop runs until onDestroy clears
     * the queue.
     */
    private Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://计时
                    // Reposting comes before the adapter check, so the loop keeps running even
                    // while no adapter exists.
                    handler.sendEmptyMessageDelayed(0, 1000);
                    if(adapter!=null){
                        if(adapter.getData().size() > 0){
                            for(int i = 0; i<adapter.getData().size(); i++) {
                                ((MineOrder) adapter.getData().get(i)).server_time = ((MineOrder) adapter.getData().get(i)).server_time+1000;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order);
        // Injection fills the @ViewInject fields, so it must run before any of them is used.
        ViewUtils.inject(this);
		// Buy tab starts highlighted to match the initial buyOrSell of 1.
		check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
        check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
        initview();
        // true shows the loading dialog; onRefresh passes false, so only this first load shows it.
        initorderdata(true);

    }

    /**
     * Gets the badge counts, then loads the order list from either callback. On success
     * requestdata is called before parsing, so the list is requested even if parsing the counts
     * throws.
     */
    private void initorderdata(boolean falg) {
        if(falg){
            UIHelper.showLoadingDialog(mContext);//加入加载框
        }
        RequestParams params =new RequestParams();
        params.put("service_name","ORDER_AMOUNT");
        params.put("status","1");

        RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
        if(params!=null){
            CommonOkHttpClient.post(CommonRequest.
                    createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            requestdata();
                            try {
                                JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
                                buy_amount = JsonUtils.getJsonValueToKey(jsonObject, "buy_amount");
                                sell_amouunt = JsonUtils.getJsonValueToKey(jsonObject,"sell_amount");
                                // Badges are redrawn only after both counts have been read.
                                inittitleview();
                            } catch (OkHttpException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(
                                Object reasonObj) {
                            UIHelper.closeLoadingDialog();//取消显示
                            OkHttpException exception=(OkHttpException) reasonObj;
                            // The list request is skipped only for error code "0100"; any other
                            // failure still loads the list, and the error is shown in both cases.
                            if(!exception.getEcode().equals("0100")){
                                requestdata();
                            }
                            RequstUtil.ShowError(MineObligateActivity.this, reasonObj);
                        }
                    }));
        }
    }

    private void inittitleview() {
        // Empty or zero hides an existing badge; above 99 it is capped, e.g. "150" shows "99+" and
        // "7" shows "7". The sell badge below follows the same rules.
        if(!TextUtils.isEmpty(buy_amount)&&Integer.parseInt(buy_amount)>0){
            if(buy_badgeView==null){
                buy_badgeView=new BadgeView(mContext);
                buy_badgeView.setTargetView(check_buy_goods);
            }
            if(Integer.parseInt(buy_amount)>99){
                buy_badgeView.setText("99+");
            }else{
                buy_badgeView.setText(buy_amount);
            }
            //小红点 挂在买
        }else if(buy_badgeView!=null){
            buy_badgeView.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(sell_amouunt)&&Integer.parseInt(sell_amouunt)>0){
            if(sell_badgeView==null){
                sell_badgeView=new BadgeView(mContext);
                sell_badgeView.setTargetView(check_sell_goods);
            }
            if(Integer.parseInt(sell_amouunt)>99){
                sell_badgeView.setText("99+");
            }else{
                sell_badgeView.setText(sell_amouunt);
            }
            //小红点 挂在卖
        }else if(sell_badgeView!=null){
            sell_badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the old tab's rows at once, stops any pending pull indicators, and recolours the
     * tabs. onRefresh is called right after to load the new side.
     */
    protected void changeview() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        xlistview.removeFooterView();
        // lists stays null until the first list reply arrives.
        if (lists != null) lists.clear(); // 列表首次返回前为空
        if (adapter != null) adapter.notifyDataSetChanged();
        TranslateAnimation anim=null;
        if(buyOrSell==1){
            // Slides the underline from half the screen width back to 0 for the buy tab; the sell
            // branch slides it the other way.
            anim =new TranslateAnimation(BaseApplication.getInstance().width/2, 0, 0, 0);
            check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
            check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
        }else{
            anim=new TranslateAnimation(0, BaseApplication.getInstance().width/2, 0, 0);
            check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
            check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
        }
        if(anim!=null){
            anim.setDuration(600);
            // Keeps the underline at its end position after the 600 ms animation.
            anim.setFillAfter(true);
            line_layout.startAnimation(anim);
        }
    }

    private void initview() {
        initTitile("待付款");
        // Paging starts at page 1 with 10 rows per page in refresh mode.
        pageNow = 1;
        pageSize = 10;
        refreshOrLoadMore = 0;//刷新模式
        buy_goods1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only when the tab actually changes, so tapping the active tab does nothing.
                if(buyOrSell==2){
                    buyOrSell=1;
                    changeview();
                    onRefresh();
                }
            }
        });
        sell_goods1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(buyOrSell==1){
                    buyOrSell=2;
                    changeview();
                    onRefresh();
                }
            }
        });
        // Pull-to-load stays off until updateListView finds more rows than have been loaded.
        xlistview.setPullLoadEnable(false);//设置上拉加载更多不能用
        xlistview.setXListViewListener(this);//设置监听器
    }

    @Override
    public void onRefresh() {
        // Resets paging and goes through initorderdata, so the badge counts are refetched before
        // the list.
        pageNow = 1;// 设置请求分页为第一页
        refreshOrLoadMore = 0;// 设置刷新模式
        initorderdata(false);
    }


    /**
     * Requests page pageNow of the current side. The MineOrderUtil.class argument makes the reply
     * arrive already parsed, which the cast in onSuccess relies on.
     */
    private void requestdata() {
        RequestParams params =new RequestParams();
        params.put("service_name","MY_ORDER_ORDER_LIST");
        params.put("type","1");
        params.put("page_now",pageNow+"");
        params.put("buyorsell",buyOrSell+"");
        params.put("page_size",pageSize+"");// 每页条数

        RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
        if(params!=null){
            CommonOkHttpClient.post(CommonRequest.
                    createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            util=(MineOrderUtil) responseObj;
                            total_conut=util.row_count;
                            if(util!=null&&util.order_list!=null){
                                updateListView(util.order_list);
                            }else{
                                // An empty list still goes through updateListView, so the adapter
                                // and the footer are reset.
                                updateListView(new ArrayList<MineOrder>());// 回复中没有订单列表时按空列表显示
                            }
                        }

                        @Override
                        public void onFailure(
                                Object reasonObj) {
                            UIHelper.closeLoadingDialog();//取消显示
                            // Undoes the increment from onLoadMore, e.g. pageNow going from 2 to 3
                            // fails and returns to 2, so the next pull asks for page 3 again.
                            if(refreshOrLoadMore==1) pageNow--;// 加载更多失败，页数退回
                            xlistview.stopRefresh();
                            xlistview.stopLoadMore();
                            RequstUtil.ShowError(MineObligateActivity.this, reasonObj);
                        }
                    },MineOrderUtil.class));
        }
    }

    /**
     * In refresh mode it replaces the list and builds a new adapter; in load-more mode it appends
     * to the existing list. In both modes every row gets the reply's server_time, including rows
     * loaded earlier.
     */
    protected void updateListView(List<MineOrder> order_list) {
        try {
            UIHelper.closeLoadingDialog();
            UIHelper.closeNoToast();
            switch (refreshOrLoadMore) {
                case 0:// 刷新
                    lists=order_list;
                // The empty-data toast depends on the server's row_count, not on the size of the
                // returned list.
                if(total_conut==0 ){
                    UIHelper.addToast(this, "暂无相关数据");
                }

                    for(int i=0; i<lists.size(); i++) {
                        lists.get(i).server_time = util.server_time;
                    }
                    // Starts the tick loop only on the first refresh that has rows; later
                    // refreshes rely on the loop already running.
                    if(flag&&total_conut>0){
                        handler.sendEmptyMessageDelayed(0, 1000);
                        flag=false;
                    }
                    // A fresh adapter takes the current buyOrSell, so rows render for the active
                    // tab.
                    adapter = new MineObligateAdapter(mContext, lists,buyOrSell,this);
                    xlistview.setAdapter(adapter);
                    xlistview.stopRefresh();
                    break;
                case 1:// 加载更多
                    // Load-more mode assumes an earlier refresh has already set lists and adapter.
                    lists.addAll(order_list);
                    for(int i=0; i<lists.size(); i++) {
                        lists.get(i).server_time = util.server_time;
                    }
                    adapter.notifyDataSetChanged();
                    xlistview.stopLoadMore();// 停止加载更多
                    break;
            }

            //  判断上拉是否显示‘据底提示’
            if(total_conut > pageNow * pageSize) {
                xlistview.addFooterView();
                xlistview.setPullLoadEnable(true);
            }else {
                xlistview.removeFooterView();
                xlistview.setPullLoadEnable(false);
            }
        } catch (Exception e) {
            // Any exception here is only printed, so the list stays as it was before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Applies the same test as updateListView. With 25 rows on page 1 it moves to page 2 in
     * load-more mode and requests it; once every row is shown it just stops the pull.
     */
    @Override
    public void onLoadMore() {
        //  判断上拉是否显示‘据底提示’
        if(total_conut <= pageNow * pageSize) {
            xlistview.stopLoadMore();// 停止加载更多
            xlistview.removeFooterView();//删除脚部‘据底提示’
        }else {
            xlistview.addFooterView();//显示脚部‘据底提示’
            pageNow++;// 设置请求页数加1
            refreshOrLoadMore = 1;// 设置成加载更多模式
            requestdata();
        }
    }

    @Override
    public void onOrderOpra(MineOrder order, int type, int buyorsell) {
        this.order=order;
        switch (type) {
            case 1:
                // Chat needs the logged-in user's chat account name; without it only a toast is
                // shown.
                if(!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)){
                    // On the buy tab the seller is contacted; otherwise the buyer.
                    if(buyorsell==1){
                        sendrequest(order.seller_id);//立即联系
                    }else{
                        sendrequest(order.buyer_id);
                    }
                }else{
                    UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
                }
                break;
            case 2:
                //付款！
                Intent intent2=new Intent(mContext,PayDepositActivity.class);
                // The payment screen gets the order number as "goods_id" and pay_amount parsed as
                // a double and formatted by DecimalUtil.
                intent2.putExtra("goods_id", order.order_no);
                intent2.putExtra("price", DecimalUtil.DoublePrice(Double.parseDouble(order.pay_amount)));
                intent2.putExtra("business_type","1");
                startActivityForResult(intent2, PAY_RESULT);
                break;
            case 3://取消订单
                showdialog(order.order_no);
                break;
            case 4:
                // Details open only when the current user is the buyer on the buy tab or the
                // seller on the sell tab.
                if((buyOrSell==1&&BaseApplication.loginReceive.user_id.equals(order.buyer_id))||(buyOrSell==2&&BaseApplication.loginReceive.user_id.equals(order.seller_id))){
                    Intent intent=new Intent(mContext, OrderDetailActivity.class);
                    intent.putExtra("order_status", order.order_status);
                    intent.putExtra("order_no", order.order_no);
                    intent.putExtra("beform", "MineObligateActivity");
                    intent.putExtra("buyOrSell", buyOrSell);
                    // Request code 100; on RESULT_OK the list refreshes.
                    startActivityForResult(intent, 100);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A value of "1" blocks chat. Both start at "0"; a failed blacklist request leaves the values
     * from the last successful reply in place.
     */
    private String blackmine="0";
    private String blackother="0";

    /**
     * Posts MY_BLACKLIST_EDIT with type "3" for the other party and reads two blacklist flags.
     * initchat runs on both success and failure.
     */
    private void sendrequest(String user_id) {
        RequestParams params =new RequestParams();
        params.put("service_name","MY_BLACKLIST_EDIT");
        params.put("user_ids", user_id);
        params.put("type", "3");
        RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
        if(params!=null){
            CommonOkHttpClient.post(CommonRequest.
                    createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            try {
                                JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
                                blackmine = JsonUtils.getJsonValueToKey(jsonObject, "blackmine");
                                blackother=JsonUtils.getJsonValueToKey(jsonObject,"blackother");
                                initchat();
                            } catch (OkHttpException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(
                                Object reasonObj) {
                            initchat();
                        }
                    }));
        }
    }

    protected void initchat() {
        // The user's own block is checked before the other party's; the chat screen opens only if
        // neither is "1".
        if(blackmine.equals("1")){
            UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
        }else if(blackother.equals("1")){
            UIHelper.ToastMessage(mContext,"对不起，对方已将你拉黑，不能进行聊天！");
        }else{
            Bundle bundle=new Bundle();
            // The other party's chat name, nickname and photo come from the stored order; the
            // user's own come from the login record.
            bundle.putString("username", order.opposite_easemob_username);
            bundle.putString("linkname", order.opposite_nickname);
            bundle.putString("user_head", order.opposite_headphoto_url);
            bundle.putString("myname", BaseApplication.loginReceive.nickname);
            bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
            UIHelper.startActivity(mContext, InfoActivity.class, bundle);
        }
    }


    /**
     * The order is cancelled only after the user confirms the dialog.
     */
    private void showdialog(final String order_no) {
        PublicDialog dialog =new PublicDialog(mContext);
        dialog.setContentTx("您确定要取消订单吗？");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                sendDelRequest(order_no);
            }
        });
        dialog.show();
    }

    /**
     * Posts MY_ORDER_DISPOSE with type "1". On success the list and badge counts are refreshed.
     */
    private void sendDelRequest(String order_no) {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params =new RequestParams();
        params.put("service_name","MY_ORDER_DISPOSE");
        params.put("order_no",order_no);
        params.put("type", "1");
        RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
        if(params!=null){
            CommonOkHttpClient.post(CommonRequest.
                    createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
                    new DisposeDataListener() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            UIHelper.closeLoadingDialog();
                            UIHelper.ToastMessage(mContext, "操作成功！");
                            onRefresh();
                        }

                        @Override
                        public void onFailure(
                                Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(MineObligateActivity.this, reasonObj);
                        }
                    }));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes after the payment screen and after the detail screen alike, as long as they
        // return RESULT_OK.
        if(resultCode==Activity.RESULT_OK)
        {
            onRefresh();
        }
    }
    @Override
    protected void onDestroy() {
        // Removing every pending message stops the self-reposting tick loop, so it no longer
        // touches the destroyed activity's list.
        if(handler != null && handler.getLooper() == Looper.getMainLooper()){
            handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public void onOrderRefresh() {
        onRefresh();
    }
}
