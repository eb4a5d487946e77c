/*
 * Lets the user pick a school from a list and hands the pick back to the calling screen as a
 * result. The list comes from the application-wide cache when that cache holds at least one entry.
 * Otherwise it is fetched with a POST request, stored in the cache and shown. Tapping a row puts
 * that school's id and name into the result intent under "school_id" and "school_name", sets
 * RESULT_OK and finishes.
 */
package com.cyveno.doudou.ui.index;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.index.Info.School;
import com.cyveno.doudou.ui.index.Info.SchoolUtil;
import com.cyveno.doudou.ui.index.adapter.SchoolNameAdapter;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class ChooseSchoolActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	private ListView listview;
	/**
	 * This is the same list object that is handed to the adapter, so a tapped row's position
	 * indexes the matching School.
	 */
	private List<School> schoolList;

	public SchoolNameAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_school);
		// Injection has to follow setContentView, because the annotated views are looked up in the
		// inflated layout.
		ViewUtils.inject(this);
		initview();
		initevent();
	}

	private void initevent() {

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("school_id", schoolList.get(position).schoolId);
				intent.putExtra("school_name", schoolList.get(position).schoolName);
				ChooseSchoolActivity.this.setResult(Activity.RESULT_OK, intent);
				ChooseSchoolActivity.this.finish();
			}
		});
	}

	private void initview() {
		initTitile("校区选择");
		// An empty cached list counts as missing, so it also leads to a fresh request.
		if (application.getSchoolList() != null && application.getSchoolList().size() > 0) {
			schoolList = application.getSchoolList();
			adapter = new SchoolNameAdapter(mContext, schoolList);
			listview.setAdapter(adapter);
		} else {
			initdata();
		}
	}

	private void initdata() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "PUB_SCHOOLLIST");
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),new DisposeDataHandle(new DisposeDataListener() {
			@Override
			public void onSuccess(Object responseObj) {
				UIHelper.closeLoadingDialog();
				// The handle is built with SchoolUtil.class, and this listener casts the response
				// to that type.
				SchoolUtil util = (SchoolUtil) responseObj;
				// If the response or its list is null, nothing is shown and the cache stays
				// unchanged. The loading dialog is already closed in either case.
				if (util != null && util.school_list != null) {
					// Caching the list lets later visits skip the request through the size check
					// in initview.
					application.setSchoolList(util.school_list);
					schoolList = util.school_list;
					adapter = new SchoolNameAdapter(mContext, util.school_list);
					listview.setAdapter(adapter);
				}
			}

			@Override
			public void onFailure(Object reasonObj) {
				UIHelper.closeLoadingDialog();
				// The failure object is cast to OkHttpException, and its message is shown as a
				// toast.
				OkHttpException okHttpException = (OkHttpException)reasonObj;
				UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
			}
		},SchoolUtil.class));
	}
}
