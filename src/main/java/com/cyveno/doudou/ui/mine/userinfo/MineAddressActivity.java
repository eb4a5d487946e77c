/*
 * Lists the user's delivery addresses from the server and lets the user add, edit, delete or run
 * operation 4 on one. initdata posts the list request and builds a new adapter from the result
 * each time. The list reloads after a successful delete or operation-4 request, and after any
 * RESULT_OK from EditAddressActivity. Row actions come back from the adapter through
 * onAddressOperate with a type code. When befrom is not "MineUserInfoActivity", tapping a row
 * returns that address as the "addr" extra with RESULT_OK, so the screen works as a picker.
 */
package com.cyveno.doudou.ui.mine.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.mine.userinfo.adapter.MineAddressAdapter;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddress;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddressUtil;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class MineAddressActivity extends BaseActivity implements
		MineAddressAdapter.Onclick {

	@ViewInject(R.id.listview)
	private ListView listview;
	@ViewInject(R.id.add_addr)
	private TextView add_addr;

	private MineAddressAdapter adapter;
	/**
	 * initview creates this as an empty list so the adapter has data even if a response has no
	 * list; a successful load replaces it with the server list.
	 */
	private List<MineAddress> lists;
	private String befrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_userinfo_address);
		ViewUtils.inject(this);
		befrom = getIntent().getStringExtra("befrom");
		initview();
		initevent();
		initdata();
	}

	private void initevent() {
		add_addr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EditAddressActivity.class);
				startActivityForResult(intent, 100);
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When opened from the user-info screen, row taps do nothing; from any other
				// caller, a tap returns the tapped address and closes the screen.
				if (!befrom.equals("MineUserInfoActivity")) {
					Intent intent = new Intent();
					intent.putExtra("addr", lists.get(position));
					MineAddressActivity.this.setResult(Activity.RESULT_OK, intent);
					MineAddressActivity.this.finish();
				}
			}
		});
	}

	private void initdata() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_CLIENT_ADDR_LIST");
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(
					"http://203.0.113.1/app/service.shtml", params), new DisposeDataHandle(
					new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							MineAddressUtil util = (MineAddressUtil) responseObj;
							// A null response or missing list keeps the previous contents, so the
							// rebuilt adapter shows the last loaded list, or an empty one.
							if (util != null
									&& util.client_addr_list != null) {
								lists = util.client_addr_list;
							}
							adapter = new MineAddressAdapter(mContext, lists,
									MineAddressActivity.this, befrom);
							listview.setAdapter(adapter);
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(MineAddressActivity.this,
									reasonObj);
						}
					}, MineAddressUtil.class));
		}
	}
	
	private void initview() {
		initTitile("我的地址");
		setTitleStyle(add_addr);
		lists = new ArrayList<MineAddress>();
	}
	

	@Override
	public void onAddressOperate(MineAddress address, int type) {
		switch (type) {
		case 2:
			Intent intent = new Intent(mContext, EditAddressActivity.class);
			intent.putExtra("address", address);
			startActivityForResult(intent, 100);
			break;
		case 3:
			showdeletedialog(address.addrId);
			break;
		case 4:
			sendRequst(address.addrId, "4");
			break;
		default:
			break;
		}
	}

	/**
	 * The delete request is sent only from sureClick; closing the dialog any other way sends
	 * nothing.
	 */
	protected void showdeletedialog(final String addr_id) {
		PublicDialog dialog = new PublicDialog(mContext);
		dialog.setContentTx("您确定要删除收货地址吗？");
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {
			@Override
			public void sureClick() {
				sendRequst(addr_id, "3");
			}
		});
		dialog.show();
	}

	/**
	 * Sends only the address id and the operation code, plus the login parameters. On success it
	 * reloads the list so the screen shows the change.
	 */
	private void sendRequst(String addr_id, String type) {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_CLIENT_EDIT_ADDR");
		params.put("addr_id", addr_id);
		params.put("type", type);
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(
					"http://203.0.113.1/app/service.shtml", params), new DisposeDataHandle(
					new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							UIHelper.ToastMessage(MineAddressActivity.this.mContext, "操作成功！");
							initdata();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(MineAddressActivity.this, reasonObj);
						}
					}));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reloads the list, from both the add launch and the edit launch; a
		// cancelled edit leaves the list as it is.
		if (resultCode == RESULT_OK) {
			initdata();
		} 
	}
}
