/*
 * Binds blocked-user rows in a list, each with an avatar, nickname, time, a checkbox and a cancel
 * view whose actions go back to the host through the Onclick callback. A checkbox toggle writes
 * its state into the ischeck flag of the BlackUser with the same user_id in the list given to the
 * constructor, then calls onCheckChange. The type field picks the mode: 0 shows checkboxes
 * restored from ischeck, and 1 hides them and clears them.
 */
package com.cyveno.doudou.ui.mine.set.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.mine.set.info.BlackUser;

import java.util.List;

public class BlackUserAdapter extends MyBaseAdapter {

	private Onclick onclick;
	private int type;
	private List<BlackUser> lists;

	/**
	 * Host callbacks: onCheckChange runs after every checkbox change, and oncancleUser runs when a
	 * row's cancel view is tapped, with that row's ids.
	 */
	public interface Onclick {
		public void onCheckChange();

		public void oncancleUser(String user_id, String easemob_username);
	}

	public BlackUserAdapter(Context context, List<BlackUser> list, int type,
			Onclick onclick) {
		super(context);
		setData(list);
		this.onclick = onclick;
		this.type = type;
		this.lists = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_mine_set_blacklist_item,
					null);
		}
		final BlackUser User = (BlackUser) getData().get(position);
		CheckBox checkbox = ViewHolder.get(convertView, R.id.checkbox);
		// The tag carries the user_id, so the listener finds the list item by id instead of by row
		// position.
		checkbox.setTag(User.user_id);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String tag = (String) buttonView.getTag();
				// Linear search that stops at the first equal user_id, so if ids repeat only the
				// first matching entry is updated.
				for (BlackUser User : lists) {
					if (User.user_id.equals(tag)) {
						User.ischeck = isChecked;
						break;
					}
				}
				onclick.onCheckChange();
			}
		});
		ImageView user_head = ViewHolder.get(convertView, R.id.user_head);
		TextView user_name = ViewHolder.get(convertView, R.id.user_name);
		TextView time = ViewHolder.get(convertView, R.id.time);
		TextView cancle = ViewHolder.get(convertView, R.id.cancle);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onclick.oncancleUser(User.user_id, User.easemob_username);
			}
		});
		// Any type other than 0 or 1 leaves the checkbox's visibility and state as the recycled
		// row had them.
		if (type == 0) {
			checkbox.setVisibility(View.VISIBLE);
			// The listener is already attached, so if a recycled row's state differs this call
			// fires it, which writes the same ischeck back and calls onCheckChange.
			checkbox.setChecked(User.ischeck);
		} else if (type == 1) {
			checkbox.setVisibility(View.GONE);
			// If the recycled checkbox was checked, this change goes through the listener and
			// writes false into this user's ischeck.
			checkbox.setChecked(false);
		}
		imageUtil.displayHead(user_head, "http://203.0.113.1/pub/pic_show.jsp?file=" + User.headpic_url);
		user_name.setText(User.nickname);
		time.setText(User.oper_time);
		return convertView;
	}

}
