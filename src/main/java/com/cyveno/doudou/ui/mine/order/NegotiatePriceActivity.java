/*
 * Shows one order so the user can propose a lower price, and manages up to ten photos attached to
 * that order. onCreate reads the order number and role from the Intent, then requestdata fires two
 * independent posts: the order details fill the header through initview, and the photo list fills
 * the grid through initimage. The photo list always ends in an empty placeholder entry while it
 * holds fewer than ten pictures. Tapping the placeholder leads, through the permission callback
 * and onActivityResult, to uploadImage, while tapping a real picture leads to the viewer and the
 * delete request. The negotiate button validates the price typed on the popup keyboard against
 * order amounts in hundredths before sendrequest() submits it.
 */
package com.cyveno.doudou.ui.mine.order;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.ImageInfoUtil;
import com.cyveno.doudou.okhttp.CommonOkHttpClient;
import com.cyveno.doudou.okhttp.CommonRequest;
import com.cyveno.doudou.okhttp.DisposeDataHandle;
import com.cyveno.doudou.okhttp.DisposeDataListener;
import com.cyveno.doudou.okhttp.OkHttpException;
import com.cyveno.doudou.okhttp.RequestParams;
import com.cyveno.doudou.ui.InfoActivity;
import com.cyveno.doudou.ui.index.GoodsDetailActivity;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.index.UserDetailActivity;
import com.cyveno.doudou.ui.index.adapter.LoadImageAdapter;
import com.cyveno.doudou.ui.mine.order.info.MineOrderDetail;
import com.cyveno.doudou.view.NoScrollGridView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.PublicPhoneViewDialog;
import com.cyveno.doudou.view.popupwindow.keyBoardWindow;
import com.cyveno.utils.DecimalUtil;
import com.cyveno.utils.JsonUtils;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageCompressUntil;
import com.cyveno.utils.glide.ImageUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * 协商价格页面
 * 
 */
public class NegotiatePriceActivity extends BaseActivity implements keyBoardWindow.OnKeyBoardClickListener,
		BaseActivity.PermissionLisiner {
	public static final String TAG = "NegotiatePriceActivity";

	@ViewInject(R.id.layout)
	private LinearLayout layout;

	@ViewInject(R.id.user_head)
	private ImageView user_head;

	@ViewInject(R.id.nickname)
	private TextView nickname;
	@ViewInject(R.id.goods_image)
	private ImageView goods_image;
	@ViewInject(R.id.goods_name)
	private TextView goods_name;
	@ViewInject(R.id.goods_price)
	private TextView goods_price;

	@ViewInject(R.id.rg)
	private RadioGroup rg;
	@ViewInject(R.id.rb1)
	private RadioButton rb1;
	@ViewInject(R.id.rb2)
	private RadioButton rb2;
	@ViewInject(R.id.rb3)
	private RadioButton rb3;
	@ViewInject(R.id.rb4)
	private RadioButton rb4;

	@ViewInject(R.id.other_edit)
	private EditText other_edit;

	@ViewInject(R.id.negotiate)
	private TextView negotiate;

	/** 商品图片数据适配器 */
	private LoadImageAdapter goodsadapter;

	@ViewInject(R.id.images_gv)
	private NoScrollGridView images_gv;

	@ViewInject(R.id.negotiate_price_layout)
	private LinearLayout negotiate_price_layout;

	@ViewInject(R.id.old_price)
	private TextView old_price;
	@ViewInject(R.id.negotiate_price)
	private TextView negotiate_text;

	/**
	 * Stays null until the order-info request succeeds; the click handlers, keyboard and chat code
	 * read its fields after that.
	 */
	private MineOrderDetail order;

	/**
	 * Popup price keyboard; it is nulled after being dismissed on touch or pause, so the toggle in
	 * OnClick builds a new one next time.
	 */
	private keyBoardWindow KeyWindow;

	/**
	 * Grid index of the last tapped cell, used both as the viewer's start index and as the
	 * insertion point for a newly uploaded picture.
	 */
	private int selectedPosition = 0;

	private String negotiate_str = "";
	/**
	 * Price as entered on the keyboard in whole units with decimals, e.g. "12.34"; it is
	 * multiplied by 100 wherever it meets order amounts.
	 */
	private String negotiate_price = "";
	private String order_no_str = "";
	private String buyorsell = "";
	private List<ImageInfo> image_ids;
	/**
	 * Reason id sent with the proposal; it is "1" until a radio button is checked, while
	 * negotiate_str stays empty until then.
	 */
	private String negotiate_id = "1";

	/**
	 * "1" in blackmine or blackother blocks chat in initchat; both keep "0" unless the blacklist
	 * query returns other values.
	 */
	private String blackmine = "0";
	private String blackother = "0";

	private ImageUtil imageUtil;

	public final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order_negotiateprice);
		ViewUtils.inject(this);
		imageUtil = new ImageUtil(this);

		order_no_str = getIntent().getStringExtra("order_no");
		buyorsell = getIntent().getStringExtra("buyorsell");

		image_ids = new ArrayList<>();

		initTitile("协商价格");
		setTitleStyle(negotiate);

		// The two requests run concurrently, so either the header or the photo grid may fill
		// first.
		requestdata();
		initevent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the photo grid from taking focus each time the screen comes back to the front.
		images_gv.setFocusable(false);
		images_gv.setFocusableInTouchMode(false);
	}

	/**
	 * 请求订单数据
	 */
	private void requestdata() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_INFO");
		params.put("order_no", order_no_str);
		params.put("buyorsell", buyorsell);

		// Adds the shared login fields to the request before posting.
		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							order = ((MineOrderDetail) responseObj);
							// The content layout is made visible only here, after the order
							// arrives, so a failed order request leaves it hidden.
							initview();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(NegotiatePriceActivity.this, reasonObj);
						}
					}, MineOrderDetail.class));
		}

		// 加载图片
		RequestParams imageParams = new RequestParams();
		imageParams.put("service_name", "PUB_GETIMAGE");
		imageParams.put("type", "6");
		imageParams.put("business_no", order_no_str);

		RequstUtil.setNameValuePair(imageParams, mContext, BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", imageParams),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						ImageInfoUtil util = (ImageInfoUtil) responseObj;
						if (util != null) {
							if (util.pic_list != null) {
								image_ids = util.pic_list;
							}
							initimage();
						}
					}

					@Override
					public void onFailure(Object reasonObj) {
						image_ids = new ArrayList<ImageInfo>();
						initimage();
					}
				}, ImageInfoUtil.class));
	}

	/**
	 * 初始化商品图片
	 */
	private void initimage() {
		// Appends the placeholder (empty pic_id, drawable id as the url) only when there is room,
		// e.g. 3 pictures become 4 cells and 10 pictures get none.
		if (image_ids.size() < 10) {
			image_ids.add(new ImageInfo("", String.valueOf(R.drawable.content_photograph)));
		}
		goodsadapter = new LoadImageAdapter(mContext, image_ids);
		images_gv.setAdapter(goodsadapter);
		images_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				ImageInfo info = image_ids.get(position);
				// A non-empty pic_id marks a real uploaded picture; the empty placeholder instead
				// starts the permission check, whose result arrives in ishavepermission.
				if (!TextUtils.isEmpty(info.pic_id)) {
					showPicDialog(image_ids);
				} else {
					checkPermission(LoadImagesPermissions, 1, NegotiatePriceActivity.this);
				}
			}

		});
	}

	protected void showPicDialog(List<ImageInfo> list) {
		final PublicPhoneViewDialog dialog = new PublicPhoneViewDialog(mContext, list, selectedPosition);
		dialog.setOnCancelClick(new PublicPhoneViewDialog.OnCancelClick() {
			@Override
			public void cancelClick(String pic_id) {
				// The viewer closes once the confirmation dialog is shown; the picture is removed
				// only if the user confirms there.
				showdeletedialog(pic_id);
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	// 删除图片确认框
	protected void showdeletedialog(final String pic_id) {
		PublicDialog dialog = new PublicDialog(mContext);
		dialog.setContentTx("您确定要删除照片吗？");
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {
			@Override
			public void sureClick() {
				UpdatePic(pic_id);

			}
		});
		dialog.show();
	}

	/**
	 * 删除图片
	 * 
	 * @param pic_id
	 */
	private void UpdatePic(final String pic_id) {
		RequestParams params = new RequestParams();
		params.put("service_name", "PUB_EDITIMAGE");
		params.put("type", "5");
		params.put("oper_flag", "1");
		params.put("pic_id", pic_id);

		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							// With ten pictures the list has no placeholder, so one is appended
							// first; deleting one then leaves nine pictures plus the add cell.
							if (!TextUtils.isEmpty(image_ids.get(image_ids.size() - 1).pic_id)) {
								image_ids.add(new ImageInfo("", String.valueOf(R.drawable.content_photograph)));
							}

							ImageInfo info = null;
							for (ImageInfo img : image_ids) {
								// The placeholder's pic_id is "", so this match finds only the
								// real picture with the deleted id.
								if (img.pic_id.equals(pic_id)) {
									info = img;
									break;
								}
							}
							if (info != null) {
								image_ids.remove(info);
							}

							goodsadapter.notifyDataSetChanged();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(NegotiatePriceActivity.this, reasonObj);
						}
					}));
		}
	}

	/**
	 * 初始界面事件
	 * 
	 */
	private void initevent() {
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each radio button stores its own visible text as the reason and a fixed id from
				// "1" to "4".
				switch (checkedId) {
				case R.id.rb1:
					negotiate_str = rb1.getText().toString();
					negotiate_id = "1";
					break;
				case R.id.rb2:
					negotiate_str = rb2.getText().toString();
					negotiate_id = "2";
					break;
				case R.id.rb3:
					negotiate_str = rb3.getText().toString();
					negotiate_id = "3";
					break;
				case R.id.rb4:
					negotiate_str = rb4.getText().toString();
					negotiate_id = "4";
					break;
				}
			}
		});

	}

	/**
	 * 初始化界面
	 */
	private void initview() {
		if (order != null) {

			imageUtil.displayHead(user_head, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.opposite_headphoto_url);
			nickname.setText(order.opposite_nickname);

			imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url,
					mContext);

			String title = "<b><tt>" + order.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>" + order.goods_desc
					+ "</tt>";

			// Html.fromHtml renders the title in bold teletype, four non-breaking spaces, then the
			// description.
			goods_name.setText(Html.fromHtml(title));
			// total_amount arrives as text and is parsed as a double before formatting for both
			// price labels.
			goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.total_amount)));
			old_price.setText("￥" + DecimalUtil.DoublePrice(Double.parseDouble(order.total_amount)));

		}
		layout.setVisibility(View.VISIBLE);
	}

	@OnClick({ R.id.link_seller, R.id.negotiate, R.id.user_layout, R.id.goods_layout, R.id.negotiate_price_layout })
	private void OnClick(View view) {
		switch (view.getId()) {
		case R.id.link_seller:// 联系卖家
			// Chat needs the current user's easemob_username; without it no blacklist query is
			// sent.
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				sendrequest(order.opposite_userid);
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		case R.id.negotiate:// 协商
			// Checks run in order: a price must exist, be above zero, be below the order's deal
			// price and, with a coupon, stay at or above its threshold.
			if (negotiate_price != null && !negotiate_price.equals("")) {
				if (Double.parseDouble(negotiate_price) <= 0) {
					UIHelper.ToastMessage(mContext, "协商价格必须大于0，请重新输入！");
					return;
				}
				// deal_price is held in hundredths, so the typed price is scaled up: with
				// deal_price 5000, typing 50 gives 5000 and is rejected, while 49.99 gives 4999
				// and passes.
				if (Double.parseDouble(negotiate_price) * 100 >= Double.parseDouble(order.deal_price)) {
					UIHelper.ToastMessage(mContext, "协商价格不能大于等于商品原价，请重新输入！");
					return;
				}
				// 协商时，比较红包金额
				if (order.coupon_amount != null && !order.coupon_amount.equals("")) {
					// Only a positive coupon amount triggers the threshold; e.g. with a condition
					// of 10000, typing 99.99 gives 9999 and is rejected.
					if (Double.parseDouble(order.coupon_amount) > 0) {
						if (Double.parseDouble(negotiate_price) * 100 < Double
								.parseDouble(order.coupon_condition_amount)) {
							UIHelper.ToastMessage(mContext, "协商价格不能低于红包满减条件：满"
									+ DecimalUtil.DoublePrice(Double.parseDouble(order.coupon_condition_amount))
									+ "元可用");
							return;
						}
					}

				}

				sendrequest();
			} else {
				UIHelper.ToastMessage(mContext, "请填写协商价格！");
			}
			break;
		case R.id.user_layout:// 用户详情
			Intent intent3 = new Intent(mContext, UserDetailActivity.class);
			intent3.putExtra("userid", order.opposite_userid);
			intent3.putExtra("nickname", order.opposite_nickname);
			intent3.putExtra("easemob_username", order.opposite_easemob_username);
			intent3.putExtra("head_pic_url", order.opposite_headphoto_url);
			startActivityForResult(intent3, 0x67);
			break;
		case R.id.goods_layout:// 商品详情
			Intent intent1 = new Intent(mContext, GoodsDetailActivity.class);
			intent1.putExtra("goods_id", order.goods_id);
			intent1.putExtra("is_order", "NegotiatePriceActivity");
			startActivity(intent1);
			break;
		case R.id.negotiate_price_layout:// 输入协商价格

			// The price row toggles the keyboard: a second tap closes the open window instead of
			// stacking another.
			if (KeyWindow != null && KeyWindow.isShowing()) {
				KeyWindow.dismiss();
				KeyWindow = null;
			} else {
				showKeyBoardWindow();
			}

			break;
		}
	}

	/**
	 * 查询拉黑状态后与对方聊天
	 * 
	 */
	private void sendrequest(String user_id) {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", user_id);
		params.put("type", "3");

		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							try {
								// On success both flags are read from the reply before initchat,
								// so a user blocked on either side gets a toast instead of the
								// chat.
								JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
								blackmine = JsonUtils.getJsonValueToKey(jsonObject, "blackmine");
								blackother = JsonUtils.getJsonValueToKey(jsonObject, "blackother");
								initchat();
							} catch (OkHttpException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							// On failure the flags keep their previous values, which start as "0",
							// so chat opens unless an earlier query had set a block.
							initchat();
						}
					}));
		}
	}

	protected void initchat() {
		// The user's own block is checked first, so when both flags are "1" only the first message
		// appears.
		if (blackmine.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，您已拉黑该用户，不能进行聊天！");
		} else if (blackother.equals("1")) {
			UIHelper.ToastMessage(mContext, "对不起，对方已将你拉黑，不能进行聊天！");
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("username", order.opposite_easemob_username);
			bundle.putString("linkname", order.opposite_nickname);
			bundle.putString("user_head", order.opposite_headphoto_url);
			bundle.putString("myname", BaseApplication.loginReceive.nickname);
			bundle.putString("my_head", BaseApplication.loginReceive.mypic_url);

			UIHelper.startActivity(mContext, InfoActivity.class, bundle);
		}
	}

	/**
	 * 提交协商数据到后台
	 */
	private void sendrequest() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_CONSULT");
		params.put("type", "1");
		params.put("order_no", order_no_str);
		// The reason text and id come from the radio group, and the free-text note from
		// other_edit.
		params.put("reason", negotiate_str);
		params.put("reason_id", negotiate_id);
		// The price is sent in hundredths and rounded before the int cast, because a product like
		// 19.99 × 100 can land just below 1999 in binary floating point and a plain cast would
		// then send 1998.
		params.put("consult_price", (int) Math.round(Double.parseDouble(negotiate_price) * 100) + "");
		params.put("desc", other_edit.getText().toString());

		RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							UIHelper.ToastMessage(mContext, "操作成功！");
							// RESULT_OK tells the calling screen that the proposal was accepted
							// before this screen closes.
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(NegotiatePriceActivity.this, reasonObj);
						}
					}));
		}
	}

	private void showKeyBoardWindow() {

		// The keyboard receives the current entry and the formatted deal price; its result comes
		// back through onPopClick.
		KeyWindow = new keyBoardWindow(mContext, 3, negotiate_price,
				DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
		KeyWindow.setOnKeyBoardClickListener(this);
		KeyWindow.showAtLocation((View) findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request 0x000001 reads the picture file at path, fixes its rotation by the degree
			// read from that file, compresses it into copepath and uploads the result.
			case 0x000001:
				UIHelper.showLoadingDialog(mContext);
				try {
					File picture = new File(path);
					Uri uri;
					// From API 24 on, a content URI from the app's FileProvider is used; earlier
					// versions read the file through a plain file URI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(this, "com.cyveno.doudou.fileprovider", picture);
					} else {
						uri = Uri.fromFile(picture);
					}
					Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					int degree = ImageCompressUntil.getBitmapDegree(picture.getAbsolutePath());
					Bitmap newbitmap = ImageCompressUntil.rotateBitmapByDegree(bm, degree);
					File file = ImageCompressUntil.compressImage(newbitmap, copepath);

					uploadImage(parsePicturePath(mContext, Uri.fromFile(file)));
				} catch (Exception e) {
					UIHelper.ToastMessage(mContext, "图片过大，压缩损坏，请重新拍照！");
					UIHelper.closeLoadingDialog();
					e.printStackTrace();
				}

				break;

			// Request 0x000002 takes the URI returned in the result Intent, compresses that image
			// without rotating it, and uploads it.
			case 0x000002:
				UIHelper.showLoadingDialog(mContext);
				try {
					if (data.getData() != null) {
						Uri uri = data.getData();
						Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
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

			}
		}
	}

	@SuppressLint("NewApi")
	private void uploadImage(String uri) {
		UIHelper.showLoadingDialog(mContext);
		// The session id and user id are put in the map directly, instead of going through
		// RequstUtil.setNameValuePair as the other requests do.
		Map<String, String> params = new ArrayMap<>();
		params.put("service_name", "PUB_UPLOADIMAGE");
		params.put("type", "4");
		params.put("business_no", order_no_str);
		params.put("sessionid", BaseApplication.loginReceive.sessionid);
		params.put("user_id", BaseApplication.loginReceive.user_id);

		Map<String, String> filemap = new ArrayMap<>();
		// The compressed file path is posted under the multipart field name "Filedata".
		filemap.put("Filedata", uri);

		CommonOkHttpClient.post(
				CommonRequest.createImagePostRequest("http://203.0.113.10/app/service.shtml", params, filemap),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						UIHelper.closeLoadingDialog();
						try {
							JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
							ImageInfo image = new ImageInfo();
							image.pic_id = jsonObject.optString("pic_id");
							image.pic_url = jsonObject.optString("pic_url");

							// Inserting at selectedPosition, which is the placeholder's index,
							// pushes the placeholder one cell to the right.
							image_ids.add(selectedPosition, image);

							// Once the list grows past ten the last entry, the placeholder, is
							// dropped: nine pictures plus placeholder plus the new one make 11
							// entries, and removing index 10 leaves ten pictures.
							if (image_ids.size() > 10) {
								image_ids.remove(10);
							}
							// A new adapter is set rather than notifying the old one.
							goodsadapter = new LoadImageAdapter(mContext, image_ids);
							images_gv.setAdapter(goodsadapter);
						} catch (OkHttpException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						// The failure object is cast straight to OkHttpException so its message
						// can be shown.
						OkHttpException okHttpException = (OkHttpException) reasonObj;
						UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}));
	}

	/**
	 * 触摸屏幕时关闭价格键盘弹框
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes the price keyboard.
		if (KeyWindow != null && KeyWindow.isShowing()) {
			KeyWindow.dismiss();
			KeyWindow = null;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onPause() {
		// The keyboard is closed before pausing so the popup does not outlive the visible screen.
		if (KeyWindow != null && KeyWindow.isShowing()) {
			KeyWindow.dismiss();
			KeyWindow = null;
		}
		super.onPause();
	}

	@Override
	public void onPopClick(int type, String price, String old_price) {
		// The chosen price is kept as text and shown with a yuan sign; negotiate button checks it
		// later.
		negotiate_price = price;
		negotiate_text.setText("￥" + negotiate_price);
		// KeyWindow keeps its reference here, but once dismissed its isShowing is false, so the
		// next tap on the price row builds a fresh window.
		KeyWindow.dismiss();
	}

	@Override
	public void ishavepermission(boolean falg, int operatype) {
		// Permission granted opens the picture source dialog; a refusal only shows a toast.
		if (falg)
			showPicturedialog();
		else
			UIHelper.ToastMessage(mContext, "您已拒绝兜兜获取图片的相关权限！");
	}
}
