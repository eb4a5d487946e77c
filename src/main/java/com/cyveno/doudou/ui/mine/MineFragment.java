/*
 * Profile tab that shows either a logged-in header or a login prompt, depending on
 * mApplication.USER_LOGINING, plus badge counts for pending orders. onResume fills the header from
 * BaseApplication.loginReceive and calls initAmountdata. That method posts a MY_INDEX_NUM request,
 * and updataview spreads the MineSchedule result over the friend, fan and six order-state labels;
 * pull-to-refresh repeats the same request. In the click handler, most entries check the login
 * flag first and send the user to LoginActivity otherwise. Because the header is rebuilt on every
 * resume, returning from login or from a detail screen shows fresh state with no result handling
 * here.
 */
package com.cyveno.doudou.ui.mine;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.baseclass.BaseFragment;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.login.LoginActivity;
import com.cyveno.doudou.ui.mine.goods.MineGoodsActivity;
import com.cyveno.doudou.ui.mine.goods.MineIssueActivity;
import com.cyveno.doudou.ui.mine.goods.info.MineSchedule;
import com.cyveno.doudou.ui.mine.order.MineComfirmActivity;
import com.cyveno.doudou.ui.mine.order.MineDeliveryActivity;
import com.cyveno.doudou.ui.mine.order.MineEvaluateActivity;
import com.cyveno.doudou.ui.mine.order.MineObligateActivity;
import com.cyveno.doudou.ui.mine.order.MineRefundActivity;
import com.cyveno.doudou.ui.mine.order.MineSendGoodsActivity;
import com.cyveno.doudou.ui.mine.set.MineSetActivity;
import com.cyveno.doudou.ui.mine.userinfo.MineUserInfoActivity;
import com.cyveno.doudou.view.CircularImage;
import com.cyveno.doudou.view.RefreshableView;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MineFragment extends BaseFragment implements RefreshableView.RefreshListener {
    public static final String TAG = "MineFragment";
    @ViewInject(R.id.refreshView)
    private RefreshableView refreshView;
    @ViewInject(R.id.user_layout)
    private RelativeLayout user_layout;
    @ViewInject(R.id.user_head)
    private CircularImage user_head;
    @ViewInject(R.id.user_name)
    private TextView user_name;
    @ViewInject(R.id.content)
    private TextView content;
    @ViewInject(R.id.login_layout)
    private RelativeLayout login_layout;
    @ViewInject(R.id.attention)
    private TextView attention;
    @ViewInject(R.id.fans)
    private TextView fans;
    /**
     * Recreated on each logged-in onResume and used only to load the avatar.
     */
    protected ImageUtil imageUtil;
    @ViewInject(R.id.obligation_amout)
    private TextView obligation_amout;
    @ViewInject(R.id.shipments_amout)
    private TextView shipments_amout;
    @ViewInject(R.id.receipt_amout)
    private TextView receipt_amout;
    @ViewInject(R.id.confirm_amout)
    private TextView confirm_amout;
    @ViewInject(R.id.reimburse_amout)
    private TextView reimburse_amout;
    @ViewInject(R.id.evaluate_amout)
    private TextView evaluate_amout;
    /**
     * Spacer at the top of the layout; initView sizes it to the status bar height or hides it.
     */
    @ViewInject(R.id.view)
    private View view;
    /**
     * Latest counts from the MY_INDEX_NUM request; null until the first successful response.
     */
    private MineSchedule schedule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's fields are injected from this inflated tree, so every @ViewInject id here
        // must exist in fragment_mine.
        mView = inflater.inflate(R.layout.fragment_mine, null);
        ViewUtils.inject(this, mView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initView() {
        refreshView.setRefreshListener(this);
        // From API 19 the spacer takes the status bar height so the content starts below it; on
        // older versions it is removed.
        if (Build.VERSION.SDK_INT >= 19) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIHelper.getStatusBarHeight(mContext));
            view.setLayoutParams(param);
            view.setVisibility(View.VISIBLE);
        } else
            view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the header follows a login or logout made elsewhere without any
        // explicit callback.
        if (mApplication.USER_LOGINING) {
            user_layout.setVisibility(View.VISIBLE);
            login_layout.setVisibility(View.GONE);
            // An exception in any step here skips the rest of the block, including the avatar load
            // and the count request.
            try {
                user_name.setText(BaseApplication.loginReceive.nickname);
                content.setText("亲爱的兜兜用户" + BaseApplication.loginReceive.nickname + "您好，欢迎您的到来！");
                imageUtil = new ImageUtil(mContext);
                // The avatar is requested only for a non-empty mypic_url; otherwise user_head
                // keeps whatever image it already shows.
                if (BaseApplication.loginReceive.mypic_url != null && !BaseApplication.loginReceive.mypic_url.equals("")) {
                    imageUtil.displayHead(user_head, "http://203.0.113.10/pub/pic_show.jsp?file=" + BaseApplication.loginReceive.mypic_url);
                }
                initAmountdata();
            } catch (Exception e) {
            }
        } else {
            user_layout.setVisibility(View.GONE);
            login_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An id listed here does something only if it also appears as a case in the switch below.
     */
    @OnClick({R.id.evaluate, R.id.login_layout, R.id.user_layout, R.id.goto_login,
            R.id.attention_layout, R.id.fans_layout,
            R.id.obligation, R.id.shipments, R.id.receipt, R.id.affirm, R.id.reimburse,
            R.id.me_buy, R.id.me_sell, R.id.me_envelopes, R.id.me_set, R.id.me_release})
    private void OnClick(View view) {
        // Only login_layout and goto_login go straight to login; each other id opens its screen
        // when logged in and falls back to goToLogin otherwise.
        switch (view.getId()) {
            case R.id.evaluate:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineEvaluateActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.user_layout:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineUserInfoActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.login_layout:
                goToLogin();
                break;
            case R.id.goto_login:
                goToLogin();
                break;
            case R.id.attention_layout:
                if (mApplication.USER_LOGINING) {
                    Bundle bundle = new Bundle();
                    // The "type" extra becomes the tag query parameter in MineFriendActivity: "1"
                    // here for the attention entry, "0" below for fans.
                    bundle.putString("type", "1");
                    UIHelper.startActivity(mContext, MineFriendActivity.class, bundle);
                } else
                    goToLogin();
                break;
            case R.id.fans_layout:
                if (mApplication.USER_LOGINING) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("type", "0");
                    UIHelper.startActivity(mContext, MineFriendActivity.class, bundle1);
                } else
                    goToLogin();
                break;
            case R.id.obligation:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineObligateActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.shipments:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineSendGoodsActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.receipt:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineDeliveryActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.affirm:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineComfirmActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.reimburse:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineRefundActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.me_release:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineIssueActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.me_sell:
                if (mApplication.USER_LOGINING) {
                    Bundle bundle2 = new Bundle();
                    // MineGoodsActivity serves both lists, told apart by "12" for me_sell and "11"
                    // for me_buy.
                    bundle2.putString("type", "12");
                    UIHelper.startActivity(mContext, MineGoodsActivity.class, bundle2);
                } else
                    goToLogin();
                break;
            case R.id.me_buy:
                if (mApplication.USER_LOGINING) {
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("type", "11");
                    UIHelper.startActivity(mContext, MineGoodsActivity.class, bundle3);
                } else
                    goToLogin();
                break;
            case R.id.me_envelopes:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineCouponActivity.class);
                } else
                    goToLogin();
                break;
            case R.id.me_set:
                if (mApplication.USER_LOGINING) {
                    UIHelper.startActivity(mContext, MineSetActivity.class);
                } else
                    goToLogin();
                break;
        }
    }

    private void goToLogin() {
        // Request code 106 and the "befrom" extra identify this fragment as the caller; nothing
        // here reads the result, and the next onResume redraws from the login flag.
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra("befrom", "MineFragment");
        startActivityForResult(intent, 106);
    }

    private void initAmountdata() {
        // Adds the common session parameters from loginReceive; DisposeDataHandle parses the
        // response into MineSchedule.
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_INDEX_NUM");
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
            // Stores the counts, redraws, and stops the pull-to-refresh spinner; onFailure stops
            // it too, so both paths end the refresh.
            @Override
            public void onSuccess(Object responseObj) {
                schedule = (MineSchedule) responseObj;
                updataview();
                refreshView.finishRefresh();
            }

            @Override
            public void onFailure(Object reasonObj) {
                // A logged-out user gets a plain login prompt rather than the server error.
                refreshView.finishRefresh();
                if (mApplication.USER_LOGINING)
                    RequstUtil.ShowError(getActivity(), reasonObj);
                else UIHelper.ToastMessage(mContext, "请先登录！");
            }
        }, MineSchedule.class));
    }

    private void updataview() {
        if (schedule != null) {
            // Friend and fan counts are replaced only by non-empty values, so an empty field
            // leaves the previous text.
            if (schedule.n_myfriend != null && !schedule.n_myfriend.equals("")) {
                attention.setText(schedule.n_myfriend);
            }
            if (schedule.n_fans != null && !schedule.n_fans.equals("")) {
                fans.setText(schedule.n_fans);
            }
            settextamount(obligation_amout, schedule.n_to_pay);
            settextamount(shipments_amout, schedule.n_to_deliver);
            settextamount(receipt_amout, schedule.n_to_receiver);
            settextamount(confirm_amout, schedule.n_to_confirm);
            settextamount(reimburse_amout, schedule.n_to_refund);
            settextamount(evaluate_amout, schedule.n_to_evaluate);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void settextamount(TextView tv, String amount) {
        // Hidden for null, empty or non-positive counts, and values above 99 are capped. For
        // example, "5" shows 5, "120" shows 99+ and "0" hides the badge.
        if (amount != null && !amount.equals("") && Integer.parseInt(amount) > 0) {
            tv.setVisibility(View.VISIBLE);
            if (Integer.parseInt(amount) > 99)
                tv.setText("99+");
            else tv.setText(amount);
        } else tv.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh(RefreshableView view) {
        initAmountdata();
    }
}
