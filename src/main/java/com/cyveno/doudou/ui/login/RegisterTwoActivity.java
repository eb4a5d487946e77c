/*
 * Second registration step: it collects a nickname and a sex code, writes both into the
 * RegisterInfo received from the previous step, and forwards that object to RegisterThreeActivity.
 * initView pre-fills the form from the object before it attaches the radio listener, so a
 * preselected female has to set the sex field by hand. When the next step returns RESULT_OK, this
 * screen passes RESULT_OK up to its own caller and closes, unwinding the registration chain.
 */
package com.cyveno.doudou.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.ui.login.info.RegisterInfo;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RegisterTwoActivity extends BaseActivity {
    @ViewInject(R.id.nickname_edit)
    private EditText nickname_edit;
    @ViewInject(R.id.sex_rg)
    private RadioGroup sex_rg;
    @ViewInject(R.id.male)
    private RadioButton male;
    @ViewInject(R.id.female)
    private RadioButton female;
    private String nickname = "";
    /**
     * Sex code that is submitted: "1" for the male button and "2" for the female one. It stays "1"
     * unless a female preselection or the listener changes it.
     */
    private String sex = "1";
    private RegisterInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redistertwo);
        ViewUtils.inject(this);
        initView();
    }

    private void initView(){
        initTitile("设置昵称");
        UIHelper.setEditMaxLengh(nickname_edit,16);
        // The same RegisterInfo object travels between the steps; this screen changes it and
        // passes it on under the "info" extra.
        info = (RegisterInfo) getIntent().getSerializableExtra("info");
        if(info.sex!=null&&!info.sex.equals("")){
            if(info.sex.equals("1")){
                male.setChecked(true);
            }else{
                female.setChecked(true);
                sex = "2"; // 此时还没设置监听：预选的女也要提交
            }
        }
        if(info.nickname!=null&&!info.nickname.equals("")){
            nickname_edit.setText(info.nickname);
        }
        sex_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.male:
                        sex = "1";
                        break;
                    case R.id.female:
                        sex = "2";
                        break;
                }
            }
        });
    }

    @OnClick({R.id.next,R.id.back})
    private  void  OnClick(View view){
        switch(view.getId()){
            case R.id.next:
                // trim() makes a whitespace-only entry count as empty, so it shows the toast
                // instead of moving on.
                nickname = nickname_edit.getText().toString().trim();
                if(nickname.equals("")){
                    UIHelper.ToastMessage(mContext,"请输入昵称！");
                }
                else {
                    info.sex=sex;
                    info.nickname=nickname;
                    Intent intent  = new Intent(mContext,RegisterThreeActivity.class);
                    intent.putExtra("info",info);
                    startActivityForResult(intent,100);
                }
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Any request code is accepted; only the result code decides whether to pass RESULT_OK up
        // and finish.
        if(RESULT_OK==resultCode){
            setResult(RESULT_OK);
            finish();
        }
    }
}
