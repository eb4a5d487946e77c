/*
 * Shows a popup numeric keypad for one or two edit fields and fills them from its own keys instead
 * of the system keyboard. The constructor stores the mode and starting values, then init inflates
 * the layout, initview labels and fills the fields by mode, and initevent wires every key to
 * onClick and records in edit_type which field was last touched. changevalue inserts or deletes at
 * that field's cursor. Confirm checks the input for the current mode and hands it to the listener
 * from setOnKeyBoardClickListener, which must be set before any key or backdrop tap needs it.
 */
package com.cyveno.doudou.view.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.utils.UIHelper;

import java.lang.reflect.Method;

public class keyBoardWindow extends PopupWindow implements
		View.OnClickListener {
	public static final String TAG = keyBoardWindow.class.getName();
	private View mMenuView;
	private Context context = null;
	private TextView number1, number2, number3, number0, number4, number5,
			number6, number7, number8, number9, delete, comfirm;
	private EditText price_edit, oldprice_edit;
	/**
	 * Each window keeps its own listener (the screen that opened it).
	 */
	private OnKeyBoardClickListener clickListener = null;
	/**
	 * Hold the constructor values until confirm or a backdrop tap overwrites them with the trimmed
	 * field text.
	 */
	private String price = "";
	private String old_price = "";
	/**
	 * Mode switch: 1 is a sale price with an optional original price, 2 is a listing day count,
	 * and any other value is a negotiated price checked against a fixed original price.
	 */
	private int type;
	/**
	 * 1 sends keypad input to price_edit and 2 sends it to oldprice_edit; starting at 1 means keys
	 * go to the price field before any touch.
	 */
	private int edit_type = 1;

	public keyBoardWindow(Context context, int type, String dou_price,
			String dou_oldprice) {
		this.context = context;
		this.type = type;
		this.price = dou_price;
		this.old_price = dou_oldprice;
		init();
	}

	private void init() {

		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.Theme_Option);
		// With a background drawable set, touches outside the popup dismiss it.
		this.setOutsideTouchable(true);
		mMenuView = LayoutInflater.from(context).inflate(
				R.layout.keyboard_popupwindow_menu, null);
		// 点击键盘以外区域：有有效输入则返回输入内容，否则关闭
		mMenuView.setOnClickListener(new View.OnClickListener() {
			// A tap on the backdrop either closes the keypad or returns the values without closing
			// it; the listener decides what happens next. For example, "0" or an empty field
			// dismisses, while "15" is passed on with the current original price.
			public void onClick(View v) {
				price = price_edit.getText().toString().trim();
				if (TextUtils.isEmpty(price)
						|| (!TextUtils.isEmpty(price) && Integer
								.parseInt(price) <= 0)) {
					keyBoardWindow.this.dismiss();
				} else {
					old_price = oldprice_edit.getText().toString().trim();
					clickListener.onPopClick(type, price, old_price); // 返回输入的内容
				}
			}
		});

		// initview must run first, because initevent attaches listeners to the views it looks up.
		initview();
		initevent();
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);

	}

	private void initview() {
		((LinearLayout) mMenuView.findViewById(R.id.pop_layout))
				.setOnClickListener(null);
		TextView price_text = (TextView) mMenuView
				.findViewById(R.id.price_text);
		price_edit = (EditText) mMenuView.findViewById(R.id.price_edit);
		// Placing the cursor at the end makes the first key press append: "12" with the cursor at
		// 2, then key 5, gives "125".
		price_edit.setText(price);
		price_edit.setSelection(price.length());

		LinearLayout edit2_layout = (LinearLayout) mMenuView
				.findViewById(R.id.edit2_layout);
		TextView oldprice_text = (TextView) mMenuView
				.findViewById(R.id.oldprice_text);
		oldprice_edit = (EditText) mMenuView.findViewById(R.id.oldprice_edit);
		oldprice_edit.setText(old_price);
		oldprice_edit.setSelection(old_price.length());

		TextView tishi = (TextView) mMenuView.findViewById(R.id.tishi);
		if (type == 1) {// 设置卖豆价格
			price_text.setText("价格：");
			price_edit.setHint("￥ 1-20000");
			edit2_layout.setVisibility(View.VISIBLE);

			// The tip uses the server's rate description first, then a text built from the numeric
			// rate, then a fixed 3% text.
			if (!TextUtils.isEmpty(BaseApplication.getInstance().service_rate_desc)) {
				tishi.setText(BaseApplication.getInstance().service_rate_desc);
			} else if (!TextUtils.isEmpty(BaseApplication.getInstance().service_rate)) {
				tishi.setText("交易完成后，兜兜会收取成交价格"
						+ BaseApplication.getInstance().service_rate + "%的服务费");
			} else {
				tishi.setText("交易完成后，兜兜会收取成交价格3%的服务费");
			}
		} else if (type == 2) {// 上架天数
			price_text.setText("上架天数：");
			price_edit.setHint("0 天");
			edit2_layout.setVisibility(View.GONE);
			tishi.setText("到期后商品自动下架");
		} else {
			oldprice_text.setText("商品原价：");
			oldprice_text.setEnabled(false);
			oldprice_edit.setEnabled(false);
			price_text.setText("协商价：");
			tishi.setText("协商价格不能大于等于商品原价");
		}
		number0 = (TextView) mMenuView.findViewById(R.id.number0);
		number1 = (TextView) mMenuView.findViewById(R.id.number1);
		number2 = (TextView) mMenuView.findViewById(R.id.number2);
		number3 = (TextView) mMenuView.findViewById(R.id.number3);
		number4 = (TextView) mMenuView.findViewById(R.id.number4);
		number5 = (TextView) mMenuView.findViewById(R.id.number5);
		number6 = (TextView) mMenuView.findViewById(R.id.number6);
		number7 = (TextView) mMenuView.findViewById(R.id.number7);
		number8 = (TextView) mMenuView.findViewById(R.id.number8);
		number9 = (TextView) mMenuView.findViewById(R.id.number9);
		delete = (TextView) mMenuView.findViewById(R.id.delete);
		comfirm = (TextView) mMenuView.findViewById(R.id.comfirm);

	}

	private void initevent() {
		number0.setOnClickListener(this);
		number1.setOnClickListener(this);
		number2.setOnClickListener(this);
		number3.setOnClickListener(this);
		number4.setOnClickListener(this);
		number5.setOnClickListener(this);
		number6.setOnClickListener(this);
		number7.setOnClickListener(this);
		number8.setOnClickListener(this);
		number9.setOnClickListener(this);
		delete.setOnClickListener(this);
		comfirm.setOnClickListener(this);

		/**
		 * 禁止编辑框弹出系统键盘
		 */
		disableShowSoftInput(price_edit);
		price_edit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still handle the touch, so the cursor moves to
				// where the user tapped.
				edit_type = 1;
				return false;
			}
		});
		// Both price modes cap input at 0 to 20000; day mode caps the single field at 0 to 9999.
		if (type == 1 || type == 3) {
			// 设置可输入最大值
			UIHelper.setEditMaxPrice(price_edit, 0, 20000);
			UIHelper.setEditMaxPrice(oldprice_edit, 0, 20000);
		} else {
			UIHelper.setEditMaxPrice(price_edit, 0, 9999);
		}

		/**
		 * 禁止编辑框弹出系统键盘
		 */
		disableShowSoftInput(oldprice_edit);
		oldprice_edit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edit_type = 2;
				return false;
			}
		});
	}

	public void setOnKeyBoardClickListener(
			OnKeyBoardClickListener onKeyBoardClickListener) {
		this.clickListener = onKeyBoardClickListener;
	}

	/**
	 * oldprice is the original price in mode 1 and an empty string in the other modes.
	 */
	public interface OnKeyBoardClickListener {
		public void onPopClick(int type, String price, String oldprice);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each branch re-reads the fields, shows a toast and stops on the first failed check, and
		// calls the listener only when every check passes.
		case R.id.comfirm:
			if (type == 1) {
				price = price_edit.getText().toString().trim();
				old_price = oldprice_edit.getText().toString().trim();
				if (price.equals("")) {
					UIHelper.ToastMessage(context, "请输入宝贝价格！");
					return;
				} else if (Integer.parseInt(price) <= 0) {
					UIHelper.ToastMessage(context, "宝贝价格必须大于0，请重新输入！");
					return;
				} else if ((!old_price.equals("") && (Integer
						.parseInt(old_price) > 0) && (Integer.parseInt(price) > Integer
						.parseInt(old_price)))) {
					UIHelper.ToastMessage(context, "宝贝价格不能大于原价，请重新输入！");
					return;
				}
				clickListener.onPopClick(type, price, old_price); // 返回输入的内容
			} else if (type == 2) {
				price = price_edit.getText().toString().trim();
				if (price.equals("")) {
					UIHelper.ToastMessage(context, "请输入宝贝上架天数！");
					return;
				} else if (Integer.parseInt(price) <= 0) {
					UIHelper.ToastMessage(context, "宝贝上架天数必须大于0，请重新输入！");
					return;
				}
				clickListener.onPopClick(type, price, ""); // 返回输入的内容
			} else {
				price = price_edit.getText().toString().trim();
				if (price.equals("")) {
					UIHelper.ToastMessage(context, "请输入协商价格！");
				} else if (Integer.parseInt(price) <= 0) {
					UIHelper.ToastMessage(context, "协商价格必须大于0，请重新输入！");
				} else if (Double.parseDouble(price) >= Double.parseDouble(old_price)) {
					UIHelper.ToastMessage(context, "协商价格不能大于等于商品原价，请重新输入！");
				} else {
					clickListener.onPopClick(type, price, "");
				}
			}
			break;
		case R.id.number0:
			changevalue(number0);
			break;
		case R.id.number1:
			changevalue(number1);
			break;
		case R.id.number2:
			changevalue(number2);
			break;
		case R.id.number3:
			changevalue(number3);
			break;
		case R.id.number4:
			changevalue(number4);
			break;
		case R.id.number5:
			changevalue(number5);
			break;
		case R.id.number6:
			changevalue(number6);
			break;
		case R.id.number7:
			changevalue(number7);
			break;
		case R.id.number8:
			changevalue(number8);
			break;
		case R.id.number9:
			changevalue(number9);
			break;
		case R.id.delete:
			changevalue(delete);
			break;
		default:
			break;
		}
	}

	/**
	 * Delete removes the character before the cursor and does nothing at position 0: "120" with
	 * the cursor at 3 becomes "12". Digit keys insert their label text at the cursor of whichever
	 * field edit_type selects.
	 */
	private void changevalue(TextView tv) {
		if (tv.getId() == R.id.delete) {
			if (edit_type == 1) {
				int index = price_edit.getSelectionStart();
				Editable editable = price_edit.getText();
				if (index > 0) {
					editable.delete(index - 1, index);
				}
			} else {
				int index = oldprice_edit.getSelectionStart();
				Editable editable = oldprice_edit.getText();
				if (index > 0) {
					editable.delete(index - 1, index);
				}
			}
		} else {
			if (edit_type == 1) {
				int index = price_edit.getSelectionStart();
				Editable editable = price_edit.getText();
				editable.insert(index, tv.getText().toString());
			} else {
				int index = oldprice_edit.getSelectionStart();
				Editable editable = oldprice_edit.getText();
				editable.insert(index, tv.getText().toString());
			}
		}
	}

	/**
	 * 
	 * @Description: 禁止Edittext弹出软件盘，光标依然正常显示。
	 * @param editText
	 */
	public void disableShowSoftInput(EditText editText) {
		// API level 10 and below hide the soft keyboard by clearing the input type. Later levels
		// call the first method name by reflection and then the second one; each failure is
		// ignored, so whichever method exists takes effect.
		if (Build.VERSION.SDK_INT <= 10) {
			editText.setInputType(InputType.TYPE_NULL);
		} else {
			Class<EditText> cls = EditText.class;
			Method method;
			try {
				method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
				method.setAccessible(true);
				method.invoke(editText, false);
			} catch (Exception e) {
			}

			try {
				method = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
				method.setAccessible(true);
				method.invoke(editText, false);
			} catch (Exception e) {
			}

		}
	}

}
