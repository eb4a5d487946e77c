/*
 * Receives the WeChat Pay result through the SDK's handleIntent callbacks. A successful pay
 * response is confirmed with the backend through AlipayUtil.payok. Only a success answer sets
 * PayDepositActivity's flag and closes this screen. A failed pay response shows a toast and closes
 * at once, and other response types close silently.
 */
package com.cyveno.doudou.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.ui.index.PayDepositActivity;
import com.cyveno.doudou.ui.pay.AlipayUtil;
import com.cyveno.utils.UIHelper;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		initTitile("支付结果");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest delivery.
		setIntent(intent);
		// A result delivered to an existing instance arrives here instead of in onCreate.
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == 0) {
			// 先通知后台（return_url），收到后 PayDepositActivity 在 onResume 里看到标志返回成功
			AlipayUtil.payok(this, new AlipayUtil.onPayOkListener() {
				@Override
				public void onPayOK() {
					PayDepositActivity.Wxpai_srtarus = true;
					finish();
				}
			});
			// Returns without calling finish, so the screen stays up while the backend confirms.
			// If confirmation fails, payok only shows a toast and the screen remains.
			return;
		}
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			UIHelper.ToastMessage(this, "支付未完成");
		}
		finish();
	}
}
