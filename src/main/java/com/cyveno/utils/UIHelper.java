/*
 * Static UI helpers: toasts, one shared loading dialog, external-link handling, activity launching
 * and input filters, plus device and location queries. loadingDialog and noToast are static slots
 * that hold at most one instance each. The show and add methods close the previous instance first,
 * and the close methods clear the slot. The dialog keeps the Activity it was built with until
 * closeLoadingDialog runs.
 */
package com.cyveno.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.index.Info.School;

import java.util.List;

/**
 * 界面工具：提示、加载框、跳转等
 */
public class UIHelper {

    private static Dialog loadingDialog;
    private static Toast noToast;

    public static void ToastMessage(Context context, String msg) {
        // A null context shows nothing instead of throwing.
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void ToastMessageLong(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 列表无数据提示，closeNoToast() 关闭
     */
    public static void addToast(Context context, String msg) {
        // Cancelling the previous toast first leaves only the latest empty-list message on screen.
        closeNoToast();
        noToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        noToast.setGravity(Gravity.CENTER, 0, 0);
        noToast.show();
    }

    public static void closeNoToast() {
        if (noToast != null) {
            noToast.cancel();
            noToast = null;
        }
    }

    /**
     * 网页里的链接不属于本页所在的网站（或不是 http/https）时交给系统浏览器打开并返回 true，
     * 这样只有本站网页留在带 obj 接口的 WebView 里
     */
    public static boolean openOtherSite(Context context, String page, String link) {
        Uri from = Uri.parse(page);
        Uri to = Uri.parse(link);
        // The link stays only when the page has a host, the link's host matches it ignoring case,
        // and the link is http or https. For example, a mailto or tel link, or any link from a
        // page without a host, goes out.
        if (from.getHost() != null && from.getHost().equalsIgnoreCase(to.getHost())
                && ("http".equalsIgnoreCase(to.getScheme()) || "https".equalsIgnoreCase(to.getScheme()))) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, to));
        } catch (ActivityNotFoundException e) {
            ToastMessage(context, "网页不存在！");
        }
        return true;
    }

    public static void showLoadingDialog(Context context) {
        showLoadingDialog(context, "加载中...");
    }

    public static void showLoadingDialog(Context context, String msg) {
        // Closing first keeps a single dialog. A non-Activity context or a finishing Activity is
        // skipped, because a Dialog needs a live Activity window.
        closeLoadingDialog();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
        loadingDialog = new Dialog(context, R.style.loading_dialog);
        // Back can still cancel it, since only touch-outside is turned off.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(view);
        loadingDialog.show();
    }

    public static void closeLoadingDialog() {
        if (loadingDialog != null) {
            // dismiss can throw once the owning window is gone. The error is printed and the slot
            // is still cleared.
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog = null;
        }
    }

    public static void startActivity(Context context, Class<?> cls) {
        startActivity(context, cls, null);
    }

    public static void startActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name. Returns 0 when the resource
        // is absent.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 版本名称
     */
    public static String getCurrentVersion(Context context) {
        // Any lookup failure returns an empty string instead of throwing.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 离当前位置最近的学校ID
     */
    public static String getShooldID(double lon, double lat, List<School> schools) {
        String school_id = "";
        double min = Double.MAX_VALUE;
        if (schools != null) {
            for (School school : schools) {
                try {
                    // Coordinates are strings. A school whose coordinate is null or not numeric is
                    // skipped through the catch.
                    double slat = Math.toRadians(Double.parseDouble(school.latitude));
                    double slon = Math.toRadians(Double.parseDouble(school.longitude));
                    double rlat = Math.toRadians(lat);
                    double a = Math.sin((slat - rlat) / 2);
                    double b = Math.sin((slon - Math.toRadians(lon)) / 2);
                    // Haversine term, which grows with great-circle distance, so comparing it
                    // directly finds the nearest school. For example, from a point on the equator,
                    // a school 1 degree east scores sin²(0.5°) ≈ 7.6e-5 and one 2 degrees east
                    // about 3.0e-4.
                    double distance = a * a + Math.cos(slat) * Math.cos(rlat) * b * b;
                    // Strict less-than keeps the first school on a tie. With no valid school the
                    // result stays empty.
                    if (distance < min) {
                        min = distance;
                        school_id = school.schoolId;
                    }
                } catch (Exception e) {
                    // 坐标无效，跳过
                }
            }
        }
        return school_id;
    }

    public static boolean isNetConnet(Context context) {
        // A null manager and no active network both count as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setEditMaxLengh(EditText editText, int length) {
        // Replaces any filters already on the field.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * 输入数值不能大于 max
     */
    public static void setEditMaxPrice(EditText editText, final int min, final int max) {
        // Replaces any filters already set, including one from setEditMaxLengh.
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rebuilds the text as it would look after the edit, so a paste or an insertion
                // mid-text is checked whole. For example, with max 100, typing 0 after 10 gives
                // 100 and is kept, while typing another 0 gives 1000 and is rejected.
                String value = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                try {
                    if (Double.parseDouble(value) > max) {
                        // An empty result drops the inserted text and leaves the field unchanged.
                        return "";
                    }
                } catch (NumberFormatException e) {
                    // 空或不是数字，不限制
                }
                // null accepts the edit as typed.
                return null;
            }
        }});
    }
}
