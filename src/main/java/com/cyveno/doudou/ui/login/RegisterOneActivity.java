/*
 * Collects a phone number, SMS code and password for the first registration step, and carries over
 * any third-party sign-in details found in the launching intent. initView sets up the terms link,
 * the password visibility toggle and the agreement checkbox that enables the next button. The
 * send-code button checks the number and posts an AUTHCODE request with tos "10". The next button
 * runs checkinfo, then posts AUTHCODE again with tos "11" and the typed code. On success the
 * values go into a RegisterInfo handed to RegisterTwoActivity, and a RESULT_OK that comes back is
 * passed up before this screen closes.
 */
package com.cyveno.doudou.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.login.info.RegisterInfo;
import com.cyveno.doudou.view.AuthCodeView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.utils.FinanceHelper;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RegisterOneActivity extends BaseActivity {
    @ViewInject(R.id.phone_edit)
    private EditText phone_edit;
    @ViewInject(R.id.code_edit)
    private EditText code_edit;
    @ViewInject(R.id.new_password)
    private EditText new_password;
    @ViewInject(R.id.text)
    private TextView text;
    @ViewInject(R.id.check)
    private CheckBox check;
    @ViewInject(R.id.next)
    private TextView next;
    @ViewInject(R.id.send_code)
    private AuthCodeView send_code;
    @ViewInject(R.id.show_password)
    private CheckBox show_password;
    /**
     * checkinfo fills all three, and the send-code branch also fills phone. requestLogin's success
     * callback reads them later, so they hold whatever was on screen at the last tap.
     */
    private String phone="",password="",code = "";
    /**
     * Built in onCreate and sent to RegisterTwoActivity as the "info" extra; a field stays unset
     * when its intent extra is missing or empty.
     */
    private RegisterInfo info;
    /**
     * Characters 6 through 15 of this text are the bracketed terms title 《兜兜用户服务条款》, which
     * initView turns into a link; rewording the sentence means changing both 6 and 16 there.
     */
    private String aggressinfo ="请您仔细阅读《兜兜用户服务条款》并同意后点击勾选，我们将尽全力保证您的个人信息安全。";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redisterone);
        ViewUtils.inject(this);
        info = new RegisterInfo();
        // Each extra is copied only when it is present and non-empty, so a plain phone sign-up
        // leaves these RegisterInfo fields untouched.
        if(getIntent().getStringExtra("access_token")!=null&&!getIntent().getStringExtra("access_token").equals(""))
        info.access_token = getIntent().getStringExtra("access_token");
        if(getIntent().getStringExtra("sex")!=null&&!getIntent().getStringExtra("sex").equals(""))
        {
            // Any non-empty value other than "m" maps to "2"; for example "m" becomes "1", while
            // "f" and "x" both become "2".
            if (getIntent().getStringExtra("sex").equals("m"))
                info.sex="1";
            else
                info.sex="2";
        }

        if(getIntent().getStringExtra("uid")!=null&&!getIntent().getStringExtra("uid").equals(""))
            info.uid = getIntent().getStringExtra("uid");
        if(getIntent().getStringExtra("username")!=null&&!getIntent().getStringExtra("username").equals(""))
            info.nickname = getIntent().getStringExtra("username");
        initView();
    }

    private void initView() {
        initTitile("绑定手机");
        // The field is capped at 32 characters here, and checkinfo checks only the 6-character
        // lower bound; together they give the 6-32 range named in its message.
        UIHelper.setEditMaxLengh(new_password,32);
        SpannableStringBuilder spannable = new SpannableStringBuilder(aggressinfo);
        // Without LinkMovementMethod the ClickableSpan below would be drawn but would never
        // receive taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setHighlightColor(Color.TRANSPARENT);  //设置点击后的颜色为透明，否则会一直出现高亮
        // The span runs from index 6 inclusive to 16 exclusive, the ten characters of the
        // bracketed title, and opens RegisterInfoActivity when tapped.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Drops the default link underline; the colour comes from the separate
                // ForegroundColorSpan on the same range.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                UIHelper.startActivity(mContext,RegisterInfoActivity.class);
            }
        }, 6, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_red)),6,16,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//(位置颜色)
        text.setText(spannable);
        show_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    // Both branches then put the cursor at the end of the current text, so typing
                    // continues after the last character.
                    new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    new_password.setSelection(new_password.getText().toString().length());
                }else
                {
                    new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    new_password.setSelection(new_password.getText().toString().length());
                }
            }
        });
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The agreement state gates the next button: checking makes it clickable with the
                // yellow background, and unchecking makes it unclickable and grey.
                if(isChecked)
                {
                    next.setClickable(true);
                    next.setBackground(getResources().getDrawable(R.drawable.btn_bw_22r_yellow));
                }else
                {
                    next.setClickable(false);
                    next.setBackground(getResources().getDrawable(R.drawable.btn_bg_22r_gray));
                }
            }
        });
    }

    @OnClick({R.id.send_code,R.id.next})
    private void OnClick(View view)
    {
        // The send-code branch repeats only the first two checks of checkinfo, so a code can be
        // requested before the code and password fields are filled.
        switch (view.getId())
        {
            case R.id.send_code:
                phone = phone_edit.getText().toString();
                if (phone.equals("")) {
                    UIHelper.ToastMessage(mContext, "请输入手机号码！");
                } else if (!FinanceHelper.isMobileNO(phone)) {
                    UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
                } else {
                    sendcode();
                }
                break;
            case R.id.next:
                // The loading dialog shown here is closed in both callbacks of requestLogin.
                if (checkinfo()) {
                    UIHelper.showLoadingDialog(mContext);
                    requestLogin();
                }
                break;
        }
    }

    /**
     * Requests an SMS code for the current phone. authcode is sent as an empty string because no
     * code exists yet at this point.
     */
    private void sendcode() {
        RequestParams params = new RequestParams();
        params.put("service_name", "AUTHCODE");// 必填 string 服务名称
        params.put("phone", phone);// 必填 string 用户名
        params.put("tos", "10");
        params.put("authcode", "");
        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(
                        new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                // The timer on the code button starts only after the server
                                // accepts the request.
                                send_code.startOrNotifyTimer();
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                OkHttpException okHttpException = (OkHttpException) reasonObj;
                                // A failure message containing "已注册" is treated as an
                                // already-registered number and shows the login dialog instead of
                                // a toast; any other message is shown as it is.
                                if(okHttpException.getEmsg().contains("已注册"))
                                {
                                    showdialog();
                                }else {
                                    UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                                }
                            }
                        }));
    }

    /**
     * Confirming the dialog finishes this activity and returns the user to whatever screen
     * launched it.
     */
    private void showdialog() {
        final PublicDialog dialog = new PublicDialog(mContext);
        dialog.setContentTx("该手机号码已注册！请登录");
        dialog.setSureTx("登录");
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Posts the same AUTHCODE service as sendcode, now with tos "11" and the typed code;
     * registration continues only after a successful reply.
     */
    private void requestLogin() {
        RequestParams params = new RequestParams();
        params.put("service_name", "AUTHCODE");// 必填 string 服务名称
        params.put("phone", phone);// 必填 string 用户名
        params.put("tos", "11");
        params.put("authcode", code);
        CommonOkHttpClient.post(CommonRequest.createPostRequest(
                "http://203.0.113.10/app/service.shtml", params),
                new DisposeDataHandle(
                        new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                UIHelper.closeLoadingDialog();
                                // The credentials go into info only after the server accepts the
                                // code, so RegisterTwoActivity gets only values that passed this
                                // request.
                                info.username = phone;
                                info.password = password;
                                info.authcode = code;
                                Intent intent = new Intent(mContext,RegisterTwoActivity.class);
                                intent.putExtra("info",info);
                                // The request code 100 is not checked when the result returns; any
                                // RESULT_OK from the child closes this screen.
                                startActivityForResult(intent,100);
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                UIHelper.closeLoadingDialog();
                                OkHttpException okHttpException = (OkHttpException) reasonObj;
                                if(okHttpException.getEmsg().contains("已注册"))
                                {
                                    showdialog();
                                }else {
                                    UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
                                }
                            }
                        }));
    }

    /**
     * Reads and trims all three fields into the shared phone, code and password. It stops at the
     * first rule that fails and toasts its message, and returns true only when every rule passes.
     * Example: a valid phone, code "1234" and password "abc12" fail the length rule, because 5 <
     * 6.
     */
    private boolean checkinfo() {
        boolean flag = false;
        phone = phone_edit.getText().toString().trim();
        code = code_edit.getText().toString().trim();
        password = new_password.getText().toString().trim();
        if (phone.equals("")) {
            UIHelper.ToastMessage(mContext, "请输入手机号码！");
        } else if(!FinanceHelper.isMobileNO(phone)){
            UIHelper.ToastMessage(mContext, "手机号有误，请重新输入！");
        }else if(code.equals("")){
            UIHelper.ToastMessage(mContext, "请输入验证码！");
        }else if (password.equals("") || password.length() < 6) {
            UIHelper.ToastMessage(mContext, "请输入6-32位英文、数字组合的密码！");
        }
        else
        {
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the next step is passed on to this activity's caller and this screen
        // closes, so the result reaches whoever started registration.
        if(resultCode==RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
