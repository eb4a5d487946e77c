/*
 * Binds address-book rows: a checkbox labelled with the nickname, plus the mobile number. Toggling
 * the checkbox sets ischeck on the UserPhone whose user_id matches the checkbox tag, then notifies
 * the host through onCheckChange.
 */
package com.cyveno.doudou.ui.mine.set.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.mine.set.info.UserPhone;

import java.util.List;

public class PhoneAdapter extends MyBaseAdapter {

	private List<UserPhone> lists;
	private Onclick onclick;

	public interface Onclick {
		public void onCheckChange();
	}

	public PhoneAdapter(Context context, List<UserPhone> list, Onclick onclick) {
		super(context);
		setData(list);
		this.lists = list;
		this.onclick = onclick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_mine_set_phonelist_item,
					null);
		}
		UserPhone userphone = (UserPhone) getData().get(position);
		CheckBox checkbox = ViewHolder.get(convertView, R.id.checkbox);
		// The user_id tag is what the listener matches against the list, not the row position.
		checkbox.setTag(userphone.user_id);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String tag = (String) buttonView.getTag();
				// Only the first UserPhone with a matching user_id is updated.
				for (UserPhone User : lists) {
					if (User.user_id.equals(tag)) {
						User.ischeck = isChecked;
						break;
					}
				}
				onclick.onCheckChange();
			}
		});
		// The listener is attached before this call, so restoring a recycled row whose state
		// differs fires it, writes the same ischeck value back and calls onCheckChange once.
		checkbox.setChecked(userphone.ischeck);
		TextView phone_no = ViewHolder.get(convertView, R.id.phone_no);
		checkbox.setText(userphone.nickname);
		phone_no.setText(userphone.mobile_phone);
		return convertView;
	}

}
