/*
 * Shows the user's list of goods waiting to be sold, merging drafts stored locally through
 * DBSellListUtil with the user's goods fetched from the server service. Each row offers paying a
 * deposit, editing or deleting through the adapter's Onclick callback. Editing returns the goods
 * to the calling screen as a result. Deleting removes either the server record or the local draft
 * and then reloads everything through initdata.
 */
package com.cyveno.doudou.ui.index;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.Info.IndexGoodsUtil;
import com.cyveno.doudou.ui.index.adapter.SellGoodsAdapter;
import com.cyveno.doudou.ui.mine.goods.MineIssueActivity;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.utils.DBSellListUtil;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class SellListActivity extends BaseActivity implements SellGoodsAdapter.Onclick {
    @ViewInject(R.id.listview)
    private ListView listview;
    private SellGoodsAdapter adapter;
    private List<IndexGoods> lists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_sell_list);
        ViewUtils.inject(this);
        initTitile("我的待卖清单");
        initdata();
    }

    private void initdata() {
        // lists is rebuilt from the database on every call, so a reload after a delete or a result
        // does not duplicate server goods appended earlier.
        lists = DBSellListUtil.getSellGoods(mContext, BaseApplication.loginReceive.user_id);
        RequestParams params = new RequestParams();
        params.put("service_name", "PUB_GOODS_LIST");
        params.put("type", "3");
        params.put("page_now", "" + pageNow);
        // The largest int as page size asks for every item in a single page.
        params.put("page_size", "2147483647");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        IndexGoodsUtil util = (IndexGoodsUtil) responseObj;
                        // If the server returns no goods, only the local drafts are shown.
                        if (util != null) {
                            if (util.goods_list != null && util.goods_list.size() > 0) {
                                addData(util.goods_list);
                            } else {
                                adapter = new SellGoodsAdapter(mContext, lists, SellListActivity.this);
                                listview.setAdapter(adapter);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        // On failure the error is shown as a toast, and the local drafts are still
                        // listed.
                        OkHttpException okHttpException = (OkHttpException) reasonObj;
                        UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                        adapter = new SellGoodsAdapter(mContext, lists, SellListActivity.this);
                        listview.setAdapter(adapter);
                    }
                }, IndexGoodsUtil.class));
    }

    /**
     * Puts each goods' photos and voucher photos into one images list, tagged "1" and "2", and
     * appends the goods after the local drafts. A fresh adapter is then set over the combined
     * list.
     */
    private void addData(List<IndexGoods> goods_list) {
        for (IndexGoods goods : goods_list) {
            List<ImageInfo> images = new ArrayList<>();
            // goods_pic_ids and voucher_pic_ids must both be non-null for every goods item, or the
            // loops throw.
            for (ImageInfo image : goods.goods_pic_ids) {
                image.type = "1";
                images.add(image);
            }
            for (ImageInfo image : goods.voucher_pic_ids) {
                image.type = "2";
                images.add(image);
            }
            goods.images = images;
            lists.add(goods);
        }
        adapter = new SellGoodsAdapter(mContext, lists, this);
        listview.setAdapter(adapter);
    }

    @Override
    public void onGoodsOperate(IndexGoods goods, int type) {
        // Codes come from the adapter: 1 pays the deposit, 2 edits and 3 deletes.
        switch (type) {
            case 1://支付保证金
                Intent intent = new Intent(mContext, PayDepositActivity.class);
                intent.putExtra("goods_id", goods.goods_id);
                // goods.deposit must parse as a number, since parseDouble throws on null or
                // non-numeric text.
                intent.putExtra("price", DecimalUtil.DoublePrice(Double.parseDouble(goods.deposit)));
                intent.putExtra("business_type", "2");
                startActivityForResult(intent, 100);
                break;
            case 2://编辑
                Intent intent1 = new Intent();
                // The goods is returned to the caller and this screen closes; the editing itself
                // happens in the caller.
                intent1.putExtra("goods", goods);
                setResult(RESULT_OK, intent1);
                finish();
                break;
            case 3://删除
                showdeletedialog(goods);
                break;
        }
    }

    private void showdeletedialog(final IndexGoods goods) {
        PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("您确定要删除商品吗？");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                // A goods with a server id is deleted through the service. One without an id is a
                // local draft, removed together with its images by major_key.
                if (goods.goods_id != null && !goods.goods_id.equals(""))
                    RequestDeleteGoods(goods.goods_id);
                else {
                    DBSellListUtil.deleteSellInfo(mContext, goods.major_key);
                    DBSellListUtil.deleteImages(mContext, goods.major_key);
                    initdata();
                }
            }
        });
        dialog.show();
    }

    private void RequestDeleteGoods(String goods_id) {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_GOODS_DISPOSE");
        params.put("type", "2");
        params.put("goods_id", goods_id);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
                    new DisposeDataHandle(new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            // Reloads the whole list after the server confirms the delete.
                            initdata();
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            UIHelper.closeLoadingDialog();
                            RequstUtil.ShowError(SellListActivity.this, reasonObj);
                        }
                    }));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The local database helper is closed every time the screen pauses.
        DBSellListUtil.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, such as a paid deposit from request 100, reloads the list and then opens
        // MineIssueActivity.
        if(resultCode==RESULT_OK){
            initdata();
            UIHelper.startActivity(mContext,MineIssueActivity.class);
        }
    }
}
