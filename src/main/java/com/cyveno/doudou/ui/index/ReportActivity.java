/*
 * Lets the user pick one reason from the application's shared ReportInfo list, optionally type a
 * reason, and submit it as a PUB_REPORT for the business_type and business_id from the Intent.
 * ReportAdapter calls back onCheckChange and onTextChanged, which keep at most one item checked
 * and keep report_content current. checkedInfo validates that state when commit is tapped. A
 * successful post shows a toast and closes the screen; a failure shows the error and stays open.
 */
package com.cyveno.doudou.ui.index;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.ReportInfo;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.index.adapter.ReportAdapter;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends BaseActivity implements ReportAdapter.Onclick {
    @ViewInject(R.id.commit)
    private TextView commit;

    @ViewInject(R.id.listview)
    private ListView listview;

    private List<ReportInfo> lists = new ArrayList<>();
    private ReportAdapter adapter;
    private String business_type;
    private String business_id;
    /**
     * Starts empty, so reason "0" cannot be submitted until the user types something.
     */
    private String report_content = "";
    private String report_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_report);
        ViewUtils.inject(this);
        business_type = getIntent().getStringExtra("business_type");
        business_id = getIntent().getStringExtra("business_id");
        initview();
        initevent();
    }

    private void initevent() {
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent, and no loading dialog appears, unless validation passes;
                // checkedInfo also sets report_id and may clear report_content.
                if (checkedInfo()) {
                    UIHelper.showLoadingDialog(mContext);
                    RequestParams params = new RequestParams();
                    params.put("service_name", "PUB_REPORT");
                    params.put("business_type", business_type);
                    params.put("business_id", business_id);
                    params.put("report_id", report_id);
                    params.put("report_content", report_content);
                    RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
                    if (params != null) {
                        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                // The dialog shown before the post is closed on both outcomes.
                                UIHelper.closeLoadingDialog();
                                UIHelper.ToastMessage(mContext, "举报成功！");
                                finish();
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                UIHelper.closeLoadingDialog();
                                RequstUtil.ShowError(ReportActivity.this, reasonObj);
                            }
                        }));
                    }
                }
            }
        });
    }

    private boolean checkedInfo() {
        boolean ischeck = false;
        // Takes the first checked item; onCheckChange keeps the others unchecked.
        for (ReportInfo info : lists) {
            if (info.ischecked) {
                ischeck = info.ischecked;
                report_id = info.report_id;
                break;
            }
        }
        if (ischeck) {
            // Reason id "0" requires typed text. Any other id discards the typed text, so e.g.
            // typing text and then picking id "3" sends an empty report_content.
            if (report_id.equals("0")) {
                if (report_content.equals("")) {
                    UIHelper.ToastMessage(mContext, "请输入举报理由!");
                    return false;
                }
            } else {
                report_content = "";
            }
            return true;
        } else {
            UIHelper.ToastMessage(mContext, "请选择举报类型!");
        }
        return false;
    }


    private void initview() {
        initTitile("举报");
        // The list belongs to the application and outlives this screen, so earlier selections are
        // reset before it is shown.
        for (ReportInfo info : application.getReportInfoList()) {
            info.ischecked = false;
        }
        lists = application.getReportInfoList();
        adapter = new ReportAdapter(mContext, lists, this);
        listview.setAdapter(adapter);
    }

    @Override
    public void onCheckChange(String id, boolean ischecked) {
        // Hides the soft keyboard on any selection, so a focused text field does not stay open.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
            // The passed flag is the item's state before the tap: the tapped item is flipped, and
            // every other item is unchecked, so at most one stays selected.
            for (ReportInfo info : lists) {
                if (id.equals(info.report_id)) {
                    if (ischecked) {
                        info.ischecked = false;
                    } else {
                        info.ischecked = true;
                    }
                } else {
                    info.ischecked = false;
                }
            }
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onTextChanged(String content) {
        // Stored on every change; checkedInfo decides later whether it is sent.
        report_content = content;
    }
}
