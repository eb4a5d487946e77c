/*
 * Base for the app's activities. It registers each instance with the application while it is alive
 * and offers title-bar helpers. It saves and restores the login object as JSON in shared
 * preferences. It runs runtime permission checks whose answer comes back through
 * PermissionLisiner. For pictures, showPicturedialog chooses fresh file paths in path and
 * copepath, then starts the camera (request 1) or the gallery (request 2); the subclass's
 * onActivityResult reads those paths afterwards.
 */
package com.cyveno.doudou.baseclass;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cyveno.doudou.R;
import com.cyveno.doudou.entity.LoginReceive;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity基础类
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Set in onCreate before super.onCreate; subclasses use mContext wherever a Context is needed
     * inside listeners and callbacks.
     */
    protected Context mContext;
    protected BaseApplication application;
    /**
     * 分页：refreshOrLoadMore 0 刷新，1 加载更多
     */
    public int pageNow = 1;
    /**
     * Paging state for subclasses: pageNow starts at page 1 with 10 rows per page.
     */
    public int pageSize = 10;
    public int refreshOrLoadMore = 0;

    /**
     * ALLPermissions is the union of the two groups below; pass one of these arrays to
     * checkPermission.
     */
    public String[] ALLPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public String[] LocationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public String[] LoadImagesPermissions = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * 拍照保存的路径、压缩后图片的路径
     */
    public String path;
    /**
     * Both paths are rebuilt on each showPicturedialog call from one millisecond timestamp. path
     * receives the camera's full-size photo, and copepath is where the subclass writes the
     * compressed copy.
     */
    public String copepath;

    /**
     * Request code for ActivityCompat.requestPermissions; onRequestPermissionsResult ignores every
     * other code. It does not clash with the camera's request code 1, because permission results
     * and activity results arrive through different callbacks.
     */
    private static final int REQUEST_CODE = 1;
    private static final String LOGIN_KEY = "loginReceive";
    /**
     * Listener and operatype of the latest checkPermission call. A second call before the first
     * answer arrives overwrites both, so only one request should be pending at a time.
     */
    private PermissionLisiner permissionLisiner;
    private int operatype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so both are already set for anything the superclass runs
        // while restoring state. addActivity here is paired with removeActivity in onDestroy.
        mContext = this;
        application = (BaseApplication) getApplication();
        super.onCreate(savedInstanceState);
        application.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        application.removeActivity(this);
        super.onDestroy();
    }

    /**
     * 标题栏：标题，返回键关闭当前界面
     */
    public void initTitile(String title) {
        // Both views are optional: layouts lacking the title or back id are skipped instead of
        // failing.
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void initTitileRightImage(int drawable) {
        // Unlike initTitile there is no null check, so the layout must contain right_image (and
        // right_text for the two methods below).
        ImageView rightImage = (ImageView) findViewById(R.id.right_image);
        rightImage.setImageResource(drawable);
        rightImage.setVisibility(View.VISIBLE);
    }

    public void initTitileRightText(String text) {
        TextView rightText = (TextView) findViewById(R.id.right_text);
        rightText.setText(text);
        rightText.setVisibility(View.VISIBLE);
    }

    public void initTitileRightTextColor(int color) {
        TextView rightText = (TextView) findViewById(R.id.right_text);
        // color is a resource id, resolved to an actual color through getResources().getColor.
        rightText.setTextColor(getResources().getColor(color));
    }

    /**
     * 按钮文字加粗
     */
    public void setTitleStyle(TextView textView) {
        textView.getPaint().setFakeBoldText(true);
    }

    /**
     * 读取保存的登录信息
     */
    public void getLoginBean() {
        // Mode 0 is MODE_PRIVATE. The empty default means nothing was saved, and then the static
        // loginReceive and the login flags are left as they are.
        String json = getSharedPreferences("login.db", 0).getString(LOGIN_KEY, "");
        if (!TextUtils.isEmpty(json)) {
            BaseApplication.loginReceive = new Gson().fromJson(json, LoginReceive.class);
            application.USER_LOGINING = true;
            application.school_id = BaseApplication.loginReceive.school_id;
        }
    }

    /**
     * 保存登录信息
     */
    public void putBean(LoginReceive loginReceive) {
        SharedPreferences.Editor editor = getSharedPreferences("login.db", 0).edit();
        editor.putString(LOGIN_KEY, new Gson().toJson(loginReceive));
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * 清除登录信息
     */
    public void cleanBean() {
        SharedPreferences.Editor editor = getSharedPreferences("login.db", 0).edit();
        // clear removes every key in login.db, not just LOGIN_KEY.
        editor.clear();
        editor.commit();
    }

    /**
     * 权限检测，结果通过 ishavepermission(是否全部允许, operatype) 返回
     */
    public void checkPermission(String[] permissions, int operatype, PermissionLisiner permissionLisiner) {
        this.permissionLisiner = permissionLisiner;
        this.operatype = operatype;
        // Below API 23 permissions are granted at install, so the list stays empty and the
        // listener is called at once with true. Otherwise only permissions not yet granted are
        // requested. Example: LoadImagesPermissions with CAMERA already granted asks only for the
        // two storage permissions.
        List<String> list = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(permission);
                }
            }
        }
        if (list.size() == 0) {
            permissionLisiner.ishavepermission(true, operatype);
        } else {
            ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE && permissionLisiner != null) {
            // An empty grantResults (an interrupted request) starts as false; otherwise a single
            // denial makes the whole answer false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            permissionLisiner.ishavepermission(granted, operatype);
        }
    }

    /**
     * 权限回调接口
     */
    public interface PermissionLisiner {
        /**
         * falg is true only when every requested permission is granted; operatype comes back
         * unchanged, so one listener can serve several checks.
         */
        void ishavepermission(boolean falg, int operatype);
    }

    /**
     * 拍照 / 从相册选择：拍照 requestCode 1（图片存到 path），相册 requestCode 2
     */
    public void showPicturedialog() {
        // From API 24 on, or when there is no external cache dir, the internal cache dir is used.
        // On API 24+ this is the dir the FileProvider paths must cover for getUriForFile to
        // succeed.
        File dir = Build.VERSION.SDK_INT >= 24 || getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir();
        // One timestamp names both files, e.g. IMG_<t>.jpg and COPE_<t>.jpg, so each call gets a
        // new pair.
        long time = System.currentTimeMillis();
        path = new File(dir, "IMG_" + time + ".jpg").getAbsolutePath();
        copepath = new File(dir, "COPE_" + time + ".jpg").getAbsolutePath();

        final Dialog dialog = new Dialog(this, R.style.common_dialog_style);
        dialog.setContentView(R.layout.select_photos_dialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.findViewById(R.id.photograph).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                File file = new File(path);
                Uri uri;
                if (Build.VERSION.SDK_INT >= 24) {
                    uri = FileProvider.getUriForFile(BaseActivity.this, "com.cyveno.doudou.fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, 1);
            }
        });
        dialog.findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                // Request code 2; the picked image's URI comes back in the result Intent's data,
                // not in path.
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 2);
            }
        });
        dialog.findViewById(R.id.cansole).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uri（Uri.fromFile）转本地文件路径
     */
    public String parsePicturePath(Context context, Uri uri) {
        // Only correct for file: URIs such as the ones Uri.fromFile produces; the path of a
        // content: URI is not a file system path.
        return uri.getPath();
    }

    /**
     * 是否安装了微信
     */
    public boolean isWebchatAvaliable() {
        try {
            // NameNotFoundException is the only signal that the package is absent.
            getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 分享微信朋友圈
     */
    public void setShare(Context context, String title, String text, String link_url, String imgurl) {
        // Shares a web page card (title, text, link and image URL) through ShareSDK's
        // WechatMoments platform.
        Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setUrl(link_url);
        shareParams.setText(text);
        shareParams.setTitle(title);
        shareParams.setImageUrl(imgurl);
        weixin.share(shareParams);
    }
}
