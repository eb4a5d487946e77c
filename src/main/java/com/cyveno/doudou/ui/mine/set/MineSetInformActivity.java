/*
 * Three notification switches are stored as booleans in the private SharedPreferences file
 * "basic_set.db" under the public KEY_INFORM, KEY_DIALOGUE and KEY_DETAIL keys. initview loads
 * each box from that file. initevent then registers this activity as the single listener for all
 * three boxes, and it writes the new value of whichever box changed.
 */
package com.cyveno.doudou.ui.mine.set;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 消息通知
 *
 */
public class MineSetInformActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @ViewInject(R.id.inform_cb)
    private CheckBox inform_cb;
    @ViewInject(R.id.dialogue_inform_cb)
    private CheckBox dialogue_inform_cb;
    @ViewInject(R.id.inform_detail_cb)
    private CheckBox inform_detail_cb;

    /**
     * 设置桌面通知栏的key
     */
    public static final String KEY_INFORM = "inform_key";
    /**
     * 设置详情通知的key
     */
    public static final String KEY_DETAIL = "detail_key";
    /**
     * 设置对话通知的key
     */
    public static final String KEY_DIALOGUE = "dialogue_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_inform);
        ViewUtils.inject(this);
        initview();
        // Listeners are attached only after initview sets the saved states, so loading the screen
        // does not write values back to the preferences.
        initevent();
    }

    /**
     * 方法：初始化控件事件
     */
    private void initevent() {
        inform_cb.setOnCheckedChangeListener(this);
        dialogue_inform_cb.setOnCheckedChangeListener(this);
        inform_detail_cb.setOnCheckedChangeListener(this);
    }

    /**
     * 方法：    初始化控件
     */
    private void initview() {
        initTitile("消息通知");
        SharedPreferences preferences = getSharedPreferences("basic_set.db", Activity.MODE_PRIVATE);
        inform_cb.setChecked(preferences.getBoolean(KEY_INFORM, false));
        dialogue_inform_cb.setChecked(preferences.getBoolean(KEY_DIALOGUE, false));
        // Defaults when nothing is saved: desktop and dialogue notices off, detail notices on.
        inform_detail_cb.setChecked(preferences.getBoolean(KEY_DETAIL, true));
    }

    /**
     * 方法：更新基础设置表
     */
    private void updateBasicSetInfo(int viewId, boolean isChecked) {
        SharedPreferences preferences = getSharedPreferences("basic_set.db", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Chooses the key from the id of the box that changed; an unknown id writes nothing but
        // still commits.
        switch (viewId) {
            case R.id.inform_cb:
                editor.putBoolean(KEY_INFORM, isChecked);
                break;
            case R.id.dialogue_inform_cb:
                editor.putBoolean(KEY_DIALOGUE, isChecked);
                break;
            case R.id.inform_detail_cb:
                editor.putBoolean(KEY_DETAIL, isChecked);
                break;
        }
        // commit writes synchronously and returns only after the change is stored.
        editor.commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle causes one immediate write of just that box's value.
        updateBasicSetInfo(buttonView.getId(), isChecked);
    }
}
