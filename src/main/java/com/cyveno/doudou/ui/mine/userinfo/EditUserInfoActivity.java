/*
 * Single-field text editor that returns the edited value to its caller. The intent's str_type
 * picks the field: 1 shows the nickname field, and any other value shows the person field. The
 * title and the starting text also come from the intent. Save puts the text under "str" with
 * RESULT_OK and finishes. The result does not say which field it came from, so the caller must
 * track that itself.
 */
package com.cyveno.doudou.ui.mine.userinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class EditUserInfoActivity extends BaseActivity {

	@ViewInject(R.id.nickname)
	private EditText nickname;
	@ViewInject(R.id.person)
	private EditText person;
	@ViewInject(R.id.nickname_layout)
	private LinearLayout nickname_layout;
	@ViewInject(R.id.person_layout)
	private LinearLayout person_layout;

	private int str_type;
	private String nickname_str = "";
	private String person_str = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_userinfo_edit);
		ViewUtils.inject(this);
		initview();
	}

	@SuppressLint("NewApi")
	private void initview() {
		// The nickname is capped at 16 characters; this screen sets no cap on the person field.
		UIHelper.setEditMaxLengh(nickname, 16);
		initTitile(getIntent().getStringExtra("title"));
		initTitileRightText("保存");
		// When the extra is missing, the value defaults to 0, which selects the person field.
		str_type = getIntent().getIntExtra("str_type", 0);
		String value = getIntent().getStringExtra("value");
		if (str_type == 1) {
			person_layout.setVisibility(View.GONE);
			nickname.setText(value);
		} else {
			nickname_layout.setVisibility(View.GONE);
			person.setText(value);
		}
	}

	@OnClick({ R.id.name_image, R.id.person_image, R.id.right_text })
	private void OnClick(View view) {
		switch (view.getId()) {
		case R.id.name_image:
			nickname.setText("");
			break;
		case R.id.person_image:
			person.setText("");
			break;
		case R.id.right_text:
			Intent intent = new Intent();
			if (str_type == 1) {
				// The text is neither trimmed nor checked, so an empty string is returned as it
				// is.
				nickname_str = nickname.getText().toString();
				intent.putExtra("str", nickname_str);
			} else {
				person_str = person.getText().toString();
				intent.putExtra("str", person_str);
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

}
