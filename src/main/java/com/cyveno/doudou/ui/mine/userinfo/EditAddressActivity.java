/*
 * Form for adding or editing a delivery address. initView picks the mode: an incoming "address"
 * extra means edit, with operation type "2" and the fields filled in, and without it the mode is
 * add, with type "1" and the school taken from the login data. Saving runs checkinfo, which copies
 * the trimmed inputs and the checkbox into the string fields. requestUpdate then posts those
 * fields, and on success it returns RESULT_OK and closes. A school chosen in ChooseSchoolActivity
 * comes back through onActivityResult and replaces school_id and its label.
 */
package com.cyveno.doudou.ui.mine.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.index.ChooseSchoolActivity;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddress;
import com.cyveno.utils.FinanceHelper;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class EditAddressActivity extends BaseActivity {

	@ViewInject(R.id.name_edit)
	private EditText name_edit;
	@ViewInject(R.id.phone_edit)
	private EditText phone_edit;
	@ViewInject(R.id.school_layout)
	private LinearLayout school_layout;
	@ViewInject(R.id.school_text)
	private TextView school_text;
	@ViewInject(R.id.addr_edit)
	private EditText addr_edit;
	@ViewInject(R.id.checkbox)
	private CheckBox checkbox;

	/**
	 * Request values; checkinfo fills them from the form right before each save.
	 */
	private String name_str = "";
	private String phone_str = "";
	private String school_id = "1";
	private String addr_str = "";
	private String isdefault = "0";
	/**
	 * Operation code sent as "type": "1" adds and "2" edits, set in initView.
	 */
	private String type = "1";
	/**
	 * Stays empty in add mode; in edit mode it holds the existing address id, so the server knows
	 * which record to change.
	 */
	private String addr_id = "";
	
	private MineAddress address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_userinfo_editaddress);
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		UIHelper.setEditMaxLengh(name_edit, 10);
		initTitileRightText("保存");
		initTitileRightTextColor(R.color.maintab_text_selected_color);
		
		address = (MineAddress) getIntent().getSerializableExtra("address");
		
		// The school row responds to taps only when the application flag is exactly "1"; otherwise
		// the school from the address or the login stays fixed.
		if (BaseApplication.getIs_choose_school().equals("1")) {
			school_layout.setClickable(true);
		} else {
			school_layout.setClickable(false);
		}
		
		if(address != null) {
			type = "2";
			initTitile("编辑地址");
			addr_id = address.addrId;
			school_id = address.schoolId;
			name_edit.setText(address.deliveryName);
			phone_edit.setText(address.deliveryPhone);
			school_text.setText(application.getSchoolName(address.schoolId));
			addr_edit.setText(address.deliveryAddr);
			// Only the exact string "1" checks the default box; any other value leaves it
			// unchecked.
			if(address.isDefault.equals("1")) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
		}  else {
			type = "1";
			initTitile("新增地址");
			// In add mode the school defaults to the logged-in user's school, so the school check
			// passes without opening the picker.
			school_id = BaseApplication.loginReceive.school_id;
			school_text.setText(application.getSchoolName(school_id));
			address = new MineAddress();
		}
	}

	@OnClick({ R.id.school_layout, R.id.name_image, R.id.phone_image,
			R.id.right_text })
	private void OnClick(View view) {
		switch (view.getId()) {
		case R.id.school_layout:
			Intent intent = new Intent(mContext, ChooseSchoolActivity.class);
			startActivityForResult(intent, 100);
			break;
		case R.id.name_image:
			name_edit.setText("");
			break;
		case R.id.phone_image:
			phone_edit.setText("");
			break;
		// Save runs validation first, because checkinfo also copies the current input into the
		// fields that requestUpdate sends.
		case R.id.right_text:
			if (checkinfo()) {
				requestUpdate();
			}
			break;
		default:
			break;
		}
	}

	private void requestUpdate() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		// The add, edit, delete and type-4 operations all use this one service; the type parameter
		// tells them apart.
		params.put("service_name", "MY_CLIENT_EDIT_ADDR");
		params.put("type",type);
		params.put("addr_id",addr_id);
		params.put("school_id", school_id);
		params.put("is_default", isdefault);
		params.put("delivery_name", name_str);
		params.put("delivery_addr", addr_str);
		params.put("delivery_phone", phone_str);
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(
					"http://203.0.113.1/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							// The dialog is closed on both outcomes. RESULT_OK is what makes
							// MineAddressActivity reload its list.
							UIHelper.closeLoadingDialog();
							UIHelper.ToastMessage(EditAddressActivity.this.mContext, "保存成功！");
							EditAddressActivity.this.setResult(Activity.RESULT_OK);
							EditAddressActivity.this.finish();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(EditAddressActivity.this, reasonObj);
						}
					}));
		}
	}

	/**
	 * Copies the trimmed inputs and the default flag into the request fields, then checks them in
	 * order. Only the first failure shows a toast, and the method returns false; true means every
	 * check passed. Example: name "Li" with a blank phone shows the phone prompt and returns
	 * false, and the phone format, school and address are not checked. The fields are copied
	 * before the checks, so they hold the latest input even after a failed check.
	 */
	private boolean checkinfo() {
		name_str = name_edit.getText().toString().trim();
		phone_str = phone_edit.getText().toString().trim();
		addr_str = addr_edit.getText().toString().trim();
		if (checkbox.isChecked()) {
			isdefault = "1";
		} else {
			isdefault = "0";
		}

		if (name_str.equals("")) {
			UIHelper.ToastMessage(mContext, "请输入联系人名称！");
		} else if (phone_str.equals("")) {
			UIHelper.ToastMessage(mContext, "请输入联系人手机号码！");
		} else if (!FinanceHelper.isMobileNO(phone_str)) {
			UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
		} else if (school_id.equals("")) {
			UIHelper.ToastMessage(mContext, "请选择校区！");
		} else if (addr_str.equals("")) {
			UIHelper.ToastMessage(mContext, "请输入详细地址！");
		} else {
			return true;
		}
		return false;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any RESULT_OK return replaces the school; code 100
		// is the only request this screen starts.
		if (resultCode == RESULT_OK) {
			school_id = data.getStringExtra("school_id");
			school_text.setText(data.getStringExtra("school_name"));
		}
	}

}
