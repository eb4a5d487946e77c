/*
 * Report-reason list: each row shows a reason name and a checkbox driven by the ReportInfo's
 * ischecked flag. Taps are not applied locally but handed to the Onclick callback with the reason
 * id and a state. A free-text box appears only for reason id "0" while it is checked. Its text is
 * forwarded on every edit.
 */
package com.cyveno.doudou.ui.index.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.entity.ReportInfo;

import java.util.List;

public class ReportAdapter extends MyBaseAdapter {
	private List<ReportInfo> lists;
	private Onclick onclick;
	public ReportAdapter(Context context, List<ReportInfo> lists,Onclick onclick) {
		super(context);
		this.setData(lists);
		this.lists=lists;
		this.onclick=onclick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.activity_index_report_item,
					null);
		final ReportInfo report = (ReportInfo) getData().get(position);
		final CheckBox checkbox=ViewHolder.get(convertView, R.id.checkbox);
		checkbox.setChecked(report.ischecked);
		// A row tap sends the checkbox's current, unchanged state.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onclick.onCheckChange(report.report_id,checkbox.isChecked());
			}
		});
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CheckBox has already toggled itself when onClick runs, so the negation hands
				// back the pre-click state, matching what a row tap sends.
				if(checkbox.isChecked()){
					onclick.onCheckChange(report.report_id,false);
				}else{
					onclick.onCheckChange(report.report_id,true);
				}
			}
		});
		TextView report_name = ViewHolder.get(convertView, R.id.report_name);
		report_name.setText(report.report_name);
		
		final EditText other=ViewHolder.get(convertView, R.id.other);
		// The text box shows only for the reason with id "0", and only while its model flag is
		// checked.
		if(report.report_id.equals("0")&&report.ischecked){
			other.setVisibility(View.VISIBLE);
		}else{
			other.setVisibility(View.GONE);
		}
		other.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Sends the whole current text, not the changed span, after each edit.
				onclick.onTextChanged(other.getText().toString());
			}
		});
		return convertView;
	}
	
	/**
	 * Callbacks for the owner: a state report for a reason id, and the latest free-text input.
	 */
	public interface Onclick{
		void onCheckChange(String report_id,boolean isChecked);
		void onTextChanged(String msg);
	}
}
