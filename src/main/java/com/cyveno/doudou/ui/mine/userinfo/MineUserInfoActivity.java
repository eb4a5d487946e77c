/*
 * Shows and edits the signed-in user's profile: the text rows are filled from the cached login
 * record in BaseApplication, and a draggable grid shows the user's photos fetched from the server.
 * Each text edit is held in a pending field, sent alone in a MY_PROFILE_EDIT request, then copied
 * into the cached record, saved with putBean and redrawn by initview. Each photo action (upload,
 * delete, set as avatar, reorder) posts to the same service and ends by reloading the list through
 * initdata. The first list entry is treated as the avatar.
 */
package com.cyveno.doudou.ui.mine.userinfo;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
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
import com.cyveno.doudou.ui.index.ChooseSchoolActivity;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.doudou.ui.mine.userinfo.adapter.DragAdapter;
import com.cyveno.doudou.view.DragGridView;
import com.cyveno.doudou.view.MyDatePickerDialog;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.PublicPhoneViewDialog;
import com.cyveno.doudou.view.popupwindow.SexWindow;
import com.cyveno.utils.RequstUtil;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.date.DateUtil;
import com.cyveno.utils.glide.ImageCompressUntil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own permission callback (photo access for the add slot), its own item-click
 * listener for the sex popup, and the drag grid's listener that is told when the user has
 * reordered photos.
 */
public class MineUserInfoActivity extends BaseActivity implements BaseActivity.PermissionLisiner, AdapterView.OnItemClickListener,
		DragGridView.UninstallListener {
	public static final String TAG = "MineUserInfoActivity";
	@ViewInject(R.id.gridview)
	private DragGridView gridview;
	/**
	 * Static, so it outlives any one activity instance. initdata replaces it wholesale, and the
	 * adapter and photo viewer are built on whatever list is current when they are created.
	 */
	public static List<ImageInfo> images_list = new ArrayList<ImageInfo>();
	private DragAdapter adapter;
	/**
	 * Grid position of the last tapped cell, so the photo viewer opens on that photo.
	 */
	private int pt = 0;
	@ViewInject(R.id.nickname)
	private TextView nickname;
	@ViewInject(R.id.sex)
	private TextView sex;
	@ViewInject(R.id.date)
	private TextView date;
	@ViewInject(R.id.school_layout)
	private LinearLayout school_layout;
	@ViewInject(R.id.school)
	private TextView school;
	@ViewInject(R.id.person)
	private TextView person;
	@ViewInject(R.id.attestate)
	private TextView attestate;
	private SexWindow menuWindow;
	/**
	 * The four pending values hold what the user picked until UpdateUserInfo sends them; they are
	 * copied into the login record only after the server accepts.
	 */
	private String nickname_str = "";
	private String sex_str = "";
	private String date_str = "";
	private String person_str = "";
	private MyDatePickerDialog datePickerDialog;
	/**
	 * Seed for the date dialog. Month is zero-based to match DatePicker.
	 */
	private int Year, Month, Day;
	private String school_id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_userinfo);
		ViewUtils.inject(this);
		initview();
		initdata();
		initevent();
	}

	/**
	 * Must run after initview has injected the grid, since it attaches the tap handler to it.
	 */
	private void initevent() {
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				pt = position;
				ImageInfo info = images_list.get(position);
				// A cell with a pic_id is a real photo and opens the viewer. The empty add slot
				// asks for photo permission first, and the answer arrives in ishavepermission.
				if(!TextUtils.isEmpty(info.pic_id)){
					showPicDialog();
				}else{
					checkPermission(LoadImagesPermissions, 1, MineUserInfoActivity.this);
				}
				
			}
		});
		//控制是否可以修改学校
		if(BaseApplication.getIs_choose_school().equals("1")){
			// The school row only reacts to taps when the application flag is "1".
			school_layout.setClickable(true);
		}else{
			school_layout.setClickable(false);
		}
	}
	
	/**
	 * The viewer's right button sets the shown photo as avatar (flag "2"), and its cancel button
	 * leads to a delete confirmation (flag "1").
	 */
	private void showPicDialog(){
		final PublicPhoneViewDialog dialog = new PublicPhoneViewDialog(mContext, images_list, pt);
		dialog.setRightTx("设为头像");
		dialog.setOnDefaullClick(new PublicPhoneViewDialog.OnDefaullClick() {
			@Override
			public void defaullClick(String pic_id) {
				UpdatePic("2",pic_id);
				dialog.dismiss();
			}
		});
		dialog.setOnCancelClick(new PublicPhoneViewDialog.OnCancelClick() {
			@Override
			public void cancelClick(String pic_id) {
				showdeletedialog(pic_id);
			}
		});
		dialog.show();
	}
	
	protected void showdeletedialog(final String pic_id) {
		PublicDialog dialog = new PublicDialog(mContext);
		dialog.setContentTx("您确定要删除照片吗？");
		dialog.setOnSureClick(new PublicDialog.OnSureClick() {
			@Override
			public void sureClick() {
				UpdatePic("1", pic_id);
			}
		});
		dialog.show();
	}

	@SuppressWarnings("unchecked")
	protected void UpdatePic(final String flag, final String pic_id) {
		RequestParams params = new RequestParams();
		params.put("service_name", "PUB_EDITIMAGE");
		params.put("type", "3");
		params.put("oper_flag", flag);
		params.put("pic_id", pic_id);
		RequstUtil.setNameValuePair(params,mContext,BaseApplication.loginReceive);

		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
					new DisposeDataHandle(new DisposeDataListener() {
						@Override
						public void onSuccess(Object responseObj) {
							if(flag.equals("1")) {
								boolean is_first = false;
								// Remember whether the avatar itself is being deleted before the
								// list changes.
								if (pic_id.equals(images_list.get(0).pic_id)) {
									is_first = true;
								}
								// When the last cell is a real photo there is no add slot, so one
								// is appended before removing the deleted photo. That way the grid
								// can take a new photo again.
								if(!TextUtils.isEmpty(images_list.get(images_list.size() - 1).pic_id)){
									images_list.add(new ImageInfo());
								}
								ImageInfo info = null;
								for (ImageInfo img : images_list) {
									if (img.pic_id.equals(pic_id)) {
										info = img;
										break;
									}
								}
								if (info != null) {
									images_list.remove(info);
								}
								// Deleting the avatar promotes the new first photo with a second
								// request. size > 1 means at least one real photo is left besides
								// the add slot.
								if (is_first && images_list.size() > 1) {
									UpdatePic("2",
											images_list.get(0).pic_id);
								}
								initUserHead();
							}else {
								// Copies the chosen photo's URL into the cached login record at
								// once, before the reload reorders the list.
								for (ImageInfo img : images_list) {
									if (img.pic_id.equals(pic_id)) {
										BaseApplication.loginReceive.mypic_url = img.pic_url;
										putBean(BaseApplication.loginReceive);
										break;
									}
								}
								initdata();//刷新照片墙：头像排到第一张
							}
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(MineUserInfoActivity.this,
									reasonObj);
						}
					}));
		}
	}

	/**
	 * Shows the loading dialog, which stays up until this request succeeds or fails. Uploads and
	 * reorders rely on this call to close the dialog they opened.
	 */
	private void initdata() {
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name", "PUB_GETIMAGE");
		params.put("type", "5");
		params.put("business_no", BaseApplication.loginReceive.user_id);
		RequstUtil.setNameValuePair(params,mContext,BaseApplication.loginReceive);
		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						UIHelper.closeLoadingDialog();
						ImageInfoUtil util = (ImageInfoUtil) responseObj;
						if (util != null) {
							if (util.pic_list != null && util.pic_list.size() > 0) {
								images_list = util.pic_list;
							} else {
								images_list = new ArrayList<ImageInfo>();
							}
							// Appends an empty entry as the add-photo cell whenever fewer than
							// eight photos came back. For example, three photos give four cells,
							// while eight photos give eight cells and no add slot.
							if (images_list.size() < 8) {
								images_list.add(new ImageInfo());
							}
							initUserHead();
						}

					}
				
					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						OkHttpException okHttpException = (OkHttpException) reasonObj;
						UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}, ImageInfoUtil.class));
	}

	/**
	 * After initdata, a one-entry list is only the add slot, so size > 1 is the test for at least
	 * one real photo whose URL becomes the cached avatar. A new adapter is built because
	 * images_list may now be a different object.
	 */
	private void initUserHead() {
		if(images_list.size() > 1){
			BaseApplication.loginReceive.mypic_url = images_list.get(0).pic_url;
			putBean(BaseApplication.loginReceive);
		}
		adapter = new DragAdapter(mContext, images_list);
		gridview.setAdapter(adapter);
	}

	@SuppressLint("NewApi")
	private void initview() {
		initTitile("个人资料");
		gridview.setmUninstallListener(this);
		nickname.setText(BaseApplication.loginReceive.nickname);
		// Sex code "1" shows the male label, and any other value shows the female label.
		sex.setText(BaseApplication.loginReceive.sex.equals("1")?"男生":"女生");
		date.setText(BaseApplication.loginReceive.birthdate);
		school.setText(application.getSchoolName(BaseApplication.loginReceive.school_id));
		person.setText(BaseApplication.loginReceive.introduce);
		// An empty birthday seeds the picker with today. Otherwise the stored yyyy-MM-dd string is
		// parsed for each part.
		if(BaseApplication.loginReceive.birthdate == null || BaseApplication.loginReceive.birthdate.equals("")){
			Year = DateUtil.getYear(new Date());
			Month = DateUtil.getMonth(new Date()) - 1;
			Day = DateUtil.getDay(new Date());
		}else{
			Year = DateUtil.getYear(DateUtil.StringToDate(BaseApplication.loginReceive.birthdate, "yyyy-MM-dd"));
			Month = DateUtil.getMonth(DateUtil.StringToDate(BaseApplication.loginReceive.birthdate, "yyyy-MM-dd")) - 1;//DatePicker 的月份从0开始
			Day = DateUtil.getDay(DateUtil.StringToDate(BaseApplication.loginReceive.birthdate, "yyyy-MM-dd"));
		}
		// Flag "1" shows the opened label on a yellow background. Any other value shows the
		// unverified label on gray.
		if(BaseApplication.loginReceive.is_open_sesame_credit.equals("1")){
			attestate.setText("已开通");
			attestate.setBackground(getResources().getDrawable(R.drawable.btn_bwbg_7r_yellow));
		}else{
			attestate.setText("未认证");
			attestate.setBackground(getResources().getDrawable(R.drawable.btn_bg_7r_gray));
		}
	}
	/**
	 * 点击事件
	 */
	@OnClick({R.id.nickname_layout,R.id.sex_layout,R.id.date_layout,R.id.person_layout,R.id.address_layout,R.id.school_layout,R.id.attestate_layout})
	private void OnClick(View view) {
		switch (view.getId()) {
		case R.id.nickname_layout:
			// Request codes 101 (nickname) and 102 (introduction) share EditUserInfoActivity, told
			// apart by str_type 1 or 2. onActivityResult maps them to profile types 1 and 4.
			Intent intent = new Intent(mContext, EditUserInfoActivity.class);
			intent.putExtra("title", "昵称");
			intent.putExtra("str_type", 1);
			intent.putExtra("value", BaseApplication.loginReceive.nickname);
			startActivityForResult(intent, 101);
			break;
		case R.id.sex_layout:
			showMenuWindow();
			break;
		case R.id.date_layout:
			showChooseDateDialog();
			break;
		case R.id.person_layout:
			Intent intent3 = new Intent(mContext, EditUserInfoActivity.class);
			intent3.putExtra("title", "个人简介");
			intent3.putExtra("value", BaseApplication.loginReceive.introduce);
			intent3.putExtra("str_type", 2);
			startActivityForResult(intent3, 102);
			break;
		case R.id.address_layout:
			Bundle bundle = new Bundle();
			bundle.putString("befrom", "MineUserInfoActivity");
			UIHelper.startActivity(mContext, MineAddressActivity.class, bundle);
			break;
		case R.id.school_layout:
			Intent intent4 = new Intent(mContext, ChooseSchoolActivity.class);
			startActivityForResult(intent4, 100);
			break;
		case R.id.attestate_layout:
			// When the flag is "1" the tap does nothing; otherwise it only shows a toast.
			if(BaseApplication.loginReceive.is_open_sesame_credit != null && 
				BaseApplication.loginReceive.is_open_sesame_credit.equals("1")) {
			}else{
				UIHelper.ToastMessage(mContext, "认证信息！");
			}

			break;
		default:
			break;
		}
	}
	/**
	 * Any SexWindow still attached under its tag is removed first, so only one popup is ever
	 * shown. The activity is passed in, and its onItemClick handles the chosen row.
	 */
	private void showMenuWindow() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				SexWindow.TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		menuWindow = SexWindow.newInstance(MineUserInfoActivity.this);
		menuWindow.show(ft, SexWindow.TAG);
	}
	private void showChooseDateDialog(){
		// The selected parts are zero-padded into yyyy-MM-dd. For example, monthOfYear 8 becomes
		// "09", monthOfYear 9 becomes "10", and dayOfMonth 5 becomes "05".
		datePickerDialog = new MyDatePickerDialog(mContext, 3, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
				Year = year;
				Month = monthOfYear;
				Day = dayOfMonth;
				String my = "";
				if(monthOfYear < 9){
					my = "0"+(monthOfYear+1);
				}else{
					my = (monthOfYear+1)+"";
				}
				String dy = "";
				if(dayOfMonth < 10){
					dy="0"+dayOfMonth;
				}else{
					dy=dayOfMonth+"";
				}
				date_str = year+"-"+my+"-"+dy;
				date.setText(date_str);
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.set(Year, Month, Day);
				datePickerDialog.dismiss();
				UpdateUserInfo(3);
			}
		},Year,Month,Day);
		DatePicker datePickerView = datePickerDialog.getDatePicker();
		// The latest pickable day is yesterday. It is passed through a yyyy-MM-dd string and back,
		// which drops the time of day.
		datePickerView.setMaxDate(DateUtil.StringToDate(DateUtil.DateToString(DateUtil.addDay(new Date(), -1),"yyyy-MM-dd")).getTime());
		datePickerDialog.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen falls through silently, so no pending field changes and nothing
		// is sent.
		if(resultCode==RESULT_OK ){
			switch (requestCode) {
			// Code 1 reads the camera photo written to path. From API 24 on, the file is reached
			// through the FileProvider authority rather than a file URI.
			case 1:
				UIHelper.showLoadingDialog(mContext);
				try {
					File picture = new File(path);
					Uri uri = null;
					if(Build.VERSION.SDK_INT >= 24){
						uri = FileProvider.getUriForFile(MineUserInfoActivity.this, "com.cyveno.doudou.fileprovider",picture);
					}else{
						uri = Uri.fromFile(picture);	
					}
					Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					// The photo is turned upright using its stored rotation degree, then
					// compressed to copepath before upload.
					int degree = ImageCompressUntil.getBitmapDegree(picture.getAbsolutePath());
					Bitmap newbitmap = ImageCompressUntil.rotateBitmapByDegree(bm, degree);
					File file = ImageCompressUntil.compressImage(newbitmap, copepath);
					uploadImage(parsePicturePath(mContext, Uri.fromFile(file)));
				} catch (Exception e) {
					// Any failure while decoding or compressing closes the loading dialog here. On
					// success it stays open until initdata finishes.
					UIHelper.ToastMessage(mContext, "图片过大，压缩损坏，请重新拍照！");
					UIHelper.closeLoadingDialog();
					e.printStackTrace();
				}
				break;
			// Code 2 is a gallery pick. It is compressed without the rotation step, and if no Uri
			// came back only the dialog is closed.
			case 2:
				UIHelper.showLoadingDialog(mContext);
				try {
					if(data.getData()!=null ){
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
			case 100:
				school_id = data.getStringExtra("school_id");
				UpdateUserInfo(5);
				break;
			case 101:
				nickname_str = data.getStringExtra("str");
				UpdateUserInfo(1);
				break;
			case 102:
				person_str = data.getStringExtra("str");
				UpdateUserInfo(4);
				break;
			}
		}
	}
	@SuppressWarnings("unchecked")
	private void UpdateUserInfo(final int type){
		UIHelper.showLoadingDialog(mContext);
		RequestParams params = new RequestParams();
		params.put("service_name","MY_PROFILE_EDIT");
		switch (type) {
		case 1:
			params.put("nickname", nickname_str);
			break;
		case 2:
			params.put("sex", sex_str);
			break;
		case 3:
			params.put("birthdate", date_str);
			break;
		case 4:
			params.put("introduce", person_str);
			break;
		case 5:
			params.put("school_id", school_id);
			break;
		default:
			break;
		}
		RequstUtil.setNameValuePair(params,mContext,BaseApplication.loginReceive);

		if (params != null) {
			CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml",params),
					new DisposeDataHandle( new DisposeDataListener() {

						@Override
						public void onSuccess(Object responseObj) {
							UIHelper.closeLoadingDialog();
							switch (type) {
								case 1:
									BaseApplication.loginReceive.nickname = nickname_str;
									break;
								case 2:
									BaseApplication.loginReceive.sex = sex_str;
									break;
								case 3:
									BaseApplication.loginReceive.birthdate = date_str;
									break;
								case 4:
									BaseApplication.loginReceive.introduce = person_str;
									break;
								case 5:
									BaseApplication.loginReceive.school_id = school_id;
									break;
							}
							// The updated login record is saved before the rows are redrawn from
							// it.
							putBean(BaseApplication.loginReceive);
							initview();
						}

						@Override
						public void onFailure(Object reasonObj) {
							UIHelper.closeLoadingDialog();
							RequstUtil.ShowError(MineUserInfoActivity.this,
									reasonObj);
						}
					}));
		}
	}
	
	@SuppressLint("NewApi")
	private void uploadImage(String uri) {
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("service_name", "PUB_UPLOADIMAGE");
		params.put("type", "3");
		params.put("business_no", BaseApplication.loginReceive.user_id);
		params.put("sessionid", BaseApplication.loginReceive.sessionid);
		params.put("user_id", BaseApplication.loginReceive.user_id);

		Map<String, String> filemap = new ArrayMap<String, String>();
		filemap.put("Filedata", uri);
		
		CommonOkHttpClient.post(CommonRequest.createImagePostRequest("http://203.0.113.10/app/service.shtml",params,filemap),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						initdata();
					}

					@Override
					public void onFailure(Object reasonObj) {
						UIHelper.closeLoadingDialog();
						OkHttpException okHttpException = (OkHttpException) reasonObj;
						UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}));
	}
	
	@Override
	public void ishavepermission(boolean falg, int operatype) {
		if(falg){
			showPicturedialog();
		}else{
			UIHelper.ToastMessage(mContext, "您已拒绝兜兜获取图片的相关权限！");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped row's degree_id becomes the sex code sent as profile type 2.
		sex_str =SexWindow.dataList.get(position).degree_id;
		menuWindow.dismiss();
		UpdateUserInfo(2);
	}
	
	@SuppressWarnings("unchecked")
	private void updateImages(String pic_ids){

		RequestParams params = new RequestParams();
		params.put("service_name","PUB_EDIT_IMAGEORDER");
		params.put("type","3");
		params.put("business_no",BaseApplication.loginReceive.user_id);
		params.put("pic_ids",pic_ids);
		RequstUtil.setNameValuePair(params,mContext,BaseApplication.loginReceive);

		CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params),
				new DisposeDataHandle(new DisposeDataListener() {
					@Override
					public void onSuccess(Object responseObj) {
						initdata();
					}

					@Override
					public void onFailure(Object reasonObj) {
						OkHttpException okHttpException = (OkHttpException) reasonObj;
						UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
					}
				}));
	}
	
	@Override
	public void onUninstallListener() {
		String pic_ids = "";
		for(int i=0;i<images_list.size();i++){
			if(!TextUtils.isEmpty(images_list.get(i).pic_id)){
				if(i!=0){
					pic_ids += ",";
				}
				pic_ids += images_list.get(i).pic_id;
			}
		}
		updateImages(pic_ids);
	}
}
