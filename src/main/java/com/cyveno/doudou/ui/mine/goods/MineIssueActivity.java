/*
 * Lists the goods the signed-in user has published (PUB_GOODS_LIST, type "4") as a paged list with
 * pull-to-refresh and load-more, driven by the inherited pageNow, pageSize and refreshOrLoadMore
 * fields. initdata fetches one page, and updateListView either rebuilds the adapter or appends to
 * it, then shows or hides the load-more footer from total_conut. Adapter callbacks let the user
 * take down or delete an item after a confirmation dialog (onSoldOut), or open it for editing
 * (onEdit). Tapping a row opens its detail screen, and any child screen that returns RESULT_OK
 * causes a reload from page 1.
 */
package com.cyveno.doudou.ui.mine.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.Info.IndexGoodsUtil;
import com.cyveno.doudou.ui.index.IssueGoodsActivity;
import com.cyveno.doudou.ui.mine.goods.adapter.MineIssueAdapter;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.XListView;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 我发布的货源界面
 *
 */
public class MineIssueActivity extends BaseActivity implements XListView.IXListViewListener,
        MineIssueAdapter.Onclick {

    public static final String TAG = "MineIssueActivity";
    /**
     * Request code used for the detail screen; onActivityResult refreshes on RESULT_OK without
     * checking it.
     */
    private static final int TO_DETAIL_REQUESTCODE = 104;
    private MineIssueAdapter adapter;
    @ViewInject(R.id.xlistview)
    private XListView xlistview;

    /**
     * Server row count; with pageNow * pageSize it decides whether more pages remain.
     */
    private int total_conut = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_goodsissue);
        // 注入
        ViewUtils.inject(this);
        initview();
        initdata(true);
    }

    private void initdata(boolean falg) {
        if (falg) {
            UIHelper.showLoadingDialog(mContext);
        }
        RequestParams params = new RequestParams();
        params.put("service_name", "PUB_GOODS_LIST");// 接口名
        params.put("type", "4");
        params.put("page_now", String.valueOf(pageNow));        // 当前页
        params.put("page_size", String.valueOf(pageSize));        // 每页记录数
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {

                @Override
                public void onSuccess(Object responseObj) {
                    // The loading dialog is closed in updateListView on this path, and the server
                    // time in systime goes to the adapter along with the list.
                    IndexGoodsUtil util = (IndexGoodsUtil) responseObj;
                    total_conut = util.row_count;
                    if (util != null && util.goods_list != null) {
                        updateListView(util.goods_list, util.systime);
                    } else {
                        updateListView(new ArrayList<IndexGoods>(), util.systime); // 回复中没有列表时按空列表显示
                    }
                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    // Undoes the page advance made in onLoadMore so that the same page is
                    // requested next time.
                    if (refreshOrLoadMore == 1) pageNow = pageNow - 1;// 这一页没取到，下次再取
                    xlistview.stopRefresh();
                    xlistview.stopLoadMore();
                    RequstUtil.ShowError(MineIssueActivity.this, reasonObj);
                }
            }, IndexGoodsUtil.class));
        }
    }

    protected void updateListView(List<IndexGoods> lists, String systime) {
        try {
            UIHelper.closeLoadingDialog();
            UIHelper.closeNoToast();
            switch (refreshOrLoadMore) {
                case 0:
                    if (total_conut == 0) {
                        UIHelper.addToast(this, "暂无相关数据");
                    }
                    // Only a first-page load passes systime to the new adapter; load-more appends
                    // rows through addData without it.
                    adapter = new MineIssueAdapter(mContext, lists, this, systime);
                    xlistview.setAdapter(adapter);
                    xlistview.stopRefresh();
                    break;
                case 1:
                    adapter.addData(lists);
                    adapter.notifyDataSetChanged();
                    xlistview.stopLoadMore();
                    break;

                default:
                    break;
            }
            // For example, with 25 rows and 10 per page, page 2 gives 25 > 20 and keeps load-more
            // on, while page 3 gives 25 > 30 and turns it off.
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
        xlistview.setPullLoadEnable(false); // 加载控件
        xlistview.setXListViewListener(this);
        xlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// 进入商品详情页
                // The click position is one greater than the data index.
                IndexGoods goods = adapter.getData().get(position - 1);
                Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                intent.putExtra("goods_id", goods.goods_id);
                startActivityForResult(intent, TO_DETAIL_REQUESTCODE);
            }
        });
        initTitile("我发布的");
        // pageSize is not set here, so it keeps the value inherited from BaseActivity.
        pageNow = 1;
        refreshOrLoadMore = 0;
    }

    @Override
    public void onRefresh() {
        // Starts again from page 1; updateListView then builds a fresh adapter.
        pageNow = 1;
        refreshOrLoadMore = 0;
        initdata(false);
    }

    @Override
    public void onLoadMore() {
        // When no pages remain, the footer is removed and no request is sent.
        if (total_conut <= pageNow * pageSize) {
            xlistview.stopLoadMore();
            xlistview.removeFooterView();
        } else {
            xlistview.addFooterView();
            // Advanced before the request; onFailure rolls it back.
            pageNow = pageNow + 1;
            refreshOrLoadMore = 1;
            initdata(false);
        }
    }

    @Override
    public void onSoldOut(final String id, final String type) {
        PublicDialog dialog = new PublicDialog(mContext);
        // type "1" is the take-down action and any other value is delete; the same type is sent to
        // the server.
        if (type.equals("1")) {
            dialog.setContentTx("您确定要下架商品吗？");
        } else {
            dialog.setContentTx("您确定要删除商品吗？");
        }
        // The request is sent only after the user confirms.
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                sendDelRequest(id, type);
            }
        });
        dialog.show();
    }

    protected void sendDelRequest(String id, String type) {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_GOODS_DISPOSE");
        // The type chosen in the dialog tells MY_GOODS_DISPOSE whether to take down or delete
        // goods_id.
        params.put("type", type);
        params.put("goods_id", id);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    // Reloads page 1 so the changed item shows its new state or disappears.
                    onRefresh();
                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    RequstUtil.ShowError(MineIssueActivity.this, reasonObj);
                }
            }));
        }
    }

    @Override
    public void onEdit(IndexGoods goods) {// 编辑商品
        Intent intent = new Intent(mContext, IssueGoodsActivity.class);
        // The whole goods object goes to the edit screen, with befrom naming this screen as the
        // origin.
        intent.putExtra("goods", goods);
        intent.putExtra("befrom", "MineIssueActivity");
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either the detail screen or the edit screen returning RESULT_OK reloads the list from
        // page 1.
        if (resultCode == RESULT_OK) {
            onRefresh();
        }
    }
}
