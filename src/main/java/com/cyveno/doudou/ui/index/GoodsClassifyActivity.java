/*
 * Shows a two-level goods category picker: a list of top-level categories from the application
 * cache, and a grid of the goods types under the selected category. Both adapters report taps
 * through itemBtnClick(Object), which routes by the tapped object's type. A category tap swaps the
 * grid's data. A goods tap either opens GoodsListActivity when the screen was launched with befrom
 * "IndexFragment", or returns the picked ids and name to the caller with RESULT_OK. The search
 * icon, added only for the IndexFragment entry, opens SearchActivity with the school id.
 */
package com.cyveno.doudou.ui.index;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.ui.index.Info.GoodsClassifyInfo;
import com.cyveno.doudou.ui.index.Info.GoodsInfo;
import com.cyveno.doudou.ui.index.adapter.ClassifyOneAdapter;
import com.cyveno.doudou.ui.index.adapter.ClassifyTwoAdapter;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class GoodsClassifyActivity extends BaseActivity implements
		MyBaseAdapter.OnItemBtnClickListener {
	@ViewInject(R.id.one_classify_lv)
	private ListView one_classify_lv;
	@ViewInject(R.id.two_classify_lv)
	private GridView two_classify_lv;
	@ViewInject(R.id.title_layout)
	private RelativeLayout title_layout;
	/**
	 * Taken straight from the application cache. It is replaced by empty lists when the cache is
	 * null or empty, so the adapters always receive a list.
	 */
	private List<GoodsClassifyInfo> oneDataList;
	private List<GoodsInfo> twoDataList;
	private ClassifyOneAdapter oneAdapter;
	private ClassifyTwoAdapter twoAdapter;
	/**
	 * Stays empty and is passed to ClassifyOneAdapter as the initially selected type id.
	 */
	private String selectTypeId="";

	private String class_id = "";
	private String goods_id = "";
	/**
	 * Holds the name from whichever was tapped last, a category's type_name or a goods type's
	 * goods_name. Only the result path sends it.
	 */
	private String class__name = "";
	private String school_id = "";
	private String befrom;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_classify);
		ViewUtils.inject(this);
		initView();
		requestGoods();
	}

	private void initView() {
		initTitile("分类");
		this.befrom = getIntent().getStringExtra("befrom");
		this.school_id = getIntent().getStringExtra("school_id");
		// befrom must be present in the intent, because equals is called on it directly.
		if(befrom.equals("IndexFragment")){
			initTitileRightImage(R.drawable.icon_seach);
		}
		oneDataList = application.getGoodsClassList();
	}

	private void requestGoods() {
		if (oneDataList != null && oneDataList.size() > 0) {
			// The first category is preselected, so class_id has a value even when the user taps a
			// goods type without first tapping a category.
			class_id = oneDataList.get(0).type_id;
			twoDataList = oneDataList.get(0).goodsList;
		} else {
			oneDataList = new ArrayList<GoodsClassifyInfo>();
			twoDataList = new ArrayList<GoodsInfo>();
		}
		twoAdapter = new ClassifyTwoAdapter(mContext, twoDataList);
		two_classify_lv.setAdapter(twoAdapter);
		// Both adapters call back into this activity, where itemBtnClick tells a category from a
		// goods type by class.
		twoAdapter.setItemBtnClickListener(this);
		oneAdapter = new ClassifyOneAdapter(mContext, oneDataList, selectTypeId);
		one_classify_lv.setAdapter(oneAdapter);
		oneAdapter.setItemBtnClickListener(this);
		
		
	}

	@OnClick({R.id.right_image})
	private void OnClick(View v) {
		switch (v.getId()) {
		case R.id.right_image:
			Bundle bundle = new Bundle();
			bundle.putString("befrom", "GoodsClassifyActivity");
			bundle.putString("school_id", school_id);
			UIHelper.startActivity(mContext, SearchActivity.class, bundle);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getFocusTitle();
	}

	private void getFocusTitle() {
		// Each resume moves focus to the title bar, away from the list and the grid.
		title_layout.setFocusable(true);
		title_layout.setFocusableInTouchMode(true);
		title_layout.requestFocus();
	}

	@Override
	public void itemBtnClick(Object object, Object obj) {
	}

	@Override
	public void itemBtnClick(Object obj) {
		if (obj instanceof GoodsClassifyInfo) {
			GoodsClassifyInfo info = (GoodsClassifyInfo) obj;
			class_id = info.type_id;
			class__name = info.type_name;
			// The grid now shows this category's own goodsList. class_id is updated so that a
			// later goods tap carries this category.
			twoDataList = info.goodsList;
			twoAdapter.setData(twoDataList);
			twoAdapter.notifyDataSetChanged();
		} else if (obj instanceof GoodsInfo) {
			GoodsInfo info = (GoodsInfo) obj;
			goods_id = info.goods_id;
			class__name = info.goods_name;
			// For example, befrom "IndexFragment" opens the results screen for this goods type and
			// school; any other value returns the pick to the caller and closes.
			if ("IndexFragment".equals(befrom)) {
				Bundle bundle = new Bundle();
				bundle.putString("goods_id", goods_id);
				bundle.putString("class_id", class_id);
				bundle.putString("school_id", school_id);
				UIHelper.startActivity(mContext, GoodsListActivity.class,
						bundle);
			} else {
				Intent intent = new Intent();
				// goods_id and class_id identify the pick, and class__name carries the goods
				// type's name that was set just above.
				intent.putExtra("goods_id", goods_id);
				intent.putExtra("class_id", class_id);
				intent.putExtra("class__name", class__name);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}
}
