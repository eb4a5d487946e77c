/*
 * Spinner rows showing each School's schoolName in a single TextView.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.School;

import java.util.List;

public class SchoolNameAdapter extends MyBaseAdapter {
	public SchoolNameAdapter(Context context,List<School> returndata) {
		super(context);
		this.setData(returndata);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.spinner_item_layout, null);
		
		final School sc = (School) getData().get(position);
		TextView text = ViewHolder.get(convertView, R.id.text);
		text.setText(sc.schoolName);
		return convertView;
	}
}
