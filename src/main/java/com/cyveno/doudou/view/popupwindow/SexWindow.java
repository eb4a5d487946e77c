/*
 * A frameless dialog fragment that offers two fixed options, "男" with id "1" and "女" with id "2",
 * built as NewoldDegree entries and shown one name per row. The row listener is kept per instance,
 * set by newInstance. The option list is rebuilt in onActivityCreated each time the view is
 * created and is published through the public static dataList, so a tapped position can be mapped
 * to its id: position 0 gives "1". A click on the root view outside the rows dismisses the
 * fragment.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 性别选择框
 */

public class SexWindow extends DialogFragment implements View.OnClickListener {

	public static final String TAG = SexWindow.class.getName();
	/**
	 * An instance field set only in newInstance, so a fragment the system recreates through the
	 * no-argument constructor has no row listener.
	 */
	private AdapterView.OnItemClickListener itemsOnClick;

	private View mMenuView;
	public static List<NewoldDegree> dataList;
	private NoScrollListView menuListview;
	private MenuListAdapter adapter;

	public static SexWindow newInstance(AdapterView.OnItemClickListener itemsClick) {
		SexWindow menuWindow = new SexWindow();
		menuWindow.itemsOnClick = itemsClick;
		return menuWindow;
	}

	/**
	 * 必须在oncreate方法中调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(STYLE_NO_FRAME, R.style.Theme_Option);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.newold_popupwindow_menu, container, false);
	}

	/**
	 * 生成性别选项并绑定列表
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMenuView = getView();
		menuListview = (NoScrollListView) mMenuView.findViewById(R.id.menu_listview);
		// A new list replaces the static one on every view creation, so dataList refers to the
		// instance created last.
		dataList = new ArrayList<NewoldDegree>();
		NewoldDegree sex = new NewoldDegree();                                        
		sex.degree_id = "1";
		sex.degree_name = "男";
		dataList.add(sex);
		NewoldDegree sex1 = new NewoldDegree();
		sex1.degree_id = "2";
		sex1.degree_name = "女";
		dataList.add(sex1);
		// A NullPointerException during binding is printed and swallowed, leaving the list
		// unbound.
		try {
			adapter = new MenuListAdapter(getActivity(), dataList);
			menuListview.setAdapter(adapter);
			menuListview.setOnItemClickListener(itemsOnClick);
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
				// The sex row layout shows only item_name, so degree_remark, never set here, is
				// not needed.
				convertView = inflater.inflate(R.layout.sex_popupwindow_menu_item, null);
			}

			TextView item_name = ViewHolder.get(convertView, R.id.item_name);

			NewoldDegree item = (NewoldDegree) getData().get(position);
			item_name.setText(item.degree_name);

			return convertView;
		}
	}
}
