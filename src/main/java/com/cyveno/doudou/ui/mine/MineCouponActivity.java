/*
 * Opens the current user's coupon page in the shared web activity, passing the login session id in
 * the page address.
 */
package com.cyveno.doudou.ui.mine;

import android.os.Bundle;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.ui.WebActivity;

/**
 * 我的红包：未使用、未过期的红包(红包页面不带 order_fund：全部照常显示，不按金额置灰)
 */
public class MineCouponActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The url extra goes on the intent before super.onCreate runs, so it is already present
        // when the base activity starts.
        getIntent().putExtra("url", "http://203.0.113.10/client/pay_coupon.shtml?sid=" + BaseApplication.loginReceive.sessionid);
        super.onCreate(savedInstanceState);
        initTitile("我的红包");
    }

    @Override
    protected int layout() {
        return R.layout.activity_public_web;
    }
}
