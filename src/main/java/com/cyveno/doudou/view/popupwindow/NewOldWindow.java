/*
 * A frameless dialog fragment that lists NewoldDegree options, each row showing degree_name and
 * degree_remark, and passes row taps to a caller-supplied item listener. newInstance stores the
 * data and the listener in static fields, so the latest newInstance call decides what any instance
 * shows. The list is bound in onActivityCreated, once the view from onCreateView exists. A click
 * on the root view outside the rows dismisses the fragment.
 */
package com.cyveno.doudou.view.popupwindow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.entity.NewoldDegree;
import com.cyveno.doudou.view.NoScrollListView;

import java.util.List;

/**
 * 新旧程度选择框
 */

public class NewOldWindow extends DialogFragment implements View.OnClickListener {

	public static final String TAG = NewOldWindow.class.getName();
	/**
	 * Static, so these two fields are shared by all instances and replaced by each newInstance
	 * call.
	 */
	private static List<NewoldDegree> dataList;
	private static AdapterView.OnItemClickListener itemsOnClick;

	private View mMenuView;
	private NoScrollListView menuListview;
	private MenuListAdapter adapter;

	public static NewOldWindow newInstance(List<NewoldDegree> data, AdapterView.OnItemClickListener itemsClick) {
		NewOldWindow menuWindow = new NewOldWindow();
		itemsOnClick = itemsClick;
		dataList = data;
		return menuWindow;
	}

	/**
	 * 必须在oncreate方法中调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setStyle only affects the dialog if it is called before the dialog is created, which is
		// why it runs here ahead of super.onCreate.
		setStyle(STYLE_NO_FRAME, R.style.Theme_Option);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view itself.
		return inflater.inflate(R.layout.newold_popupwindow_menu, container, false);
	}

	/**
	 * 绑定列表数据和点击事件
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMenuView = getView();
		menuListview = (NoScrollListView) mMenuView.findViewById(R.id.menu_listview);

		// A NullPointerException while binding is printed and swallowed, which leaves the list
		// unbound instead of crashing the screen.
		try {
			adapter = new MenuListAdapter(getActivity(), dataList);
			menuListview.setAdapter(adapter);
			menuListview.setOnItemClickListener(itemsOnClick);
			// Clicks on the root view that the list does not consume reach onClick and close the
			// menu.
			mMenuView.setOnClickListener(this);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏菜单
	 */
	public void onClick(View v) {
		dismiss();
	}

	class MenuListAdapter extends MyBaseAdapter {

		public MenuListAdapter(Context context, List<NewoldDegree> data) {
			super(context);
			setData(data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// A new row is inflated only when there is no recycled view to reuse.
				convertView = inflater.inflate(R.layout.newold_popupwindow_menu_item, null);
			}

			TextView item_name = ViewHolder.get(convertView, R.id.item_name);
			TextView item_content = ViewHolder.get(convertView, R.id.item_content);

			// Each row reads the entry at its own position in the list passed to newInstance.
			NewoldDegree item = (NewoldDegree) getData().get(position);
			item_name.setText(item.degree_name);
			item_content.setText(item.degree_remark);

			return convertView;
		}
	}
}
