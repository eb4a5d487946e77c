/*
 * Handles request failures reported as OkHttpException and attaches login details to outgoing
 * request parameters. On error code 0100 the handlers clear the saved login preferences, mark the
 * app logged out and open LoginActivity with request code 300, so the result returns to the
 * caller's onActivityResult. setNameValuePair checks connectivity first and fills cust_id and
 * sessionid from the login state.
 */
package com.cyveno.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.login.LoginActivity;

public class RequstUtil {

	public static final String TAG = "RequstUtil";

	/**
	 * Always closes the loading dialog and shows the error message, then logs out only on code
	 * 0100.
	 */
	public static void ShowError(Activity mactivity, Object reasonObj)
	{
		try
		{
			// Any other reason object fails this cast and is swallowed below, so nothing is shown.
			OkHttpException ex = (OkHttpException)reasonObj;

			UIHelper.closeLoadingDialog();

			UIHelper.ToastMessage(mactivity, ex.getEmsg());
			//登陆已过期，请重新登录
			if(ex.getEcode().equals("0100"))
			{
				SharedPreferences settings = mactivity.getSharedPreferences("login.db", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Clears every key in login.db; commit writes synchronously before the login
				// screen opens.
				editor.clear();
				editor.commit();
				BaseApplication.getInstance().USER_LOGINING = false;
				Intent intent = new Intent(mactivity, LoginActivity.class);
				intent.putExtra("befrom", "RequstUtil");
				mactivity.startActivityForResult(intent, 300);

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unlike ShowError, it leaves the loading dialog open and shows nothing for codes other than
	 * 0100.
	 */
	public static void ShowLoginExpired(Activity mactivity,Object reasonObj)
	{
		try {
			OkHttpException ex = (OkHttpException)reasonObj;
			//登陆已过期，请重新登录
			if(ex.getEcode().equals("0100"))
			{
				UIHelper.ToastMessage(mactivity, ex.getEmsg());
				SharedPreferences settings = mactivity.getSharedPreferences("login.db", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.clear();
				editor.commit();
				BaseApplication.getInstance().USER_LOGINING = false;

				Intent intent = new Intent(mactivity, LoginActivity.class);
				intent.putExtra("befrom", "RequstUtil");
				mactivity.startActivityForResult(intent, 300);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Fragment form of ShowLoginExpired. Because the fragment starts the login screen, the result of
	 * request 300 comes back to this fragment.
	 */
	public static void ShowLoginExpired(Fragment fragment, Object reasonObj)
	{
		try {
			OkHttpException ex = (OkHttpException)reasonObj;
			//登陆已过期，请重新登录
			if(ex.getEcode().equals("0100"))
			{
				UIHelper.ToastMessage(fragment.getContext(), ex.getEmsg());
				SharedPreferences settings = fragment.getContext().getSharedPreferences("login.db", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.clear();
				editor.commit();

				BaseApplication.getInstance().USER_LOGINING = false;

				Intent intent = new Intent(fragment.getContext(), LoginActivity.class);
				intent.putExtra("befrom", "RequstUtil");
				fragment.startActivityForResult(intent, 300);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}




	/**
	 * Returns null when there is no network, after a toast, so callers must check before sending.
	 */
	public static RequestParams setNameValuePair(RequestParams params, Context context,LoginReceive loginReceive){
		if (!UIHelper.isNetConnet(context)) {
			UIHelper.ToastMessage(context, context.getResources().getString(R.string.tip_no_network));
			params = null;
		} else {
			if(BaseApplication.getInstance().USER_LOGINING) {
				// loginReceive is read only when logged in, so it may be null for guests.
				params.put("cust_id", loginReceive.user_id);
				params.put("sessionid", loginReceive.sessionid);
			}else{
				// Guests still send both keys, with empty values.
				params.put("cust_id","");
				params.put("sessionid","");
			}
		}
		return params;
	}
 }
