/*
 * Renders the first-level category list as checkboxes, keeping exactly one row checked. The
 * checked row is tracked by type id in selectTypeId. A click records the new id, redraws the list,
 * then passes the category to the inherited item listener.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.GoodsClassifyInfo;

import java.util.List;

public class ClassifyOneAdapter extends MyBaseAdapter {

	/**
	 * Empty string means nothing chosen yet, in which case the first row shows as checked.
	 */
	private String selectTypeId;

	public ClassifyOneAdapter(Context context,List<GoodsClassifyInfo> returndata,String selectTypeId) {
		super(context);
		this.setData(returndata);
		this.selectTypeId = selectTypeId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = inflater.inflate(R.layout.activity_index_oneclassify_item, null);
		}
		
		final CheckBox item_classify_cb=ViewHolder.get(convertView, R.id.item_classify_cb);
		final GoodsClassifyInfo info = (GoodsClassifyInfo) getData().get(position);
		item_classify_cb.setText(info.type_name);
		
		// Both branches set the state, so a recycled checkbox never keeps a previous row's check.
		if (("".equals(selectTypeId) && position == 0) || selectTypeId.equals(info.type_id)) {
			item_classify_cb.setChecked(true);
		}else{
			item_classify_cb.setChecked(false);
		}
		
		item_classify_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTypeId = info.type_id;
				// The redraw re-runs the rule above on every visible row, which unchecks the
				// previously selected one.
				notifyDataSetChanged();
				itemBtnClickListener.itemBtnClick(info);
			}
		});
		return convertView;
	}
}
