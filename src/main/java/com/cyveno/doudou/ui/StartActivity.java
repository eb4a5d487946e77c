/*
 * Shows a splash animation while three POST requests to the same service endpoint run side by
 * side, and opens MainActivity only after all four have finished. Each completion sets one of four
 * boolean flags and then calls jumpToActivity, which moves on to the permission check only when
 * every flag is true. The request that finishes last therefore triggers the move. The school list
 * and the base data (condition grades, service rate, goods categories with their children, report
 * reasons) are stored on the application object for later screens. Any failed request hides the
 * loading bar, shows the server's message and closes the activity.
 */
package com.cyveno.doudou.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.NewoldDegree;
import com.cyveno.doudou.entity.ReportInfo;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.index.Info.GoodsClassifyInfo;
import com.cyveno.doudou.ui.index.Info.GoodsInfo;
import com.cyveno.doudou.ui.index.Info.SchoolUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements BaseActivity.PermissionLisiner{
    /**
     * The four flags form the gate in jumpToActivity; each starts false and is set true only by
     * its own request or by the end of the animation.
     */
    public boolean initialize=false;//基点数据暂时还未加载结束
    public boolean  anim=false;//动画没有执行结束
    public boolean link_State=false;//服务器连通性
    public boolean school=false;//学校列表
    @ViewInject(R.id.wel_view)
    private ImageView start_view;
    @ViewInject(R.id.loading_layout)
    private LinearLayout loadingLayout;
    @ViewInject(R.id.loading_bar)
    private ProgressBar loadingBar;
    @ViewInject(R.id.loading_tip)
    private TextView loadingTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        ViewUtils.inject(this);
        initView();
    }

    public void initView() {
        // The animation and the three requests start together and none waits for another, so the
        // order in which their callbacks arrive is not fixed.
        startanim();
        loadingLayout.setVisibility(View.VISIBLE);
        getLinkState();
        initSchooldata();
        initdata();
    }

    /**
     * 学校列表
     */
    private void initSchooldata()
    {
        RequestParams params = new RequestParams();
        params.put("service_name", "PUB_SCHOOLLIST");
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",params), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {//请求成功
                SchoolUtil response = (SchoolUtil) responseObj;
                // school is set true even when the response or its list is null, so an empty reply
                // still lets startup continue, just without storing a school list.
                school=true;
                if (response!=null&&response.school_list!=null)
                   application.setSchoolList(response.school_list);
                jumpToActivity();//加载过程完毕
            }

            @Override
            public void onFailure(Object reasonObj) {
                // Any failure ends startup: the toast shows the server's message and the activity
                // closes. Because this flag stays false, later calls to jumpToActivity from the
                // other callbacks can no longer pass the gate.
                school=false;
                loadingLayout.setVisibility(View.GONE);
                OkHttpException okHttpException = (OkHttpException) reasonObj;
                UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                finish();
            }
        }, SchoolUtil.class));
    }

    /**
     * 获取后台链接状态
     */
    private void getLinkState()
    {
        RequestParams params = new RequestParams();
        params.put("service_name", "PUB_CONNECTSERVER");
        // No response class is passed, so only success or failure matters here and the body is not
        // read.
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",params), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                link_State=true;
                jumpToActivity();//加载过程完毕
            }

            @Override
            public void onFailure(Object reasonObj) {
                loadingLayout.setVisibility(View.GONE);
                OkHttpException okHttpException = (OkHttpException) reasonObj;
                UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                link_State=false;
                finish();
            }
        }));
    }

    private void initdata()
    {
        RequestParams params = new RequestParams();
        params.put("service_name", "PUB_DATA");
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",params), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // initialize is raised before parsing; if parsing throws, onFailure lowers it
                // again, so the gate never passes on a half-parsed reply.
                initialize=true;
                try {
                    JSONObject result =  JsonUtils.getJsonObject(responseObj.toString());
                    // getJSONArray throws when a key is missing or is not an array, which sends
                    // control to the catch. Lists already handed to the application before that
                    // point stay set. For example, a reply lacking report_list still stores the
                    // condition and category lists, then fails with code -3.
                    JSONArray newoldarray=result.getJSONArray("newold_degree_list");
                    List<NewoldDegree> NewoldList= new ArrayList<>();
                    for(int i=0;i<newoldarray.length();i++)
                    {
                        JSONObject record = newoldarray.getJSONObject(i);
                        NewoldDegree newold=new NewoldDegree();
                        newold.degree_id=JsonUtils.getJsonValueToKey(record,"degree_id");
                        newold.degree_name=JsonUtils.getJsonValueToKey(record,"degree_name");
                        newold.degree_remark=JsonUtils.getJsonValueToKey(record,"degree_remark");
                        NewoldList.add(newold);
                    }
                    application.setNewoldList(NewoldList);
                    application.setService_rate(JsonUtils.getJsonValueToKey(result,"service_rate"));
                    application.setService_rate_desc(JsonUtils.getJsonValueToKey(result,"service_rate_desc"));
                    BaseApplication.setIs_choose_school(JsonUtils.getJsonValueToKey(result,"is_choose_school"));

                    JSONArray goodstypearray=result.getJSONArray("goods_type_list");
                    List<GoodsClassifyInfo> goodsclassList= new ArrayList<>();
                    for(int i=0;i<goodstypearray.length();i++)
                    {
                        JSONObject record = goodstypearray.getJSONObject(i);
                        GoodsClassifyInfo goodsclass=new GoodsClassifyInfo();
                        goodsclass.type_id=JsonUtils.getJsonValueToKey(record,"goods_type_id");
                        goodsclass.type_name=JsonUtils.getJsonValueToKey(record,"goods_type_name");
                        List<GoodsInfo> goodsList=new ArrayList<>();
                        // Each category must carry child_goods_type_list, even if it is empty; the
                        // child entries reuse the goods_type keys, and their ids are stored as
                        // goods_id.
                        JSONArray child_goods_array=record.getJSONArray("child_goods_type_list");
                        for(int j=0;j<child_goods_array.length();j++) {
                            JSONObject goodsrecord = child_goods_array.getJSONObject(j);
                            GoodsInfo goods=new GoodsInfo();
                            goods.goods_id=JsonUtils.getJsonValueToKey(goodsrecord,"goods_type_id");
                            goods.goods_name=JsonUtils.getJsonValueToKey(goodsrecord,"goods_type_name");
                            goods.goods_image=JsonUtils.getJsonValueToKey(goodsrecord,"goods_type_pic_url");
                            goodsList.add(goods);
                        }
                        goodsclass.goodsList=goodsList;
                        goodsclassList.add(goodsclass);
                    }
                application.setGoodsClassList(goodsclassList);

                    JSONArray reportarray=result.getJSONArray("report_list");
                    List<ReportInfo>  Reportlist =new ArrayList<>();
                    for(int i=0;i<reportarray.length();i++)
                    {
                        JSONObject record = reportarray.getJSONObject(i);
                        ReportInfo report=new ReportInfo();
                        report.report_id=JsonUtils.getJsonValueToKey(record,"report_id");
                        report.report_name=JsonUtils.getJsonValueToKey(record,"report_name");
                        Reportlist.add(report);
                    }
                    application.setReportInfoList(Reportlist);
                    // The loading bar is hidden only here, after all three lists are stored,
                    // although the other requests may still be pending.
                    loadingLayout.setVisibility(View.GONE);
                    jumpToActivity();//加载过程完毕
                } catch (Exception e) {
                    e.printStackTrace();
                    // Routing the parse error through onFailure reuses its toast-and-finish path
                    // with the local code -3.
                    onFailure(new OkHttpException("-3", "数据解析失败"));
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                loadingLayout.setVisibility(View.GONE);
                OkHttpException okHttpException = (OkHttpException) reasonObj;
                UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                initialize=false;
                finish();
            }
        }));
    }

    /**
     * 启动动画
     */
    private void startanim()
    {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.wel_alpha);
        //设置动画的监听器
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // anim is the only flag not set by a network call; even if all data arrives early,
                // navigation waits for this animation to end.
                anim=true;
                jumpToActivity();
            }
        });
        start_view.startAnimation(animation);
    }

    /**
     * 跳转到下一个界面
     */
    private void jumpToActivity() {
        // All four flags must be true, so earlier completions find at least one flag false and do
        // nothing; only the last one reaches checkPermission.
        if(initialize && anim && link_State && school)
        {
            // Request code 1 comes back as operatype in ishavepermission, which is registered as
            // the listener by passing this.
            checkPermission(ALLPermissions,1,this);
        }
    }

    @Override
    public void ishavepermission(boolean falg, int operatype) {
        // Both arguments are ignored: MainActivity opens whether or not the permissions were
        // granted, and the splash closes so Back does not return to it.
        UIHelper.startActivity(mContext, MainActivity.class);
        finish();
    }
}
