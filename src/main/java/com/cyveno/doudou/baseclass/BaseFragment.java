/*
 * Abstract base for fragments. Subclasses implement initView, which onCreateView calls before
 * returning whatever initView left in mView as the fragment's view. It also holds paging fields, a
 * translucent status bar helper and a WeChat Moments share helper through ShareSDK. It runs a
 * runtime permission flow: checkPermission stores the permissions and listener, and checkInfo
 * collects those not yet granted. Then it either reports true at once or requests them, and
 * onRequestPermissionsResult delivers the outcome to the same listener.
 */
package com.cyveno.doudou.baseclass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cyveno.doudou.R;
import com.cyveno.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    private List<String> mPermissionList;
    /**
     * Paging starts at page 1 with 10 items per page. refreshOrLoadMore holds refresh (0) or
     * loadMore (1).
     */
    public int pageNow = 1;
    public int pageSize = 10;
    public int refreshOrLoadMore = 0;
    public static final int refresh = 0;
    public static final int loadMore = 1;
    /**
     * Only results carrying this request code reach the listener. Other codes fall to the default
     * branch and are ignored.
     */
    private static final int REQUEST_CODE = 1;
    private PermissionLisiner permissionLisiner;
    private String[] permissions;
    public String[] LocationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Reset to true by each checkPermission call, then overwritten with the grant outcome when a
     * result arrives.
     */
    boolean mShowRequestPermission = true;//权限请求标识

    protected Context mContext;
    protected BaseApplication mApplication;
    protected Activity mActivity;
    protected View mView;

    /**
     * 屏幕宽度
     */
    protected int mScreenWidth;
    /**
     * 屏幕高度
     */
    protected int mScreenHeight;
    /**
     * 分辨率密度
     */
    protected float mDensity;

    /**
     * A fragment is not attached while it is constructed, so getActivity() returns null here.
     * mContext stays null and the screen metrics stay 0 until onCreateView.
     */
    public BaseFragment() {
        mContext = getActivity();
        mApplication = BaseApplication.getInstance();
    }

    /**
     * Reads the display metrics from the given activity, so activity must be non-null.
     */
    public BaseFragment(Activity activity, Context context) {
        this.mActivity = activity;
        this.mContext = context;
        mApplication = BaseApplication.getInstance();

        // 获取屏幕宽高以及分辨率密度
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        this.mScreenWidth = metric.widthPixels;
        this.mScreenHeight = metric.heightPixels;
        this.mDensity = metric.density;
    }

    public BaseFragment(BaseApplication application, Activity activity,
                        Context context) {
        this.mApplication = application;
        this.mActivity = activity;
        this.mContext = context;

        // 获取屏幕宽高以及分辨率密度
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        this.mScreenWidth = metric.widthPixels;
        this.mScreenHeight = metric.heightPixels;
        this.mDensity = metric.density;
    }

    protected abstract void initView();

    public void setChenJinStatusBar(RelativeLayout titleLayout) {
        if (UIHelper.getAndroidSDKVersion() >= 19) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup.LayoutParams linearParams = titleLayout
                    .getLayoutParams(); // 取控件当前的布局参数
            // Height becomes status bar height plus the title dimension in pixels, for example 24
            // + 48 = 72.
            linearParams.height = (int) (UIHelper.getStatusBarHeight(getActivity()) + getResources()
                    .getDimension(R.dimen.activity_title_height));// 控件的高设为状态栏高度加标题栏高度
            titleLayout.setLayoutParams(linearParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwrites any constructor-supplied context and activity with the host activity before
        // initView runs.
        mContext = getActivity();
        mActivity = getActivity();
        initView();
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 分享微信朋友圈
     */
    public void setShare(String imgurl, String title, String conter, String link_url) {
        //微信朋友圈
        Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);

        // Shares as a web page with link, text, title and image. No result listener is set here.
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setShareType(Platform.SHARE_WEBPAGE);
        shareParams.setUrl(link_url);

        shareParams.setText(conter);
        shareParams.setTitle(title);
        shareParams.setImageUrl(imgurl);

        weixin.share(shareParams);
    }

    /**
     * 权限检测
     *
     * @param permissions       权限
     * @param permissionLisiner
     */
    protected void checkPermission(String[] permissions, PermissionLisiner permissionLisiner) {
        // Calling this again before a result arrives replaces the stored permissions and listener,
        // so the earlier listener is never called.
        this.permissions = permissions;
        this.permissionLisiner = permissionLisiner;
        mShowRequestPermission = true;
        checkInfo();
    }

    /**
     * 检测应用需要的权限信息
     */
    private void checkInfo() {
        // Below API 23, permissions are granted at install, so true is reported without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // Uses mContext, so this needs a non-null context, which onCreateView sets.
                if (ContextCompat.checkSelfPermission(mContext, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }
            if (mPermissionList.size() == 0) {
                permissionLisiner.ishavepermission(true);
            } else {
                requestPermission();
            }
        } else {
            permissionLisiner.ishavepermission(true);
        }
    }

    /**
     * 动态权限请求
     */
    private void requestPermission() {
        // Only the missing permissions are requested. For example, with coarse location granted
        // and fine location missing, only fine location is asked for.
        String[] request = mPermissionList.toArray(new String[mPermissionList.size()]);
        // Fragment.requestPermissions delivers the answer to this fragment's
        // onRequestPermissionsResult with REQUEST_CODE.
        requestPermissions(request, REQUEST_CODE);
    }

    /**
     * 动态权限请求返回结果信息
     * 回调方法
     */
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE:
                // Stops at the first denied permission and reports false. Otherwise it reports
                // true. An empty result (the dialog was interrupted) reports false.
                mShowRequestPermission = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        mShowRequestPermission = false;
                        break;
                    } else {
                        mShowRequestPermission = true;
                    }
                }
                // The listener is the one stored by the most recent checkPermission call.
                permissionLisiner.ishavepermission(mShowRequestPermission);

                break;
            default:
                break;
        }
    }

    /**
     * 权限回调接口
     */
    public interface PermissionLisiner {
        /**
         * Receives true when every requested permission is granted or none were missing, and false
         * otherwise.
         */
        void ishavepermission(boolean b);
    }
}
