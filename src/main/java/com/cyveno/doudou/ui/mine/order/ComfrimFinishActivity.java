/*
 * Shows a finish screen with a goods image and a paged grid of recommended goods; its title and
 * button text depend on the type extra (1 or any other value). onCreate reads type and image_url,
 * sets the titles, loads page 1 and then wires the events. When a finger lifts at the bottom of
 * the scroll view and pageNow*pageSize is still below row_count, the next page is requested. Each
 * response appends to lists and rebuilds the grid adapter. The button opens MineEvaluateActivity
 * or the main screen and then finishes.
 */
package com.cyveno.doudou.ui.mine.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.Info.IndexGoodsUtil;
import com.cyveno.doudou.ui.mine.order.adapter.RecommendGoodsAdapter;
import com.cyveno.doudou.view.MyScrollView;
import com.cyveno.doudou.view.NoScrollGridView;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class ComfrimFinishActivity extends BaseActivity {
    @ViewInject(R.id.scrollview)
    private MyScrollView scrollview;//自定义scrollview
    @ViewInject(R.id.text)
    private TextView text;
    @ViewInject(R.id.goods_image)
    private ImageView goods_image;
    /**
     * Holds goods from every page loaded so far; each response rebuilds the adapter over it.
     */
    private List<IndexGoods> lists;
    private RecommendGoodsAdapter adapter;
    @ViewInject(R.id.images_gv)
    private NoScrollGridView images_gv;
    /**
     * Read from the intent with 1 as default; 1 sends the button to MineEvaluateActivity, any
     * other value to MainActivity.
     */
    private int type;
    private ImageUtil imageUtil;
    private String image_url="";
    /**
     * Total row count reported by the server, used to decide whether more pages remain.
     */
    private int row_count;//总数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order_comfirmfinish);
        ViewUtils.inject(this);
        imageUtil=new ImageUtil(mContext);
        type= getIntent().getIntExtra("type",1);
        image_url=getIntent().getStringExtra("image_url");
        lists=new ArrayList<IndexGoods>();
        initview();
        initdata(false);
        initevent();
    }
    private void initevent() {
        images_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's data is lists, so position indexes every loaded page.
                IndexGoods indexGoods=(IndexGoods) adapter.getData().get(position);
                Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                intent.putExtra("goods_id", indexGoods.goods_id);
                startActivityForResult(intent, 100);
            }
        });
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type==1){
                    UIHelper.startActivity(mContext,MineEvaluateActivity.class);
                }else{
                    MainActivity.actionStart(mContext,"0");
                }
                finish();
            }
        });
        scrollview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        //判断滚动到底部
                        int scrollY=v.getScrollY();
                        int height=v.getHeight();
                        int scrollViewMeasuredHeight= scrollview.getChildAt(0).getMeasuredHeight();
                        if(scrollY+height==scrollViewMeasuredHeight&&pageNow*pageSize<row_count){
                            pageNow++;
                            initdata(false);
                        }
                        break;
                }
                // Returning false leaves the touch to the scroll view, so scrolling still works.
                return false;
            }
        });
    }
    /**
     * Requests one page of type "2" goods for the user's school. showdialog controls the loading
     * dialog and the rollback on failure: only when it is false is pageNow decremented, so a
     * failed load-more is retried at the same page.
     */
    private void initdata(boolean showdialog){
        if (showdialog){
            UIHelper.showLoadingDialog(mContext);
        }
        RequestParams params=new RequestParams();
        params.put("service_name","PUB_GOODS_LIST");
        params.put("type","2");
        params.put("school_id",BaseApplication.loginReceive.school_id);
        params.put("page_now",""+pageNow);
        params.put("page_size",""+pageSize);
        RequstUtil.setNameValuePair(params,mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        UIHelper.closeLoadingDialog();
                        IndexGoodsUtil util= (IndexGoodsUtil) responseObj;
                        row_count=util.row_count;
                        if(util!=null){
                            if (util.goods_list!=null&&util.goods_list.size()>0){
                                // Appends the new page and creates a new adapter over the whole
                                // list, so the grid shows everything loaded so far.
                                lists.addAll(util.goods_list);
                                adapter = new RecommendGoodsAdapter(mContext,lists);
                                images_gv.setAdapter(adapter);
                            }else {
                                adapter = new RecommendGoodsAdapter(mContext,lists);
                                images_gv.setAdapter(adapter);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Object reasonObj) {
                        UIHelper.closeLoadingDialog();
                        if (!showdialog) pageNow--; // 加载更多失败，页数退回
                        OkHttpException okHttpException=(OkHttpException)reasonObj;
                        UIHelper.ToastMessage(mContext,okHttpException.getEmsg());
                    }
                },IndexGoodsUtil.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the grid from taking focus when the screen resumes.
        images_gv.setFocusable(false);
        images_gv.setFocusableInTouchMode(false);
    }
    private void initview() {
        // Paging starts at page 1 before the first initdata call.
        pageNow = 1;
        if (type==1){
            initTitile("确认完成");
            text.setText("去评价");
        }else{
            initTitile("评价成功");
            text.setText("返回首页");
        }
        imageUtil.displayRadius(goods_image,  "http://203.0.113.10/pub/pic_show.jsp?file=" + image_url, this.mContext);
    }
}
