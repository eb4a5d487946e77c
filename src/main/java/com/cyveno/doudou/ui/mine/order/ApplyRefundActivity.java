/*
 * Lets a user request a refund on one order and attach photos as evidence. onCreate reads the
 * order number, order status, buyer/seller side, status and refund type from the Intent. It builds
 * the four reason choices from the type, then fetches the order detail, and the response fills the
 * views and the photo grid. Photos come from a permission check, then the camera or gallery
 * result; each is compressed, uploaded and inserted at the tapped slot, and deletion goes through
 * two dialogs and a server call. Submitting needs a chosen reason; unless status is "3" it first
 * asks for confirmation, and it closes with RESULT_OK on success.
 */
package com.cyveno.doudou.ui.mine.order;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.entity.NewoldDegree;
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
import com.cyveno.doudou.view.popupwindow.NewOldWindow;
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
 * Acts as the item listener for the reason popup, since showMenuWindow passes this to
 * NewOldWindow.newInstance. It also receives the result of checkPermission through
 * ishavepermission.
 */
public class ApplyRefundActivity extends BaseActivity implements
		AdapterView.OnItemClickListener,BaseActivity.PermissionLisiner {
	public static final String TAG = "ApplyRefundActivity";
	private NewOldWindow menuWindow;
	@ViewInject(R.id.refund_type)
	private TextView refund_type;
	@ViewInject(R.id.refund_cause)
	private TextView refund_cause;
	@ViewInject(R.id.refund_price)
	private TextView refund_price;
	@ViewInject(R.id.red_price)
	private TextView red_price;
	@ViewInject(R.id.order_no)
	private TextView order_no;
	@ViewInject(R.id.goods_name)
	private TextView goods_name;
	@ViewInject(R.id.goods_price)
	private TextView goods_price;
	@ViewInject(R.id.goods_image)
	private ImageView goods_image;
	@ViewInject(R.id.user_head)
	private ImageView user_head;
	@ViewInject(R.id.nickname)
	private TextView nickname;
	@ViewInject(R.id.images_gv)
	private NoScrollGridView images_gv;
	@ViewInject(R.id.explain)
	private EditText explain;
	@ViewInject(R.id.apply_refund)
	private TextView apply_refund;
	/**
	 * Four reasons built in initdata; their order matches the popup positions that onItemClick
	 * reads.
	 */
	private List<NewoldDegree> refundcauselist;
	/**
	 * refund_id stays "" until a reason is picked, and OnClick refuses to submit while it is
	 * empty; status is compared with "1" and "3" when submitting.
	 */
	private String order_no_str, refund_id = "", reason = "", status = "",
			buyorsell, order_status = "";
	@ViewInject(R.id.layout)
	private LinearLayout layout;
	private MineOrderDetail order;
	/**
	 * Backs the photo grid; an entry with an empty pic_id is the add-photo cell, and the list is
	 * kept to at most 10 entries.
	 */
	private List<ImageInfo> image_ids;
	private LoadImageAdapter goodsadapter;
	private ImageUtil imageUtil;
	/**
	 * Position of the last tapped grid cell: the preview dialog opens at it and uploadImage
	 * inserts the new photo there.
	 */
	private int pt = 0;
	private String type;
	/**
	 * Blacklist flags where "1" blocks chat; they start at "0", so chat opens if the lookup fails
	 * before ever succeeding.
	 */
	private String blackmine = "0", blackother = "0";
	public final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order_applyrefund);
		ViewUtils.inject(this);
		initTitile("申请退款");
		setTitleStyle(apply_refund);
		imageUtil = new ImageUtil(mContext);
		// These extras are used with equals later (type in initdata, status on submit), so type
		// and status must be supplied.
		order_no_str = getIntent().getStringExtra("order_no");
		order_status = getIntent().getStringExtra("order_status");
		buyorsell = getIntent().getStringExtra("buyOrSell");
		status = getIntent().getStringExtra("status");
		type = getIntent().getStringExtra("type");
		image_ids = new ArrayList<ImageInfo>();
		// The reason list needs only type and is built before the network call, whose success
		// callback runs initview.
		initdata();
		requestdata();
	}




	@Override
	protected void onResume() {
		super.onResume();
		images_gv.setFocusable(false);
		images_gv.setFocusableInTouchMode(false);
	}

	/**
	 * Posts the order-info query for this order and side; RequstUtil adds the login values, and
	 * the response is parsed into MineOrderDetail before initview runs.
	 */
	private void requestdata() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_ORDER_INFO");
		params.put("order_no", order_no_str);
		params.put("buyorsell", buyorsell);
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(
					"http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
					new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							order = (MineOrderDetail) responseObj;
							initview();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(ApplyRefundActivity.this, reasonObj);
						}
					}, MineOrderDetail.class));
		}

	}

	// 显示退款申请图片
	private void initimage() {
		// Adds the add-photo cell only below the cap: 9 photos become 10 cells with an add cell,
		// while 10 photos show no add cell.
		if (image_ids.size() < 10) {
			image_ids.add(new ImageInfo("", String
					.valueOf(R.drawable.content_photograph)));
		}
		goodsadapter = new LoadImageAdapter(mContext, image_ids);
		images_gv.setAdapter(goodsadapter);
		images_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pt = position;
				ImageInfo info = image_ids.get(position);
				// A real photo opens the preview; the add cell asks for permission with operation
				// 1, and ishavepermission then handles the answer.
				if (!TextUtils.isEmpty(info.pic_id)) {
					showPicDialog(image_ids);
				} else {
					checkPermission(LoadImagesPermissions,  1,ApplyRefundActivity.this);
				}
			}
		});
	}

	/**
	 * Opens the viewer at pt; its cancel action passes the shown photo's id to the delete
	 * confirmation.
	 */
	protected void showPicDialog(List<ImageInfo> list) {
		final PublicPhoneViewDialog dialog = new PublicPhoneViewDialog(mContext,
				list, pt);
		dialog.setOnCancelClick(new PublicPhoneViewDialog.OnCancelClick() {

			@Override
			public void cancelClick(final String pic_id) {
				showdeletedialog(pic_id);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected void showdeletedialog(final String pic_id) {
		final PublicDialog dialog = new PublicDialog(mContext);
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
	 * Asks the server to drop the photo (oper_flag "1" with its pic_id), then mirrors the removal
	 * in image_ids.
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
							// A full list has no add cell at its end, so one is added before
							// removing. For example, 10 photos become 11 entries, then 10 entries
							// with an add cell.
							if (!TextUtils.isEmpty(image_ids.get(image_ids.size()-1).pic_id)) {
								image_ids.add(new ImageInfo("", String.valueOf(R.drawable.content_photograph)));
							}
							ImageInfo info = null;
							for (ImageInfo img : image_ids) {
								// The add cell's empty pic_id never matches a real id, so only the
								// deleted photo is found.
								if (img.pic_id.equals(pic_id)) {
									info = img;
									break;
								}
							}
							if (info != null) {
								image_ids.remove(info);
							}
							// Notify is enough here because the adapter holds this same list
							// instance.
							goodsadapter.notifyDataSetChanged();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(ApplyRefundActivity.this, reasonObj);
						}
					}));
		}
	}

	/**
	 * Ids "1" to "4" are fixed; the names come from the refund-only set when type is "1", and from
	 * the return-and-refund set otherwise, matching the label set in initview.
	 */
	private void initdata() {
		refundcauselist = new ArrayList<NewoldDegree>();
		NewoldDegree nd1 = new NewoldDegree();
		nd1.degree_id = "1";
		if (type.equals("1")) {
			nd1.degree_name = "联系卖家未响应";
		} else {
			nd1.degree_name = "有一点小破损";
		}
		refundcauselist.add(nd1);

		NewoldDegree nd2 = new NewoldDegree();
		nd2.degree_id = "2";
		if (type.equals("1")) {
			nd2.degree_name = "已与卖家联系";
		} else {
			nd2.degree_name = "型号有偏差";
		}
		refundcauselist.add(nd2);

		NewoldDegree nd3 = new NewoldDegree();
		nd3.degree_id = "3";
		if (type.equals("1")) {
			nd3.degree_name = "其他原因";
		} else {
			nd3.degree_name = "对新旧程度有异议";
		}
		refundcauselist.add(nd3);

		NewoldDegree nd4 = new NewoldDegree();
		nd4.degree_id = "4";
		if (type.equals("1")) {
			nd4.degree_name = "投诉无货";
		} else {
			nd4.degree_name = "其他";
		}
		refundcauselist.add(nd4);
	}

	private void initview() {
		if (order != null) {

			imageUtil.displayHead(user_head, "http://203.0.113.10/pub/pic_show.jsp?file="+ order.opposite_headphoto_url);
			nickname.setText(order.opposite_nickname);
			imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file="
					+ order.goods_cover_url, mContext);
			String title = "<b><tt>" + order.goods_title
					+ "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>" + order.goods_desc
					+ "</tt>";
			goods_name.setText(Html.fromHtml(title));
			// Prices are parsed with Double.parseDouble, so a null or non-numeric value from the
			// server throws here.
			goods_price.setText(DecimalUtil.DoublePrice(Double
					.parseDouble(order.deal_price)));
			refund_price.setText("￥"
					+ DecimalUtil.DoublePrice(Double
							.parseDouble(order.refund_price)));
			red_price.setText("￥"
					+ DecimalUtil.DoublePrice(Double
							.parseDouble(order.refund_coupon_price)));
			if (type.equals("1")) {
				refund_type.setText("仅退款");
			} else {
				refund_type.setText("退货退款");
			}
			order_no.setText("订单编号：" + order.order_no);
			// Photos already attached on the server replace the local list, and initimage then
			// appends the add cell to that list.
			if (order.refund_pic_list != null) {
				image_ids = order.refund_pic_list;
			}
			initimage();
		}
		// The layout is shown even when order is null.
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * xUtils binds these six view ids to this handler. The cases that read order rely on
	 * requestdata having succeeded.
	 */
	@OnClick({ R.id.cope, R.id.refund_cause, R.id.user_layout,
			R.id.goods_layout, R.id.link_seller, R.id.apply_refund })
	private void OnClick(View v) {
		switch (v.getId()) {
		case R.id.link_seller:
			// Chat needs the user's own messaging username; with one, the blacklist check runs
			// first.
			if (!TextUtils.isEmpty(BaseApplication.loginReceive.easemob_username)) {
				sendrequest();
			} else {
				UIHelper.ToastMessage(mContext, "对不起，您还没有注册环信账号，不能接发消息！");
			}
			break;
		case R.id.apply_refund:
			if (refund_id.equals("")) {
				UIHelper.ToastMessage(mContext, "请选择退款原因！");
			} else {
				// Status "3" submits at once; every other status goes through the confirmation
				// dialog in showdialog.
				if (status.equals("3")) {
					requestRefund();
				} else {
					showdialog();
				}
			}
			break;
		case R.id.user_layout:
			Intent intent = new Intent(mContext, UserDetailActivity.class);
			intent.putExtra("userid", order.opposite_userid);
			intent.putExtra("nickname", order.opposite_nickname);
			intent.putExtra("easemob_username", order.opposite_easemob_username);
			intent.putExtra("head_pic_url", order.opposite_headphoto_url);
			// onActivityResult has no branch for request code 103, so whatever this screen returns
			// is ignored.
			startActivityForResult(intent, 103);
			break;
		case R.id.goods_layout:
			Intent intent1 = new Intent(mContext, GoodsDetailActivity.class);
			intent1.putExtra("goods_id", order.goods_id);
			intent1.putExtra("is_order", "ApplyRefundActivity");
			startActivity(intent1);
			break;
		case R.id.cope:
			ClipboardManager cmb = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(order.order_no); // 将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
			break;
		case R.id.refund_cause:
			showMenuWindow();
			break;
		}
	}

	/**
	 * Looks up blacklist state between the user and the other party (type "3"), then decides on
	 * chat. A failure still calls initchat with the previous flags, but a parse error does not.
	 */
	private void sendrequest() {
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_BLACKLIST_EDIT");
		params.put("user_ids", order.opposite_userid);
		params.put("type", "3");
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(
					"http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
					new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							try {
								JSONObject jsonObject = JsonUtils
										.getJsonObject(responseObj.toString());
								blackmine = JsonUtils.getJsonValueToKey(
										jsonObject, "blackmine");
								blackother = JsonUtils.getJsonValueToKey(
										jsonObject, "blackother");
								initchat();
							} catch (OkHttpException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							initchat();
						}
					}));
		}
	}

	protected void initchat() {
		// The user's own block is checked first, so its message wins when both sides have blocked
		// each other.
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
	 * Removes any popup still shown under the same tag before showing a new one. menuWindow is
	 * kept so onItemClick can dismiss it.
	 */
	private void showMenuWindow() {
		android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		android.support.v4.app.Fragment prev = getSupportFragmentManager()
				.findFragmentByTag(NewOldWindow.TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		menuWindow = NewOldWindow.newInstance(refundcauselist, this);
		menuWindow.show(ft, NewOldWindow.TAG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 拍照
			case 1:
				UIHelper.showLoadingDialog(mContext);
				try {
					File picture = new File(path);
					Uri uri;
					//7.0以上获取Uri的方式 适配多媒体
					if (Build.VERSION.SDK_INT >= 24) {
						uri = FileProvider.getUriForFile(this, "com.cyveno.doudou.fileprovider", picture);
					} else {
						uri = Uri.fromFile(picture);
					}
					Bitmap bm = MediaStore.Images.Media.getBitmap(
							getContentResolver(),uri );
					int degree = ImageCompressUntil.getBitmapDegree(picture.getAbsolutePath());
					Bitmap newbitmap = ImageCompressUntil.rotateBitmapByDegree(bm, degree);
					File file = ImageCompressUntil.compressImage(newbitmap, copepath);
					// Any failure in reading, rotating or compressing ends in the catch, which
					// shows a toast and closes the loading dialog.
					uploadImage(parsePicturePath(mContext,Uri.fromFile(file)));
				} catch (Exception e) {
					UIHelper.ToastMessage(mContext, "图片过大，压缩损坏，请重新拍照！");
					UIHelper.closeLoadingDialog();
					e.printStackTrace();
				}
				break;
			// 相册
			case 2:
				UIHelper.showLoadingDialog(mContext);
				try {
					if (data.getData() != null) {
						Uri uri = data.getData();
						Bitmap bm = MediaStore.Images.Media.getBitmap(
								getContentResolver(), uri);
						File file = ImageCompressUntil.compressImage(bm, copepath);
						uploadImage(parsePicturePath(mContext,Uri.fromFile(file)));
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

	/**
	 * Sends a multipart upload with the file under "Filedata", type "5" and the order number as
	 * business_no. The session values are set here by hand, not through setNameValuePair.
	 */
	@SuppressLint("NewApi") private void uploadImage(String uri) {
		UIHelper.showLoadingDialog(mContext);
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("service_name", "PUB_UPLOADIMAGE");
		params.put("type", "5");
		params.put("business_no", order_no_str);
		params.put("sessionid", BaseApplication.loginReceive.sessionid);
		params.put("user_id", BaseApplication.loginReceive.user_id);
		Map<String, String> filemap = new ArrayMap<String, String>();
		filemap.put("Filedata", uri);
		CommonOkHttpClient.post(CommonRequest.createImagePostRequest(
				"http://203.0.113.10/app/service.shtml", params, filemap), new DisposeDataHandle(
				new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						UIHelper.closeLoadingDialog();
						try {
							JSONObject jsonObject = JsonUtils
									.getJsonObject(responseObj.toString());
							ImageInfo image = new ImageInfo();
							image.pic_id = jsonObject.optString("pic_id");
							image.pic_url = jsonObject.optString("pic_url");
							// pt is normally the add cell's position, so the photo goes in front
							// of it. For example, 9 photos plus the add cell at 9 become 11
							// entries, and the next line drops the add cell at index 10.
							image_ids.add(pt, image);
							if (image_ids.size() > 10) {
								image_ids.remove(10);
							}
							goodsadapter = new LoadImageAdapter(mContext,
									image_ids);
							images_gv.setAdapter(goodsadapter);
						} catch (OkHttpException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						// Assumes the failure object is an OkHttpException; its message becomes
						// the toast.
						OkHttpException okHttpException = (OkHttpException) reasonObj;
						UIHelper.ToastMessage(mContext,
								okHttpException.getEmsg());
					}
				}));
	}

	private void showdialog() {
		final PublicDialog dialog = new PublicDialog(mContext);
		// Status "1" gets the text for an order not yet shipped, refunded directly; any other
		// status is told the seller must confirm or 24 hours must pass.
		if (status.equals("1")) {
			dialog.setTitle("卖家未发货，买家申请退款，直接退款，无需卖家确认");
			dialog.setTitleTxGravity(Gravity.CENTER_VERTICAL);
			dialog.setContentTx("您确定要申请退款吗？");
		} else {
			dialog.setContentTx("卖家已发货，退款需卖家确认或等待24小时");
		}
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {

			@Override
			public void sureClick() {
				requestRefund();
			}
		});
		dialog.show();
	}

	/**
	 * Photos are not sent here; they were uploaded earlier with the order number as business_no.
	 * Success returns RESULT_OK to the caller and closes the screen.
	 */
	private void requestRefund() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "MY_ORDER_REFUND");
		params.put("type", type);
		params.put("order_status", order_status);
		params.put("order_no", order_no_str);
		params.put("reason", reason);
		params.put("reason_id", refund_id);
		params.put("desc", explain.getText().toString());
		RequstUtil.setNameValuePair(params, mContext,
				BaseApplication.loginReceive);
		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest(
					"http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(
					new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							UIHelper.ToastMessage(mContext, "操作成功！");
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(ApplyRefundActivity.this, reasonObj);
						}
					}));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The popup position indexes refundcauselist directly, so both lists must keep the same
		// order.
		refund_id = refundcauselist.get(position).degree_id;
		reason = refundcauselist.get(position).degree_name;
		refund_cause.setText(reason);
		menuWindow.dismiss();
	}

	@Override
	public void ishavepermission(boolean falg,int opera_type) {
		if (falg) {
			showPicturedialog();
		} else {
			UIHelper.ToastMessage(mContext,"您已拒绝兜兜获取图片的相关权限！");
		}
	}
}
