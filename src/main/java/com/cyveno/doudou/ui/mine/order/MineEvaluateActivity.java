/*
 * Shows the current user's orders that are waiting to be evaluated, on two tabs for buying and
 * selling. onCreate calls initorderdata, which fetches both tabs' order counts for the badges and
 * then calls initdata to load one page of the active tab. updateListView then either replaces the
 * list or appends to it, depending on refreshOrLoadMore. Tab clicks, pull-to-refresh and an OK
 * result from the evaluation screen all reset to page 1 through onRefresh. The chat action first
 * runs a blacklist request and only then opens the chat screen.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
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
import com.cyveno.doudou.ui.mine.order.adapter.MineEvaluateAdapter;
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.doudou.ui.mine.order.info.MineOrderUtil;
import com.cyveno.doudou.view.BadgeView;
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
 * 我的评价
 * 
 */
public class MineEvaluateActivity extends BaseActivity implements XListView.IXListViewListener,
        MineEvaluateAdapter.Onclick {

    @ViewInject(R.id.xlistview)
    private XListView xlistview;
    @ViewInject(R.id.buy_goods)
    private LinearLayout buy_goods1;
    @ViewInject(R.id.sell_goods)
    private LinearLayout sell_goods1;

    /**
     * Sent as "buyorsell" in the list request, and also decides which id a tapped row must match:
     * buyer_id when 1, seller_id when 2.
     */
    private int buyOrSell = 1;// 1：买 2：卖
    /**
     * Holds the rows shown by the adapter; a refresh replaces it with the response list, load-more
     * appends to it, and a tab switch clears it.
     */
    private List<MineOrder> lists;
    private MineEvaluateAdapter adapter;

    @ViewInject(R.id.line_layout)
    private LinearLayout line_layout;
    @ViewInject(R.id.check_buy_goods)
    private TextView check_buy_goods;
    @ViewInject(R.id.check_sell_goods)
    private TextView check_sell_goods;

    /**
     * Stored by onOrderOpra so that initchat can read the other party's fields after the
     * asynchronous blacklist request returns.
     */
    private MineOrder order;

    /**
     * Each badge is created the first time its count is positive and reused after that; a zero or
     * empty count hides it instead of removing it.
     */
    private BadgeView buy_badgeView = null;
    private BadgeView sell_badgeView = null;
    /**
     * Total row count from the last list response; compared with pageNow * pageSize to decide
     * whether another page exists.
     */
    private int total_conut = 0;
    private String buy_amount, sell_amouunt;
    /**
     * Blacklist flags where "1" blocks chat; they start at "0", and a failed request leaves the
     * last stored values in place because onFailure calls initchat directly.
     */
    private String blackmine = "0";
    private String blackother = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order);
        ViewUtils.inject(this);
        // Highlights the buy tab so it matches the initial buyOrSell of 1.
        check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
        check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
        initview();
        // Passing true shows the loading dialog; onRefresh passes false, so only this first load
        // shows it.
        initorderdata(true);
    }
    
    /**
     * Asks for the status-6 order counts for both tabs, then chains into initdata from either
     * callback, so every refresh also updates the badges.
     */
    private void initorderdata(boolean falg){
        if(falg){
            UIHelper.showLoadingDialog(mContext);
        } 
        RequestParams params = new RequestParams();
        params.put("service_name", "ORDER_AMOUNT");
        params.put("status", "6");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {

                @Override
                public void onSuccess(Object responseObj) {
                    // The list request goes out before the reply is parsed, so a parse failure
                    // below still lets the list load.
                    initdata();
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
                    // For any error code other than "0100" the list request is still sent; with
                    // "0100" only the error is shown.
                    OkHttpException ok = (OkHttpException) reasonObj;
                    if(!ok.getEcode().equals("0100")){
                        initdata();
                    }
                    RequstUtil.ShowError(MineEvaluateActivity.this, reasonObj);
                }
            }));
        }
    }
    
    /**
     * Counts above 99 show as "99+", so "150" becomes "99+" while "7" shows as "7".
     */
    private void inittitleview(){
        /*---买单数量--*/
        if(!TextUtils.isEmpty(buy_amount)&&Integer.parseInt(buy_amount)>0){
            if(buy_badgeView==null){
                buy_badgeView = new BadgeView(mContext);
                buy_badgeView.setTargetView(check_buy_goods);
            }
            if(Integer.parseInt(buy_amount)>99){
                buy_badgeView.setText("99+");
            }else{
                buy_badgeView.setText(buy_amount);
            }
            
        }else{
            if(buy_badgeView!=null){
                buy_badgeView.setVisibility(View.GONE);
            }
        }
        /*---卖单数量--*/
        if(!TextUtils.isEmpty(sell_amouunt)&&Integer.parseInt(sell_amouunt)>0){
            if(sell_badgeView==null){
                sell_badgeView = new BadgeView(mContext);
                sell_badgeView.setTargetView(check_sell_goods);
            }          
            if(Integer.parseInt(sell_amouunt)>99){
                sell_badgeView.setText("99+");
            }else{
                sell_badgeView.setText(sell_amouunt);
            }
        }else{
            if(sell_badgeView!=null){
                sell_badgeView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs on a tab switch before onRefresh: it stops both indicators and empties the current rows
     * so the previous tab's orders are not shown while the new request runs.
     */
    protected void changeview() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        xlistview.removeFooterView();
        if (lists != null) lists.clear(); // 列表首次返回前为空
        if (adapter != null) adapter.notifyDataSetChanged();
        TranslateAnimation anim = null;
        if (buyOrSell == 1) {
            // The underline slides half the screen width; with a width of 1080 it moves from 540
            // back to 0 for buy, and from 0 to 540 for sell.
            anim = new TranslateAnimation(BaseApplication.getInstance().width / 2, 0, 0, 0);
            check_buy_goods
                    .setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
            check_sell_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
        } else {
            anim = new TranslateAnimation(0, BaseApplication.getInstance().width / 2, 0, 0);
            check_buy_goods.setTextColor(getResources().getColor(R.color.maintab_text_normal));
            check_sell_goods
                    .setTextColor(getResources().getColor(R.color.maintab_text_selected_color));
        }
        if (anim != null) {
            anim.setDuration(600);
            // Fill-after keeps the underline at its end position once the animation finishes.
            anim.setFillAfter(true);
            line_layout.startAnimation(anim);
        }
    }

    private void initview() {
        initTitile("待评价");
        xlistview.setPullLoadEnable(false);
        xlistview.setXListViewListener(this);
        // Paging starts at page 1 with 10 rows per page; refreshOrLoadMore 0 means replace the
        // list and 1 means append to it.
        pageNow = 1;
        pageSize = 10;
        refreshOrLoadMore = 0; 

        buy_goods1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping the tab that is already active does nothing.
                if (buyOrSell == 2) {
                    buyOrSell = 1;
                    changeview();
                    onRefresh();
                }
            }
        });
        sell_goods1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (buyOrSell == 1) {
                    buyOrSell = 2;
                    changeview();
                    onRefresh();
                }
            }
        });

        xlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is reduced by one before indexing the adapter data, so position 1
                // maps to the first order.
                MineOrder order = (MineOrder) adapter.getData().get(position - 1);
                // Since && binds tighter than ||, the evaluation opens only for the buyer on the
                // buy tab or the seller on the sell tab; other taps are ignored.
                if (buyOrSell == 1 && BaseApplication.loginReceive.user_id.equals(order.buyer_id)
                        || buyOrSell == 2
                        && BaseApplication.loginReceive.user_id.equals(order.seller_id)) {
                    Intent intent = new Intent(mContext, EvaluateGoodsActivity.class);
                    intent.putExtra("order", order);
                    intent.putExtra("buyOrSell", String.valueOf(buyOrSell));
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    /**
     * Requests page pageNow of type-6 orders for the current tab; DisposeDataHandle is given
     * MineOrderUtil.class, so onSuccess receives that type.
     */
    private void initdata() {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_ORDER_ORDER_LIST");
        params.put("type", "6");
        params.put("buyorsell", String.valueOf(buyOrSell));
        params.put("page_now", String.valueOf(pageNow));
        params.put("page_size", String.valueOf(pageSize));
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);

        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {

                @Override
                public void onSuccess(Object responseObj) {
                    UIHelper.closeLoadingDialog();
                    MineOrderUtil util = (MineOrderUtil) responseObj;
                    // row_count is read before the null check that follows it.
                    total_conut = util.row_count;
                    if (util != null && util.order_list != null)
                        updateListView(util.order_list);
                    else
                        updateListView(new ArrayList<MineOrder>()); // 回复中没有订单列表时按空列表显示
                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    if (refreshOrLoadMore == 1) pageNow--; // 加载更多失败，页数退回
                    xlistview.stopRefresh();
                    xlistview.stopLoadMore();
                    RequstUtil.ShowError(MineEvaluateActivity.this, reasonObj);
                }
            }, MineOrderUtil.class));
        }
    }

    /**
     * Case 0 builds a new adapter with the current buyOrSell, while case 1 appends into the
     * existing list and adapter, so case 1 depends on case 0 having run first.
     */
    protected void updateListView(List<MineOrder> order_list) {
        try {
            UIHelper.closeLoadingDialog();
            UIHelper.closeNoToast();
            switch (refreshOrLoadMore) {
                case 0:
                    lists = order_list;
                    if(total_conut == 0){
                        // The empty toast is based on the total count from the server, not on the
                        // size of this page.
                        UIHelper.addToast(this, "暂无相关数据");
                    }
                    adapter = new MineEvaluateAdapter(mContext, lists, buyOrSell, this);
                    xlistview.setAdapter(adapter);
                    xlistview.stopRefresh();
                    break;
                case 1:
                    lists.addAll(order_list);
                    adapter.notifyDataSetChanged();
                    xlistview.stopLoadMore();
                    break;
            }
            // With a total of 25 and a page size of 10, page 2 gives 25 > 20, so the footer stays;
            // page 3 gives 25 > 30, which is false, so load-more is turned off.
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

    // 下拉刷新
    @Override
    public void onRefresh() {
        // Also reloads the badge counts, because initorderdata chains into initdata.
        pageNow = 1;
        refreshOrLoadMore = 0;
        initorderdata(false);
    }

    // 上拉加载
    @Override
    public void onLoadMore() {
        // With a total of 10 on page 1 with size 10, 10 <= 10, so no request is sent and the
        // indicator just stops.
        if (total_conut <= pageNow * pageSize) {// 没有更多数据
            xlistview.stopLoadMore();
            xlistview.removeFooterView();
        } else {
            xlistview.addFooterView();
            // The page is advanced before the request is sent; initdata's failure handler moves it
            // back when refreshOrLoadMore is 1.
            pageNow++;
            refreshOrLoadMore = 1;
            initdata();
        }
    }

    @Override
    public void onOrderOpra(MineOrder order, int type, int buyorsell) { // 订单操作回调：1 聊天，2 评价
        this.order = order;
        switch (type) {
            case 1:
                // Chat requires the user's easemob_username to be set; otherwise only a toast is
                // shown.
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
            case 2:
                Intent intent = new Intent(mContext, EvaluateGoodsActivity.class);
                intent.putExtra("order", order);
                intent.putExtra("buyOrSell", String.valueOf(buyorsell));
                startActivityForResult(intent, 100);
                break;
        }
    }

    /**
     * Posts the other party's id with type "3" and stores the blackmine and blackother flags from
     * the reply; both success and failure end in initchat.
     */
    private void sendrequest(String user_id) {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");
        params.put("user_ids", user_id);
        params.put("type", "3");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {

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
        // blackmine is checked first, so when both flags are "1" the message about the user's own
        // blacklist is shown.
        if (blackmine.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
        } else if (blackother.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
        } else {
            Bundle bundle = new Bundle();
            // The chat bundle takes the other party's name and photo from the stored order and the
            // user's own from the login data.
            bundle.putString("username", order.opposite_easemob_username);
            bundle.putString("linkname", order.opposite_nickname);
            bundle.putString("user_head", order.opposite_headphoto_url);
            bundle.putString("myname", BaseApplication.loginReceive.nickname);
            bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
            UIHelper.startActivity(mContext, InfoActivity.class, bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both evaluation launches use request code 100, but only resultCode is checked, so any OK
        // result reloads page 1 and the counts.
        if (resultCode == RESULT_OK) {
            Log.e("TAG", "返回监听，刷新数据");
            onRefresh();
        }
    }
}
