/*
 * Lets a user rate the other party of an order and write a review: it shows the order's goods and
 * counterpart, collects a rank of 1 to 5 plus text, manages up to ten attached photos, and posts
 * the review. onCreate reads the serialized order and the buyOrSell flag from the Intent, fills
 * the header from that order, then sends two posts: one for order details, used only by the
 * user-detail click, and one for photos already attached to the order. Photos live in image_ids,
 * the same list the grid adapter displays; while there are fewer than ten, a trailing entry with
 * an empty pic_id acts as an add button. Tapping it runs a permission check whose callback calls
 * showPicturedialog, and the shot or picked image returns in onActivityResult with request code 1
 * or 2, is compressed, uploaded and inserted at the tapped position. Tapping a real photo opens a
 * preview whose delete action removes it on the server and then from the list.
 */
package com.cyveno.doudou.ui.mine.order;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.cyveno.doudou.ui.mine.order.info.MineOrder;
import com.cyveno.doudou.ui.mine.order.info.MineOrderDetail;
import com.cyveno.doudou.view.NoScrollGridView;
import com.cyveno.doudou.view.PublicDialog;
import com.cyveno.doudou.view.PublicPhoneViewDialog;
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

public class EvaluateGoodsActivity extends BaseActivity implements BaseActivity.PermissionLisiner {
    /**
     * Also sent as the is_order extra when goods details are opened from here, so that screen can
     * tell where it was started from.
     */
    public static final String TAG = "EValuateGoodsActivity";

    @ViewInject(R.id.bad_ji)
    private TextView bad_ji;//非常差
    @ViewInject(R.id.bad)
    private TextView bad;//差
    @ViewInject(R.id.yiban)
    private TextView yiban;//一般
    @ViewInject(R.id.good)
    private TextView good;//好
    @ViewInject(R.id.good_ji)
    private TextView good_ji;//非常好

    @ViewInject(R.id.goods_name)
    private TextView goods_name;

    @ViewInject(R.id.goods_image)
    private ImageView goods_image;

    @ViewInject(R.id.goods_price)
    private TextView goods_price;

    @ViewInject(R.id.nickname)
    private TextView nickname;

    @ViewInject(R.id.link_seller)
    private TextView link_seller;

    @ViewInject(R.id.user_head)
    private ImageView user_head;

    @ViewInject(R.id.evaluate_content)
    private EditText evaluate_content;

    @ViewInject(R.id.evaluate)
    private TextView evaluate;

    /**
     * Index of the grid cell tapped last. The preview dialog opens at this index, and an uploaded
     * photo is inserted here, which places it just before the add button.
     */
    private int pt = 0;
    /**
     * Read from the Intent in onCreate and used without a null check by initdata, the click
     * handler and the upload paths, so an order extra is required.
     */
    private MineOrder order; // 订单信息
    /**
     * Filled asynchronously by the order-info request and null until it returns; only the
     * user_layout click reads it.
     */
    private MineOrderDetail orderdetail; // 订单信息
    /**
     * Rank sent as degree in the review. It stays 4 unless one of the five rank views is tapped.
     */
    private String rank_id = "4";
    private String evaluate_str;
    private ImageUtil imageUtil;

    @ViewInject(R.id.images_gv)
    private NoScrollGridView images_gv;
    private LoadImageAdapter goodsadapter;
    /**
     * Photo entries shown by the grid adapter, at most ten, with an empty-pic_id placeholder at
     * the end while there is room. Upload and delete callbacks change this list in place, so its
     * order matches the grid cells.
     */
    private List<ImageInfo> image_ids;
    /**
     * "1" means the current user is the buyer. It is sent as buyorsell in the requests and chooses
     * the contact label.
     */
    private String buyOrSell="";
    public final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_order_evaluate);
        // Views must be injected before initview writes to them.
        ViewUtils.inject(this);
        this.imageUtil = new ImageUtil(mContext);
        // The order must be read before initview and initdata, because both dereference it.
        this.order = (MineOrder) getIntent().getSerializableExtra("order");
        this.buyOrSell = getIntent().getStringExtra("buyOrSell");
        // Starts empty so the list exists before either network callback runs.
        this.image_ids = new ArrayList<>();
        initview();
        initdata();
    }

    /**
     * Keeps the grid from taking focus when the screen resumes, so the page is not pulled onto the
     * grid.
     */
    @Override
    protected void onResume() {
        super.onResume();
        images_gv.setFocusable(false);
        // Clearing focusable alone would not stop the grid from taking focus on touch, so
        // touch-mode focus is turned off as well.
        images_gv.setFocusableInTouchMode(false);
    }

    /**
     * 获取后台载入数据
     */
    private void initdata() {
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_ORDER_ORDER_INFO");
        params.put("order_no", this.order.order_no);
        params.put("buyorsell", this.buyOrSell);
        // Adds the login identity fields from loginReceive to the request before it is posted.
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    // Only stored. The header was already filled from the Intent's order, so this
                    // result matters only to the user_layout click.
                    orderdetail = (MineOrderDetail) responseObj;
                }

                @Override
                public void onFailure(Object reasonObj) {
                    RequstUtil.ShowError(EvaluateGoodsActivity.this, reasonObj);
                }
            }, MineOrderDetail.class));
        }

        RequestParams imageParams = new RequestParams();
        imageParams.put("service_name", "PUB_GETIMAGE");
        // Type 8 with the order number as business_no fetches the photos already attached to this
        // order. Uploads use type 6.
        imageParams.put("type", "8");
        imageParams.put("business_no", this.order.order_no);
        RequstUtil.setNameValuePair(imageParams, mContext, BaseApplication.loginReceive);
        CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", imageParams), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                ImageInfoUtil util = (ImageInfoUtil) responseObj;
                if (util != null) {
                    // A response without pic_list keeps the current empty list, so the grid shows
                    // just the add button.
                    if (util.pic_list != null)
                        image_ids = util.pic_list;
                    initimage();
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                // On failure the grid still gets built, starting from an empty list that will hold
                // only the placeholder.
                image_ids = new ArrayList<>();
                initimage();
            }
        }, ImageInfoUtil.class));
    }

    /**
     * 载入图片适配器
     */
    private void initimage() {
        // Adds the add-button entry only while there is room. Ten existing photos give a full grid
        // with no placeholder.
        if (image_ids.size() < 10) {
            // The placeholder has an empty pic_id, which is how the click handler and UpdatePic
            // tell it apart; its URL field holds a drawable resource id as a string.
            image_ids.add(new ImageInfo("", String.valueOf(R.drawable.content_photograph)));
        }
        goodsadapter = new LoadImageAdapter(mContext, image_ids);
        images_gv.setAdapter(goodsadapter);
        images_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                pt = position;
                ImageInfo info = image_ids.get(position);
                // A non-empty pic_id means a real photo, which gets a preview. Otherwise it is the
                // add button, and picking starts with the permission check that ends in
                // ishavepermission.
                if (!TextUtils.isEmpty(info.pic_id)) {
                    showPicDialog(image_ids);
                } else {
                    // Operate type 1 comes back as the operateType argument of ishavepermission.
                    checkPermission(LoadImagesPermissions, 1, EvaluateGoodsActivity.this);
                }
            }
        });
    }

    private void showPicDialog(List<ImageInfo> image_ids) {
        // The preview gets the whole list and the tapped index pt, so it opens on the photo that
        // was tapped.
        final PublicPhoneViewDialog dialog = new PublicPhoneViewDialog(mContext, image_ids, pt);
        dialog.setOnCancelClick(new PublicPhoneViewDialog.OnCancelClick() {
            @Override
            public void cancelClick(String pic_id) {
                // The preview's cancel action is the delete path: it asks for confirmation with
                // the pic_id being shown, then closes the preview.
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
                // Deletion happens only after the user confirms; dismissing the dialog leaves the
                // photo alone.
                UpdatePic(pic_id);
            }
        });
        dialog.show();
    }

    /**
     * Despite the name, this deletes a photo: PUB_EDITIMAGE with oper_flag 1 and the pic_id. The
     * list changes only after the server succeeds.
     */
    private void UpdatePic(final String pic_id) {
        RequestParams params = new RequestParams();
        params.put("service_name", "PUB_EDITIMAGE");
        params.put("type", "5");
        params.put("oper_flag", "1");
        params.put("pic_id", pic_id);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    // If the last entry holds a real photo, the list is full with no placeholder,
                    // so one is appended before removing. For example, ten photos become eleven
                    // entries and then ten again, the last being the add button.
                    if (!TextUtils.isEmpty(image_ids.get(image_ids.size() - 1).pic_id)) {
                        image_ids.add(new ImageInfo("", String.valueOf(R.drawable.content_photograph)));
                    }
                    ImageInfo info = null;
                    // The photo is found by pic_id, not by pt, because the confirmation dialog can
                    // outlive later taps that change pt.
                    for (ImageInfo img : image_ids) {
                        if (img.pic_id.equals(pic_id)) {
                            info = img;
                            break;
                        }
                    }
                    if (info != null) {
                        image_ids.remove(info);
                    }
                    // The adapter holds image_ids itself, so a refresh is enough here. No new
                    // adapter is needed.
                    goodsadapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    RequstUtil.ShowError(EvaluateGoodsActivity.this, reasonObj);
                }
            }));
        }
    }

    /**
     * 初始化一些展示控件
     */
    private void initview() {
        initTitile("评价宝贝");
        setTitleStyle(evaluate);
        if (this.order != null) {
            nickname.setText(order.opposite_nickname);
            // Head and cover paths from the order are appended to the image-show URL as its file
            // parameter.
            imageUtil.displayHead(user_head, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.opposite_headphoto_url);
            imageUtil.displayRadius(goods_image, "http://203.0.113.10/pub/pic_show.jsp?file=" + order.goods_cover_url, mContext);
            // Title in bold and description in normal weight, joined by four non-breaking space
            // entities, then rendered through Html.fromHtml.
            String title = "<b><tt>" + order.goods_title + "</tt></b>&nbsp&nbsp&nbsp&nbsp<tt>" + order.goods_desc + "</tt>";
            goods_name.setText(Html.fromHtml(title));
            // deal_price must parse as a double, or parseDouble throws while the screen is being
            // set up.
            goods_price.setText(DecimalUtil.DoublePrice(Double.parseDouble(order.deal_price)));
        }
        // The current user's role decides which party the contact button names: buyer ("1")
        // contacts the seller, anything else contacts the buyer.
        if (buyOrSell.equals("1")) {
            link_seller.setText("联系卖家");
        } else {
            link_seller.setText("联系买家");
        }
    }

    /**
     * 所有按钮点击事件相关方法
     *
     * @param view
     */
    @OnClick({R.id.link_seller, R.id.evaluate, R.id.user_layout, R.id.goods_layout,
            R.id.bad_ji, R.id.bad, R.id.yiban, R.id.good, R.id.good_ji
    })
    private void OnClick(final View view) {
        switch (view.getId()) {
            case R.id.link_seller://联系卖家
                Bundle bundle1 = new Bundle();
                // Chat with the other party uses the opposite-user fields of the Intent's order,
                // plus the current user's nickname and photo from loginReceive.
                bundle1.putString("username", order.opposite_easemob_username);
                bundle1.putString("linkname", order.opposite_nickname);
                bundle1.putString("user_head", order.opposite_headphoto_url);
                bundle1.putString("myname", BaseApplication.loginReceive.nickname);
                bundle1.putString("my_head", BaseApplication.loginReceive.mypic_url);
                UIHelper.startActivity(mContext, InfoActivity.class, bundle1);
                break;
            case R.id.evaluate://评价
                // The text is read at tap time and sent as it is, including an empty string. The
                // rank is whatever rank_id holds at that moment.
                evaluate_str = evaluate_content.getText().toString();
                sendrequest();
                break;
            case R.id.user_layout://用户详情
                // The user-detail screen needs the opposite_userid from the order-info response,
                // so taps before that response arrives do nothing.
                if (orderdetail == null) break; // 订单详情尚未返回
                Bundle bundle = new Bundle();
                bundle.putString("userid", orderdetail.opposite_userid);
                bundle.putString("nickname", orderdetail.opposite_nickname);
                bundle.putString("easemob_username", orderdetail.opposite_easemob_username);
                bundle.putString("head_pic_url", orderdetail.opposite_headphoto_url);
                UIHelper.startActivity(mContext, UserDetailActivity.class, bundle);
                break;
            case R.id.goods_layout://商品详情
                Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                intent.putExtra("goods_id", order.goods_id);
                intent.putExtra("is_order", TAG);
                startActivity(intent);
                break;
            case R.id.bad_ji://非常差
                // Each rank view stores its level as a string for the request and passes the same
                // number to changeevaluate to redraw the icons.
                rank_id = "1";
                changeevaluate(Integer.parseInt(rank_id));
                break;
            case R.id.bad://差
                rank_id = "2";
                changeevaluate(Integer.parseInt(rank_id));
                break;
            case R.id.yiban://一般
                rank_id = "3";
                changeevaluate(Integer.parseInt(rank_id));
                break;
            case R.id.good://好
                rank_id = "4";
                changeevaluate(Integer.parseInt(rank_id));
                break;
            case R.id.good_ji://非常好
                rank_id = "5";
                changeevaluate(Integer.parseInt(rank_id));
                break;
        }
    }

    /**
     * 根据评价等级切换各评价项的图标
     *
     * @param rank
     */
    private void changeevaluate(int rank) {
        Drawable graydrawable = ContextCompat.getDrawable(mContext, R.drawable.content_icon_evaluation_normal);
        // setCompoundDrawables draws nothing unless bounds are set, so each drawable gets its size
        // here. One instance of each colour is shared by all five views.
        graydrawable.setBounds(0, 0, graydrawable.getIntrinsicWidth(), graydrawable.getMinimumHeight());
        Drawable orangedrawable = ContextCompat.getDrawable(mContext, R.drawable.content_icon_evaluation);
        orangedrawable.setBounds(0, 0, orangedrawable.getIntrinsicWidth(), orangedrawable.getMinimumHeight());
        // With the ranks 1 to 5 passed from OnClick, this test is never true, so bad_ji is always
        // orange.
        if (rank < 1) {
            bad_ji.setCompoundDrawables(null, graydrawable, null, null);
        } else {
            bad_ji.setCompoundDrawables(null, orangedrawable, null, null);
        }
        if (rank < 2) {
            bad.setCompoundDrawables(null, graydrawable, null, null);
        } else {
            bad.setCompoundDrawables(null, orangedrawable, null, null);
        }
        if (rank < 3) {
            yiban.setCompoundDrawables(null, graydrawable, null, null);
        } else {
            yiban.setCompoundDrawables(null, orangedrawable, null, null);
        }
        if (rank < 4) {
            good.setCompoundDrawables(null, graydrawable, null, null);
        } else {
            good.setCompoundDrawables(null, orangedrawable, null, null);
        }
        if (rank < 5) {
            good_ji.setCompoundDrawables(null, graydrawable, null, null);
        } else {
            good_ji.setCompoundDrawables(null, orangedrawable, null, null);
        }
    }

    /**
     * Posts the review: role, order number, rank as degree and the text. The loading dialog shown
     * here is closed by both callbacks.
     */
    private void sendrequest() {
        UIHelper.showLoadingDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("service_name", "MY_ORDER_EVALUATE");
        params.put("buyorsell", buyOrSell);
        params.put("order_no", order.order_no);
        params.put("degree", rank_id);
        params.put("content", evaluate_str);
        RequstUtil.setNameValuePair(params, mContext, BaseApplication.loginReceive);
        if (params != null) {
            CommonOkHttpClient.post(CommonRequest.createPostRequest("http://203.0.113.10/app/service.shtml", params), new DisposeDataHandle(new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj) {
                    UIHelper.closeLoadingDialog();
                    UIHelper.ToastMessage(mContext, "操作成功！");
                    // RESULT_OK tells the calling screen the order was reviewed. The finish screen
                    // then opens with type 2 and the goods cover, and this screen finishes.
                    setResult(RESULT_OK);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 2);
                    bundle.putString("image_url", order.goods_cover_url);
                    UIHelper.startActivity(mContext, ComfrimFinishActivity.class, bundle);
                    finish();
                }

                @Override
                public void onFailure(Object reasonObj) {
                    UIHelper.closeLoadingDialog();
                    RequstUtil.ShowError(EvaluateGoodsActivity.this, reasonObj);
                }
            }));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results do nothing. Request code 1 is the camera and 2 is the album.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:// 调用相机拍照
                    UIHelper.showLoadingDialog(mContext);
                    Uri selectedUri = null;
                    try {
                        // path is not declared in this class, so it comes from BaseActivity; the
                        // camera is expected to have written the photo there.
                        File picture = new File(path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            //通过FileProvider创建一个content类型的Uri(android 7.0需要这样的方法跨应用访问)
                            selectedUri = FileProvider.getUriForFile(this, "com.cyveno.doudou.fileprovider", picture);
                        } else {
                            selectedUri = Uri.fromFile(picture);
                        }
                        // Loads the whole image as a bitmap. Out-of-memory errors are not
                        // Exceptions, so only exceptions reach the catch block's toast.
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedUri);
                        int degree = ImageCompressUntil.getBitmapDegree(picture.getAbsolutePath());
                        // Rotates by the degree ImageCompressUntil reads from the file, then
                        // compresses into copepath, and that compressed file is what gets
                        // uploaded.
                        bm = ImageCompressUntil.rotateBitmapByDegree(bm, degree);
                        File file = ImageCompressUntil.compressImage(bm, copepath);
                        String picturePath = parsePicturePath(mContext, Uri.fromFile(file));
                        uploadImage(picturePath);
                    } catch (Exception e) {
                        UIHelper.ToastMessage(mContext, "图片过大，压缩损坏，请重新拍照！");
                        UIHelper.closeLoadingDialog();
                        e.printStackTrace();
                    }
                    break;
                case 2:// 本地相册
                    UIHelper.showLoadingDialog(mContext);
                    try {
                        if (data.getData() != null) {
                            // This reuses selectedUri from the camera case: Java scopes
                            // switch-case locals to the whole switch, and the assignment here
                            // gives it a value.
                            selectedUri = data.getData();
                            Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedUri);
                            File file = ImageCompressUntil.compressImage(bm, copepath);
                            String picturePath = parsePicturePath(mContext, Uri.fromFile(file));
                            uploadImage(picturePath);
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
     * 照片上传
     *
     * @param uploadFile
     */
    @SuppressLint("NewApi")
    private void uploadImage(String uploadFile) {
        UIHelper.showLoadingDialog(mContext);
        // Unlike the other requests, the session and user fields are put in by hand instead of
        // through setNameValuePair, because this is a multipart image request.
        Map<String, String> params = new ArrayMap<>();
        params.put("service_name", "PUB_UPLOADIMAGE");
        params.put("type", "6");
        params.put("business_no", order.order_no);
        params.put("sessionid", BaseApplication.loginReceive.sessionid);
        params.put("user_id", BaseApplication.loginReceive.user_id);
        Map<String, String> fileMap = new ArrayMap<>();
        // The image goes as the multipart part Filedata, read from the local path.
        fileMap.put("Filedata", uploadFile);
        CommonOkHttpClient.post(CommonRequest.createImagePostRequest("http://203.0.113.10/app/service.shtml", params, fileMap), new DisposeDataHandle(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                UIHelper.closeLoadingDialog();
                try {
                    JSONObject jsonObject = JsonUtils.getJsonObject(responseObj.toString());
                    ImageInfo info = new ImageInfo();
                    info.pic_id = jsonObject.optString("pic_id");
                    info.pic_url = jsonObject.optString("pic_url");
                    // Inserting at pt puts the new photo where the placeholder was and shifts it
                    // right. For example, 9 photos plus placeholder at 9 become 11 entries, and
                    // removing index 10 drops the placeholder, leaving ten photos.
                    image_ids.add(pt, info);
                    if (image_ids.size() > 10) {
                        image_ids.remove(10);
                    }
                    // A new adapter is built from the list, which also makes the grid redraw from
                    // position 0.
                    goodsadapter = new LoadImageAdapter(mContext, image_ids);
                    images_gv.setAdapter(goodsadapter);
                } catch (OkHttpException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                UIHelper.closeLoadingDialog();
                // The failure object is assumed to be an OkHttpException so its message can be
                // shown.
                OkHttpException okHttpException = (OkHttpException) reasonObj;
                UIHelper.ToastMessage(mContext, okHttpException.getEmsg());
            }
        }));
    }

    @Override
    public void ishavepermission(boolean ishave, int operateType) {
        if (ishave) {
            showPicturedialog();
        } else {
            UIHelper.ToastMessage(mContext, "您已拒绝兜兜获取图片的相关权限！");
        }
    }
}
