/*
 * Form for publishing a new listing or editing one. Pictures are uploaded one at a time as soon as
 * they are taken or picked, and the server's pic_id for each is kept in goods_images or
 * pinz_images. The final submit sends only those ids with the text fields, with prices converted
 * from yuan to fen. A positive deposit in the reply sends the user to payment first; otherwise a
 * success dialog offers detail and sharing. Leaving a new, unsubmitted listing that has content
 * stores it as a local draft, and both drafts and server listings load through loadGoods.
 */
package com.cyveno.doudou.ui.index;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.Info.IndexGoods;
import com.cyveno.doudou.ui.index.adapter.LoadImageAdapter;
import com.cyveno.doudou.ui.index.adapter.LoadImageAdapter2;
import com.cyveno.doudou.view.NoScrollGridView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.PublicPhoneViewDialog;
import com.cyveno.doudou.view.popupwindow.keyBoardWindow;
import com.cyveno.utils.DBSellListUtil;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageCompressUntil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发布/编辑宝贝
 * 结果：RESULT_OK 且 "issucces" true=已发布，false=未完成（已存入待卖清单）
 */
public class IssueGoodsActivity extends BaseActivity implements keyBoardWindow.OnKeyBoardClickListener,
		BaseActivity.PermissionLisiner {
	public static final String TAG = "IssueGoodsActivity";
	/**
	 * Limit per grid; addPlaceholder trims each list to this and shows the add tile only while a
	 * list is below it.
	 */
	private static final int MAX_IMAGES = 10;
	/**
	 * These codes start at 3 because the camera and gallery results from showPicturedialog use 1
	 * and 2.
	 */
	private static final int TO_PAY_REQUESTCODE = 3;
	private static final int TO_SELLLIST_REQUESTCODE = 4;
	private static final int TO_CLASSIFY_REQUESTCODE = 5;
	private static final int TO_SCHOOL_REQUESTCODE = 6;

	@ViewInject(R.id.goodsimage_gv)
	private NoScrollGridView goodsimage_gv;
	@ViewInject(R.id.pinzimage_gv)
	private NoScrollGridView pinzimage_gv;
	@ViewInject(R.id.goods_title)
	private EditText goods_title;
	@ViewInject(R.id.goods_content)
	private EditText goods_content;
	@ViewInject(R.id.school_name)
	private TextView school_name;
	@ViewInject(R.id.classify_text)
	private TextView classify_text;
	@ViewInject(R.id.price_text)
	private TextView price_text;
	@ViewInject(R.id.old_text)
	private TextView old_text;
	@ViewInject(R.id.day_text)
	private TextView day_text;

	/**
	 * While below MAX_IMAGES, each list ends with a placeholder entry (empty pic_id, drawable id
	 * as pic_url). Code that needs real images skips entries whose pic_id is empty.
	 */
	private List<ImageInfo> goods_images = new ArrayList<ImageInfo>();//宝贝图片
	private List<ImageInfo> pinz_images = new ArrayList<ImageInfo>();//凭证图片
	private LoadImageAdapter2 goodsadapter;
	private LoadImageAdapter pinzadapter;
	/**
	 * image_type and add_position record which grid and which slot the next picture belongs to.
	 * onImageClick sets them, and uploadImage reads them.
	 */
	private String image_type = "1";//1宝贝图片 2凭证图片
	private int add_position = 0;
	private keyBoardWindow keyWindow;

	/**
	 * Also filled from the server's reply after a successful submit.
	 */
	private String goods_id = "";//编辑服务器上的宝贝时不为空
	/**
	 * Non-null only while a local draft is open; it is the key used to delete that draft's rows.
	 */
	private String major_key;//从待卖清单载入的本地草稿
	private String school_id = "", bigtype_id = "", smalltype_id = "", smalltype_name = "", newold_degree_id = "";//成色：编辑时原样保留
	/**
	 * Whole yuan as typed on the keyboard; toFen converts them just before sending or saving.
	 */
	private String price = "", old_price = "", publish_days = "";//价格为元

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_issuegoods);
		ViewUtils.inject(this);
		IndexGoods goods = (IndexGoods) getIntent().getSerializableExtra("goods");
		if (goods == null) {
			initTitile("发布宝贝");
			initTitileRightText("待卖清单");
			// A new listing starts at the user's school, falling back to the application's
			// school_id when the login has none.
			school_id = BaseApplication.loginReceive.school_id;
			if (TextUtils.isEmpty(school_id)) {
				school_id = application.school_id;
			}
		} else {
			initTitile("编辑宝贝");
		}
		// Replaces the plain finish set by initTitile, so the title-bar back also goes through
		// onBack and can save a draft.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		// Listeners first, then content. initimage runs in both branches, and later code relies on
		// each list having at least one entry.
		initevent();
		if (goods != null) {
			loadGoods(goods);
		} else {
			initimage();
			school_name.setText(application.getSchoolName(school_id));
		}
	}

	private void initevent() {
		goodsimage_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onImageClick("1", goods_images, position);
			}
		});
		pinzimage_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onImageClick("2", pinz_images, position);
			}
		});
	}

	/**
	 * 载入要编辑的宝贝：服务器上的宝贝(goods_pic_ids/voucher_pic_ids)或待卖清单里的(images)
	 */
	private void loadGoods(IndexGoods goods) {
		goods_id = goods.goods_id == null ? "" : goods.goods_id;
		// A listing with a server id is an edit; only a listing without an id is a draft and keeps
		// its major_key.
		major_key = goods_id.equals("") ? goods.major_key : null;
		goods_title.setText(goods.goods_title);
		goods_content.setText(goods.goods_desc);
		if (!TextUtils.isEmpty(goods.school_id)) {
			school_id = goods.school_id;
		}
		school_name.setText(application.getSchoolName(school_id));
		bigtype_id = nonull(goods.bigtype_id);
		smalltype_id = nonull(goods.smalltype_id);
		// Falls back to a name looked up from the type ids when the stored listing has none.
		smalltype_name = TextUtils.isEmpty(goods.smalltype_name) ? application.getClassifylName(bigtype_id, smalltype_id) : goods.smalltype_name;
		classify_text.setText(smalltype_name);
		newold_degree_id = nonull(goods.newold_degree_id);
		// Goes through onPopClick to fill both the fields and the labels; stored prices are in fen
		// and become whole yuan here.
		onPopClick(1, toYuan(goods.price), toYuan(goods.old_price));
		onPopClick(2, nonull(goods.publish_days), "");
		// Clearing first lets a draft picked from the sell list replace whatever is already in the
		// form.
		goods_images.clear();
		pinz_images.clear();
		// Drafts carry one images list tagged by type ("2" for voucher, anything else for goods);
		// server listings carry two separate lists.
		if (goods.images != null) {
			for (ImageInfo img : goods.images) {
				("2".equals(img.type) ? pinz_images : goods_images).add(new ImageInfo(img.pic_id, img.pic_url));
			}
		} else {
			if (goods.goods_pic_ids != null) {
				goods_images.addAll(goods.goods_pic_ids);
			}
			if (goods.voucher_pic_ids != null) {
				pinz_images.addAll(goods.voucher_pic_ids);
			}
		}
		initimage();
	}

	private String nonull(String str) {
		return str == null ? "" : str;
	}

	/** 分转元(整数)，没有或为0时为"" */
	private String toYuan(String fen) {
		// Example: "1250" fen becomes 12.5 and is truncated to "12". "0" or an empty value gives
		// "", so the field shows blank.
		if (TextUtils.isEmpty(fen) || Double.parseDouble(fen) <= 0) {
			return "";
		}
		return String.valueOf((long) (Double.parseDouble(fen) / 100));
	}

	/** 元转分 */
	private String toFen(String yuan) {
		// Example: "12" yuan becomes "1200"; an empty field stays empty.
		return TextUtils.isEmpty(yuan) ? "" : String.valueOf(Long.parseLong(yuan) * 100);
	}

	// 显示图片，不足上限时末尾加一张添加图片的占位
	private void initimage() {
		// Called after every change to the lists; it rebuilds both adapters over the same list
		// objects.
		addPlaceholder(goods_images);
		addPlaceholder(pinz_images);
		goodsadapter = new LoadImageAdapter2(mContext, goods_images);
		goodsimage_gv.setAdapter(goodsadapter);
		pinzadapter = new LoadImageAdapter(mContext, pinz_images);
		pinzimage_gv.setAdapter(pinzadapter);
	}

	private void addPlaceholder(List<ImageInfo> list) {
		// Trimming covers an upload that fills the last slot. For example, 9 images plus the
		// placeholder plus the new image make 11 entries, and removing the last entry drops the
		// placeholder.
		while (list.size() > MAX_IMAGES) {
			list.remove(list.size() - 1);
		}
		// A placeholder is added only if the list is empty or its last entry is a real image, so
		// repeated calls never stack two add tiles.
		if (list.size() < MAX_IMAGES && (list.size() == 0 || !TextUtils.isEmpty(list.get(list.size() - 1).pic_id))) {
			list.add(new ImageInfo("", String.valueOf(R.drawable.content_photograph)));
		}
	}

	private void onImageClick(final String type, final List<ImageInfo> list, int position) {
		image_type = type;
		add_position = position;
		// A tap on the add tile starts the permission check with operatype 1. The answer arrives
		// in ishavepermission, which opens the picture dialog.
		if (TextUtils.isEmpty(list.get(position).pic_id)) {
			checkPermission(LoadImagesPermissions, 1, IssueGoodsActivity.this);
			return;
		}
		// A tap on a real image opens the viewer, whose delete button asks for confirmation before
		// deleteImage runs.
		PublicPhoneViewDialog dialog = new PublicPhoneViewDialog(mContext, list, position);
		dialog.setOnCancelClick(new PublicPhoneViewDialog.OnCancelClick() {
			@Override
			public void cancelClick(final String pic_id) {
				PublicDialog sure = new PublicDialog(mContext);
				sure.setContentTx("您确定要删除照片吗？");
				sure.setOnSureClick(new PublicDialog.OnSureClick() {
					@Override
					public void sureClick() {
						deleteImage(type, list, pic_id);
					}
				});
				sure.show();
			}
		});
		dialog.show();
	}

	private void deleteImage(String type, final List<ImageInfo> list, final String pic_id) {
		RequestParams params = new RequestParams();
		// oper_flag 1 asks the server to delete the picture; the local entry is removed only after
		// the server confirms.
		params.put("service_name", "PUB_EDITIMAGE");
		params.put("type", type);
		params.put("oper_flag", "1");
		params.put("pic_id", pic_id);
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						for (ImageInfo img : list) {
							// Only the first match is removed. The break is required, because
							// removing from a list inside a for-each loop over it would throw on
							// the next iteration.
							if (img.pic_id.equals(pic_id)) {
								list.remove(img);
								break;
							}
						}
						initimage();
					}

					@Override
					public void onFailure(Object reasonObj) {
						RequstUtil.ShowError(IssueGoodsActivity.this, reasonObj);
					}
				}));
	}

	@OnClick({R.id.school_name, R.id.classify_layout, R.id.price_layout, R.id.old_layout,
			R.id.day_layout, R.id.issue, R.id.right_text})
	private void OnClick(View v) {
		switch (v.getId()) {
		case R.id.school_name:
			// The school can be changed only when getIs_choose_school returns "1"; otherwise the
			// click does nothing.
			if (BaseApplication.getIs_choose_school().equals("1")) {
				startActivityForResult(new Intent(mContext, ChooseSchoolActivity.class), TO_SCHOOL_REQUESTCODE);
			}
			break;
		case R.id.classify_layout:
			Intent intent = new Intent(mContext, GoodsClassifyActivity.class);
			intent.putExtra("befrom", TAG);
			intent.putExtra("school_id", school_id);
			startActivityForResult(intent, TO_CLASSIFY_REQUESTCODE);
			break;
		case R.id.price_layout:
		// Current and original price share one keyboard, which returns both values.
		case R.id.old_layout:
			showKeyBoard(1);
			break;
		case R.id.day_layout:
			showKeyBoard(2);
			break;
		case R.id.issue:
			if (checkInfo()) {
				issueGoods();
			}
			break;
		case R.id.right_text:
			startActivityForResult(new Intent(mContext, SellListActivity.class), TO_SELLLIST_REQUESTCODE);
			break;
		}
	}

	private void showKeyBoard(int type) {
		if (type == 1) {
			// The keyboard opens with the current values; its result arrives in onPopClick.
			keyWindow = new keyBoardWindow(mContext, 1, price, old_price);
		} else {
			keyWindow = new keyBoardWindow(mContext, 2, publish_days, "");
		}
		keyWindow.setOnKeyBoardClickListener(this);
		keyWindow.showAtLocation((View) findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onPopClick(int type, String pri, String oldpri) {
		// type 1 carries price and old price; type 2 carries the listing days in pri.
		if (type == 1) {
			price = pri;
			old_price = oldpri;
			price_text.setText(pri.equals("") ? "" : "￥" + pri);
			old_text.setText(oldpri.equals("") ? "" : "￥" + oldpri);
		} else {
			publish_days = pri;
			day_text.setText(pri.equals("") ? "" : pri + "天");
		}
		// Also reached from loadGoods when no keyboard is open, hence the null check.
		if (keyWindow != null) {
			keyWindow.dismiss();
			keyWindow = null;
		}
	}

	private boolean checkInfo() {
		String msg = null;
		// Checks run in this order and only the first missing item is reported; voucher pictures
		// and the old price are optional.
		if (TextUtils.isEmpty(joinIds(goods_images))) {
			msg = "请上传宝贝图片！";
		} else if (goods_title.getText().toString().trim().equals("")) {
			msg = "请输入宝贝标题！";
		} else if (goods_content.getText().toString().trim().equals("")) {
			msg = "请输入宝贝描述！";
		} else if (TextUtils.isEmpty(school_id)) {
			msg = "请选择校区！";
		} else if (smalltype_id.equals("")) {
			msg = "请选择宝贝分类！";
		} else if (price.equals("")) {
			msg = "请输入宝贝价格！";
		} else if (publish_days.equals("")) {
			msg = "请输入宝贝上架天数！";
		}
		if (msg != null) {
			UIHelper.ToastMessage(mContext, msg);
		}
		return msg == null;
	}

	private String joinIds(List<ImageInfo> list) {
		StringBuilder ids = new StringBuilder();
		for (ImageInfo img : list) {
			if (!TextUtils.isEmpty(img.pic_id)) {
				// Placeholders are skipped. Example: entries with ids a, empty and b give "a,b"; a
				// list holding only the placeholder gives "".
				ids.append(ids.length() > 0 ? "," : "").append(img.pic_id);
			}
		}
		return ids.toString();
	}

	private void issueGoods() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_GOODS_ISSUE");
		// goods_id is sent only when editing a server listing; a new listing or a draft sends
		// none.
		if (!goods_id.equals("")) {
			params.put("goods_id", goods_id);
		}
		params.put("goods_title", goods_title.getText().toString().trim());
		params.put("goods_desc", goods_content.getText().toString().trim());
		params.put("school_id", school_id);
		params.put("bigtype_id", bigtype_id);
		params.put("smalltype_id", smalltype_id);
		params.put("newold_degree_id", newold_degree_id);
		params.put("price", toFen(price));
		params.put("old_price", toFen(old_price));
		params.put("publish_days", publish_days);
		params.put("goods_pic_ids", joinIds(goods_images));
		params.put("voucher_pic_ids", joinIds(pinz_images));
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						UIHelper.closeLoadingDialog();
						try {
							JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
							goods_id = JsonUtils.getJsonValueToKey(jsonObject, "goods_id");
							String deposit = JsonUtils.getJsonValueToKey(jsonObject, "deposit");
							if (major_key != null) {// 已发布的草稿从本地删除
								DBSellListUtil.deleteSellInfo(mContext, major_key);
								DBSellListUtil.deleteImages(mContext, major_key);
								major_key = null;
							}
							// A positive deposit means payment comes before the success dialog;
							// the payment result returns through TO_PAY_REQUESTCODE.
							if (!TextUtils.isEmpty(deposit) && Double.parseDouble(deposit) > 0) {
								// 支付保证金后才上架
								Intent intent = new Intent(mContext, PayDepositActivity.class);
								intent.putExtra("goods_id", goods_id);
								intent.putExtra("price", DecimalUtil.DoublePrice(Double.parseDouble(deposit)));
								intent.putExtra("business_type", "2");
								intent.putExtra("befrom", TAG);
								startActivityForResult(intent, TO_PAY_REQUESTCODE);
							} else {
								showIssueDialog();
							}
						} catch (OkHttpException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						RequstUtil.ShowError(IssueGoodsActivity.this, reasonObj);
					}
				}));
	}

	// 发布成功：查看详情或分享到朋友圈，关闭时返回
	private void showIssueDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.common_dialog_style);
		dialog.setContentView(R.layout.dialog_issue_layout);
		dialog.setCanceledOnTouchOutside(false);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing leaves the dialog open. The link uses the new goods_id and the first
				// goods picture, which is real because checkInfo required an id and the
				// placeholder is always last.
				if (v.getId() == R.id.penyou) {
					setShare(mContext, goods_title.getText().toString(), goods_content.getText().toString(),
							"http://www.campus-market.example/shop/goods_detail.shtml?gid=" + goods_id,
							"http://203.0.113.10/pub/pic_show.jsp?file=" + goods_images.get(0).pic_url);
					return;
				}
				if (v.getId() == R.id.detail) {
					Intent intent = new Intent(mContext, GoodsDetailActivity.class);
					intent.putExtra("goods_id", goods_id);
					startActivity(intent);
				}
				// Detail and the close buttons dismiss the dialog, and the dismiss listener then
				// ends the activity.
				dialog.dismiss();
			}
		};
		dialog.findViewById(R.id.back).setOnClickListener(listener);
		dialog.findViewById(R.id.right_text).setOnClickListener(listener);
		dialog.findViewById(R.id.detail).setOnClickListener(listener);
		dialog.findViewById(R.id.penyou).setOnClickListener(listener);
		// Any dismissal, including the back key, ends the activity with issucces true.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finishWith(true);
			}
		});
		dialog.show();
	}

	private void finishWith(boolean issucces) {
		Intent intent = new Intent();
		intent.putExtra("issucces", issucces);
		// RESULT_OK is used for both outcomes; callers tell them apart by the issucces extra.
		setResult(RESULT_OK, intent);
		finish();
	}

	// 离开：未发布的新宝贝保存到待卖清单
	private void onBack() {
		// Only a listing without a server id is saved as a draft, and only if it has a real
		// picture or a non-blank title or description. Edits of server listings and empty forms
		// just finish with no result.
		if (goods_id.equals("") && (!TextUtils.isEmpty(joinIds(goods_images)) || !TextUtils.isEmpty(joinIds(pinz_images))
				|| goods_title.getText().toString().trim().length() > 0 || goods_content.getText().toString().trim().length() > 0)) {
			saveSellGoods();
			finishWith(false);
		} else {
			finish();
		}
	}

	private void saveSellGoods() {
		// Deleting the old rows first stops a re-saved draft from appearing twice in the sell
		// list.
		if (major_key != null) {
			DBSellListUtil.deleteSellInfo(mContext, major_key);
			DBSellListUtil.deleteImages(mContext, major_key);
		}
		// 封面图片的pic_id作为本地主键，没有图片时用时间
		major_key = TextUtils.isEmpty(goods_images.get(0).pic_id) ? String.valueOf(System.currentTimeMillis()) : goods_images.get(0).pic_id;
		IndexGoods goods = new IndexGoods();
		goods.goods_id = "";
		goods.major_key = major_key;
		goods.seller_id = BaseApplication.loginReceive.user_id;
		goods.goods_status = "1";
		goods.deposit = "0";
		goods.goods_title = goods_title.getText().toString().trim();
		goods.goods_desc = goods_content.getText().toString().trim();
		goods.school_id = school_id;
		goods.school_name = application.getSchoolName(school_id);
		goods.bigtype_id = bigtype_id;
		goods.smalltype_id = smalltype_id;
		goods.smalltype_name = smalltype_name;
		goods.newold_degree_id = newold_degree_id;
		goods.price = toFen(price);
		goods.old_price = toFen(old_price);
		goods.publish_days = publish_days;
		DBSellListUtil.saveSellGoods(mContext, goods);
		List<ImageInfo> images = new ArrayList<ImageInfo>();
		for (ImageInfo img : goods_images) {
			// addImage reads major_key, so it must run after the key is assigned above.
			addImage(images, img, "1");
		}
		for (ImageInfo img : pinz_images) {
			addImage(images, img, "2");
		}
		if (images.size() > 0) {
			DBSellListUtil.saveImageinfos(mContext, images);
		}
		DBSellListUtil.close();
	}

	private void addImage(List<ImageInfo> images, ImageInfo img, String type) {
		if (!TextUtils.isEmpty(img.pic_id)) {
			ImageInfo info = new ImageInfo(img.pic_id, img.pic_url);
			info.type = type;
			info.foreign_key = major_key;
			images.add(info);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both the hardware back and the title-bar back go through onBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void ishavepermission(boolean falg, int opera_type) {
		if (falg) {
			showPicturedialog();
		} else {
			UIHelper.ToastMessage(mContext, "您已拒绝兜兜获取图片的相关权限！");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handled before the RESULT_OK test, because a cancelled payment must still finish the
		// activity, with issucces false.
		if (requestCode == TO_PAY_REQUESTCODE) {
			if (resultCode == RESULT_OK) {
				showIssueDialog();
			} else {// 未支付保证金，宝贝在待卖清单内
				finishWith(false);
			}
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// 拍照
		case 1:
			// Request 1 is the camera from showPicturedialog: the full photo is at path, and the
			// compressed copy goes to copepath; both were set when the dialog opened.
			UIHelper.showLoadingDialog(mContext);
			try {
				File picture = new File(path);
				Uri uri;
				//7.0以上获取Uri的方式
				if (Build.VERSION.SDK_INT >= 24) {
					uri = FileProvider.getUriForFile(this, "com.cyveno.doudou.fileprovider", picture);
				} else {
					uri = Uri.fromFile(picture);
				}
				Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				// The bitmap is rotated by the degree getBitmapDegree reads from the photo file
				// before it is compressed.
				int degree = ImageCompressUntil.getBitmapDegree(picture.getAbsolutePath());
				Bitmap newbitmap = ImageCompressUntil.rotateBitmapByDegree(bm, degree);
				File file = ImageCompressUntil.compressImage(newbitmap, copepath);
				// Uri.fromFile followed by parsePicturePath yields the plain file path that the
				// multipart upload needs.
				uploadImage(parsePicturePath(mContext, Uri.fromFile(file)));
			} catch (Exception e) {
				UIHelper.ToastMessage(mContext, "图片过大，压缩损坏，请重新拍照！");
				UIHelper.closeLoadingDialog();
				e.printStackTrace();
			}
			break;
		// 相册
		case 2:
			// Request 2 is the gallery: the picked image's URI is in the result data, and the
			// compressed copy again goes to copepath.
			UIHelper.showLoadingDialog(mContext);
			try {
				if (data.getData() != null) {
					Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					File file = ImageCompressUntil.compressImage(bm, copepath);
					uploadImage(parsePicturePath(mContext, Uri.fromFile(file)));
				}
				else UIHelper.closeLoadingDialog(); // 没有选中图片
			} catch (Exception e) {
				UIHelper.ToastMessage(mContext, "图片过大，压缩损坏，请重新选择照片！");
				UIHelper.closeLoadingDialog();
				e.printStackTrace();
			}
			break;
		case TO_SELLLIST_REQUESTCODE:
			// The sell list returns the chosen draft, which replaces the form content.
			loadGoods((IndexGoods) data.getSerializableExtra("goods"));
			break;
		case TO_CLASSIFY_REQUESTCODE:
			// The classify screen returns the big type as class_id and the small type as goods_id.
			bigtype_id = data.getStringExtra("class_id");
			smalltype_id = data.getStringExtra("goods_id");
			smalltype_name = data.getStringExtra("class__name");
			classify_text.setText(smalltype_name);
			break;
		case TO_SCHOOL_REQUESTCODE:
			school_id = data.getStringExtra("school_id");
			school_name.setText(data.getStringExtra("school_name"));
			break;
		}
	}

	@SuppressLint("NewApi")
	private void uploadImage(String uri) {
		UIHelper.showLoadingDialog(mContext);
		// The grid is captured now so the reply lands in the list the user picked from;
		// add_position is read only when the reply arrives.
		final String type = image_type;
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("service_name", "PUB_UPLOADIMAGE");
		params.put("type", type);
		// business_no is the server listing id, empty for a new listing.
		params.put("business_no", goods_id);
		params.put("sessionid", BaseApplication.loginReceive.sessionid);
		params.put("user_id", BaseApplication.loginReceive.user_id);
		Map<String, String> filemap = new ArrayMap<String, String>();
		filemap.put("Filedata", uri);
		CommonOkHttpClient.post(CommonRequest.createImagePostRequest("http://203.0.113.10/app/service.shtml", params, filemap),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						UIHelper.closeLoadingDialog();
						try {
							JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
							ImageInfo image = new ImageInfo(jsonObject.optString("pic_id"), jsonObject.optString("pic_url"));
							(type.equals("1") ? goods_images : pinz_images).add(add_position, image);
							initimage();
						} catch (OkHttpException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						RequstUtil.ShowError(IssueGoodsActivity.this, reasonObj);
					}
				}));
	}
}
