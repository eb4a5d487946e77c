/*
 * Shows the signed-in user's orders as a paged list, either as seller when the "type" extra is
 * "12" or as buyer otherwise, and lets the user open an order, contact the other party or delete
 * an order. initdata posts the list request using the inherited paging fields pageNow, pageSize
 * and refreshOrLoadMore. updateListView then either replaces or appends rows and turns
 * pull-to-load on or off by comparing total_conut with pageNow * pageSize. Contacting someone is a
 * two-step chain: onOrderOpra stores the order, sendrequest fetches the blacklist flags into
 * blackmine and blackother, and only then does initchat read those fields together with the stored
 * order.
 */
package com.cyveno.doudou.ui.mine.goods;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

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
import com.cyveno.doudou.ui.mine.MineOrderDetailActivity;
import com.cyveno.doudou.ui.mine.goods.adapter.MineGoodsAdapter;
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.doudou.ui.mine.order.info.MineOrderUtil;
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
 * 我买到的，我卖出的商品以及订单
 *
 */
public class MineGoodsActivity extends BaseActivity implements XListView.IXListViewListener, MineGoodsAdapter.Onclick {
    /**
     * Rebuilt on every first-page load; a load-more call expects it to already exist from an
     * earlier first-page load.
     */
    private MineGoodsAdapter adapter;
    @ViewInject(R.id.xlistview)
    private XListView xlistview;

    /**
     * Replaced on a first-page load and appended to on load-more; it is the same list handed to
     * the adapter, so addAll followed by notifyDataSetChanged shows the new rows.
     */
    private List<MineOrder> lists;
    /**
     * Overwritten in initview by the intent extra; sent as the list type and also passed to the
     * adapter.
     */
    private String type = "11";
    /**
     * Order the user last acted on; initchat reads it after the blacklist reply arrives, so it
     * must be set before sendrequest.
     */
    private MineOrder order;
    /**
     * Total row count reported by the server; compared with pageNow * pageSize to decide whether
     * more pages remain.
     */
    private int total_conut = 0;
    // 判断我是否拉黑对方
    private String blackmine = "0";
    // 判断对方是否拉黑我
    private String blackother = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_goods);
        // 注入
        ViewUtils.inject(this);
        initview();
        // Only this first load shows the loading dialog; refresh and load-more pass false.
        initdata(true);
    }

    private void initdata(boolean falg) {
        if (falg) {
            UIHelper.showLoadingDialog(mContext);
        }
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_ORDER_ORDER_LIST");// 接口名
        params.put("type", type);
        params.put("page_now", String.valueOf(pageNow));        // 当前页
        params.put("page_size", String.valueOf(pageSize));        // 每页记录数
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            // The reply is parsed into a MineOrderUtil because that class is given to
            // DisposeDataHandle, which is what makes the cast in onSuccess valid.
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    UIHelper.closeLoadingDialog();
                    MineOrderUtil util = (MineOrderUtil) responseObj;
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
                    // onLoadMore has already advanced pageNow, so rolling it back makes the next
                    // attempt ask for the same page; for example, going from 2 to 3 fails and
                    // pageNow returns to 2.
                    if (refreshOrLoadMore == 1) pageNow = pageNow - 1;// 这一页没取到，下次再取
                    xlistview.stopRefresh();
                    xlistview.stopLoadMore();
                    RequstUtil.ShowError(MineGoodsActivity.this, reasonObj);
                }
            }, MineOrderUtil.class));
        }
    }

    protected void updateListView(List<MineOrder> order_list) {
        try {
            UIHelper.closeNoToast();
            // 0 means refresh or first page (replace the list), 1 means load-more (append); any
            // other value only updates the footer state.
            switch (refreshOrLoadMore) {
                case 0:
                    lists = order_list;
                    // Uses the server total rather than the list size to decide when to show the
                    // empty notice.
                    if (total_conut == 0) {
                        UIHelper.addToast(this, "暂无相关数据");
                    }
                    adapter = new MineGoodsAdapter(mContext, lists, type, this);
                    xlistview.setAdapter(adapter);
                    xlistview.stopRefresh();
                    break;
                case 1:
                    lists.addAll(order_list);
                    adapter.notifyDataSetChanged();
                    xlistview.stopLoadMore();
                    break;

                default:
                    break;
            }
            // With 25 rows and pageSize 10, after page 2 the check 25 > 20 keeps load-more on;
            // after page 3 the check 25 > 30 fails, so the footer is removed.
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

    private void initview() {
        // The caller must supply this extra; "12" selects the sold view and anything else the
        // bought view.
        type = getIntent().getStringExtra("type");
        if (type.equals("12")) {
            initTitile("我卖出的");
        } else {
            initTitile("我买到的");
        }
        xlistview.setPullLoadEnable(false); // 加载控件
        xlistview.setXListViewListener(this);
        xlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// 进入订单详情
                // The click position is one greater than the data index, so position 1 maps to the
                // first order.
                MineOrder order = adapter.getData().get(position - 1);
                Intent intent = new Intent(mContext, MineOrderDetailActivity.class);
                intent.putExtra("order_id", order.order_id);
                if (type.equals("12")) {
                    // Tells the detail screen which side the user is on: "2" for seller and "1"
                    // for buyer, following this screen's type.
                    intent.putExtra("buyorsell", "2");
                } else {
                    intent.putExtra("buyorsell", "1");
                }
                // onActivityResult does not check this code; any RESULT_OK triggers a reload.
                startActivityForResult(intent, 100);
            }
        });
        // Paging must be reset before the first initdata call in onCreate; each page holds 10
        // rows.
        pageNow = 1;
        pageSize = 10;
        refreshOrLoadMore = 0;
    }

    @Override
    public void onRefresh() {
        // Starts again from page 1 and replaces the list.
        pageNow = 1;
        refreshOrLoadMore = 0;
        initdata(false);
    }

    @Override
    public void onLoadMore() {
        // When no pages remain, load-more stops without sending a request.
        if (total_conut <= pageNow * pageSize) {
            xlistview.stopLoadMore();
            xlistview.removeFooterView();
        } else {
            xlistview.addFooterView();
            // The page number is advanced before the request; onFailure undoes this.
            pageNow = pageNow + 1;
            refreshOrLoadMore = 1;
            initdata(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Reloads from page 1 so changes made in a child screen appear.
            onRefresh();
        }
    }

    @Override
    public void onOrderOpra(MineOrder order, String type) {
        this.order = order;
        if (type.equals("12")) {//联系买家
            // Chat needs a non-empty easemob_username on the signed-in user; otherwise only a
            // toast is shown.
            if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {// 判断是否环信账号为空
                sendrequest(order.buyer_id);//买家id
            } else {
                UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
            }

        } else if (type.equals("11")) {//联系卖家
            if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {// 判断是否环信账号为空
                sendrequest(order.seller_id);//卖家id
            } else {
                UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
            }
        } else {
            showdialog(order.order_no);
        }
    }

    /**
     * 拉黑相关----/得到拉黑相关
     */
    private void sendrequest(String user_id) {
        // Asks the server for the blacklist state between the user and user_id (type "3"); both
        // outcomes end in initchat.
        final RequestParams params = new RequestParams();
        params.put("service_name", "MY_BLACKLIST_EDIT");// 接口名
        params.put("user_ids", user_id);
        params.put("type", "3");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    try {
                        JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
                        // A value of "1" means blocked, as initchat checks.
                        blackmine = JsonUtils.getJsonValueToKey(jsonObject, "blackmine");// 判断我是否拉黑对方
                        blackother = JsonUtils.getJsonValueToKey(jsonObject, "blackother");// 判断对方是否拉黑我
                        initchat();
                    } catch (OkHttpException e) {
                        // If parsing throws, initchat is not reached and the tap has no visible
                        // effect.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Object reasonObj) {
                    // On failure the chat check runs on the flags already held, which are "0" at
                    // first or whatever the last reply set.
                    initchat();
                }
            }));
        }
    }

    protected void initchat() {
        // The user's own block is checked before the other party's; chat opens only when neither
        // flag is "1".
        if (blackmine.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
        } else if (blackother.equals("1")) {
            UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
        } else {
            Bundle bundle = new Bundle();
            // The chat screen gets the other party's chat name, nickname and photo, plus the
            // user's own nickname and picture.
            bundle.putString("username", order.opposite_easemob_username);
            bundle.putString("linkname", order.opposite_nickname);
            bundle.putString("user_head", order.opposite_headphoto_url);
            bundle.putString("myname", BaseApplication.loginReceive.nickname);
            bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);
            UIHelper.startActivity(mContext, InfoActivity.class, bundle);
        }
    }

    private void showdialog(final String order_no) {
        PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("您确定要删除订单吗？");
        // Deletion is sent only after the user confirms.
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                sendDelRequest(order_no);
            }
        });
        dialog.show();
    }

    protected void sendDelRequest(String order_no) {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_ORDER_DISPOSE");
        params.put("order_no", order_no);//订单号
        // Type "10" tells MY_ORDER_DISPOSE to delete the order identified by order_no.
        params.put("type", "10");//10：删除订单
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    UIHelper.closeLoadingDialog();
                    UIHelper.ToastMessage(mContext, "操作成功！");
                    // Reloads page 1 so the deleted order leaves the list.
                    onRefresh();
                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    RequstUtil.ShowError(MineGoodsActivity.this, reasonObj);
                }
            }));
        }
    }
}
