/*
 * Application subclass that sets up the process once at start. On API 24 and later it rebuilds the
 * StrictMode VM policy, then initializes the Baidu map SDK and two Hyphenate chat clients, sets
 * ProjectLog's debug flag, publishes itself as the static instance and caches the screen size.
 * After that it serves as a process-wide store. It keeps a list of activities registered through
 * addActivity and removeActivity, which onTerminate and jumpToLogin finish, and a server time. It
 * also caches lookup lists, with helpers that map ids to display names and return an empty string
 * when a list is null or empty or has no match. Several fields are static, so they are shared
 * across the process.
 */
package com.cyveno.doudou.baseclass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.WindowManager;

import com.baidu.mapapi.SDKInitializer;
import com.cyveno.doudou.BuildConfig;
import com.cyveno.doudou.entity.LoginReceive;
import com.cyveno.doudou.entity.NewoldDegree;
import com.cyveno.doudou.entity.ReportInfo;
import com.cyveno.doudou.ui.MainActivity;
import com.cyveno.doudou.ui.index.Info.GoodsClassifyInfo;
import com.cyveno.doudou.ui.index.Info.GoodsInfo;
import com.cyveno.doudou.ui.index.Info.School;
import com.cyveno.utils.ProjectLog;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.helpdesk.easeui.UIProvider;
import com.mob.MobApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Application基础类
 */

public class BaseApplication extends MobApplication {
    /**
     * Assigned near the end of onCreate, so getInstance returns null before that point.
     */
    private static BaseApplication instance;
    /**
     * Activities stay here until removeActivity is called. onTerminate and jumpToLogin iterate
     * this list to finish them.
     */
    private List<Activity> activities = new ArrayList<Activity>();

    public int width, height;
    /**
     * Stays null until setSysDate parses a value, and getSysDate falls back to the device clock
     * until then.
     */
    public Date sysDate = null;
    public boolean USER_LOGINING = false;
    public String school_id = "";
    /**
     * Static, so the login data is shared process-wide and does not depend on which instance
     * reference is used.
     */
    public static LoginReceive loginReceive = null;
    private List<School> schoolList;
    private List<NewoldDegree> NewoldList;
    private List<GoodsClassifyInfo> goodsClassList;
    public static String is_choose_school = "";//是否选择了“我的学校”的标识
    public static String service_rate, service_rate_desc;
    private List<ReportInfo> ReportInfoList;

    public void onCreate() {
        super.onCreate();
        // On API 24 and later the VM policy is built from the current one, so the platform's
        // file-URI exposure check stays on (pictures go out through the FileProvider).
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy());
            StrictMode.setVmPolicy(builder.build());
        }

        // Runs before inithyphenate and before instance is assigned, so getInstance still returns
        // null while these SDK calls run.
        SDKInitializer.initialize(getApplicationContext());

        inithyphenate();

            ProjectLog.debug= BuildConfig.DEBUG;
        instance = this;
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Pixel size of the default display, captured once here. Nothing in this class refreshes
        // it later.
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
    }

    /**
     * Sets up two separate Hyphenate clients with their own option objects: the ChatClient with
     * its UIProvider, and EaseUI.
     */
    @SuppressWarnings("deprecation")
    private void inithyphenate() {
        //企业信息
        try {
            ChatClient.Options options = new ChatClient.Options();
            //AppKey填写"Your Organization name"#"Your App name"
            options.setAppkey("APP_KEY_PLACEHOLDER");
            options.setTenantId("TENANT_ID_PLACEHOLDER");
            //是否打印日志
            options.setConsoleLog(false);
            //初始化
            boolean success = ChatClient.getInstance().init(this, options);
            //调用初始化方法初始化sdk
            if(success){
                // UIProvider is initialized only when ChatClient init reports success. EaseUI
                // below is initialized regardless.
                UIProvider.getInstance().init(this);
            }

            //环信企业版
            EMOptions options11 = new EMOptions();
            // Invitations are not auto-accepted, read acks are required, auto-login is on and
            // delivery acks are off.
            options11.setAppKey("APP_KEY_PLACEHOLDER");
            options11.setAcceptInvitationAlways(false);
            options11.setRequireAck(true);
            //设置自动登录
            options11.setAutoLogin(true);
            options11.setRequireDeliveryAck(false);
            //初始化
            EaseUI.getInstance().init(this, options11);
        } catch (Exception e) {
            // Any exception from either SDK setup is printed and swallowed, so onCreate still goes
            // on to set instance and the screen size.
            e.printStackTrace();
        }
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Returns a fresh current Date on each call until a server time is set, then keeps returning
     * that same parsed Date.
     */
    public Date getSysDate() {
        if (sysDate == null)
            return new Date();
        else
            return sysDate;
    }

    @SuppressLint("SimpleDateFormat")
    public void setSysDate(String sysDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A string not in this pattern, for example one using slashes, throws ParseException,
            // which is printed and leaves the previous sysDate unchanged.
            this.sysDate = format.parse(sysDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    @SuppressLint("SimpleDateFormat")
    public void removeActivity(Activity activity) {
        // remove(Object) drops only the first occurrence, and addActivity does not reject
        // duplicates, so an activity added twice stays in the list once after one removal.
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    public List<Activity> getAllActivity() {
        return activities;
    }

    /**
     * Finishes every registered activity and then ends the process with System.exit(0).
     */
    public void onTerminate() { // 结束整个应用
        super.onTerminate();
        for (Activity tempActivity : activities) {
            tempActivity.finish();
        }

        System.exit(0);
    }

    /**
     * Finishes every registered activity except MainActivity instances. The finished entries are
     * not removed from the list here.
     */
    public void jumpToLogin() {
        for (Activity tempActivity : activities) {
            if (!(tempActivity instanceof MainActivity)) {
                tempActivity.finish();
            }
        }
    }

    /**
     * Reports true only when a ConnectivityManager exists and the active network is both
     * isConnected and in state CONNECTED. Any exception gives false.
     */
    public boolean isNetConnect() {
        try {
            boolean isConnect = false;
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        isConnect = true;
                    }
                }
            }
            return isConnect;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<NewoldDegree> getNewoldList() {
        return NewoldList;
    }

    public void setNewoldList
            (List<NewoldDegree> newoldList) {
        NewoldList = newoldList;
    }

    /**
     * Linear scan returning the first matching entry's name. A null degree_id never matches, so it
     * yields "".
     */
    public String getNewoldName(String degree_id) {
        if (NewoldList != null && NewoldList.size() != 0) {
            for (NewoldDegree newoldDegree : NewoldList) {
                if (newoldDegree.degree_id.equals(degree_id)) {
                    return newoldDegree.degree_name;
                }
            }
        }
        return "";
    }

    public List<GoodsClassifyInfo> getGoodsClassList() {
        return goodsClassList;
    }

    public void setGoodsClassList(List<GoodsClassifyInfo> goodsClassList) {
        this.goodsClassList = goodsClassList;
    }

    /**
     * For each class whose type_id equals big_id, searches its goodsList for small_id. If that
     * class has no match, the scan continues with later classes, and it returns "" when nothing
     * matches.
     */
    public String getClassifylName(String big_id, String small_id) {
        if (goodsClassList != null && goodsClassList.size() != 0) {
            for (GoodsClassifyInfo goodsClassifyInfo : goodsClassList) {
                if (goodsClassifyInfo.type_id.equals(big_id)) {
                    for (GoodsInfo goodsInfo : goodsClassifyInfo.goodsList) {
                        if (goodsInfo.goods_id.equals(small_id)) {
                            return goodsInfo.goods_name;
                        }
                    }
                }
            }
        }
        return "";
    }

    public List<School> getSchoolList() {
        return schoolList;
    }

    public void setSchoolList(List<School> schoolList) {
        this.schoolList = schoolList;
    }

    /**
     * Same first-match scan as the other lookups, returning "" when the list is null or empty or
     * holds no match.
     */
    public String getSchoolName(String School_id) {
        if (schoolList != null && schoolList.size() != 0) {
            for (School school : schoolList) {
                if (school.schoolId.equals(School_id)) {
                    return school.schoolName;
                }
            }
        }
        return "";
    }

    /**
     * A null or empty rate is reported as "0".
     */
    public String getService_rate() {
        return TextUtils.isEmpty(service_rate) ? "0" : service_rate;
    }

    /**
     * These setters write static fields, so the value is shared by every reference to the
     * application.
     */
    public void setService_rate(String service_rate) {
        BaseApplication.service_rate = service_rate;
    }

    public String getService_rate_desc() {
        return service_rate_desc;
    }

    public void setService_rate_desc(String service_rate_desc) {
        BaseApplication.service_rate_desc = service_rate_desc;
    }

    public static String getIs_choose_school() {
        return is_choose_school;
    }

    public static void setIs_choose_school(String is_choose_school) {
        BaseApplication.is_choose_school = is_choose_school;
    }

    public List<ReportInfo> getReportInfoList() {
        return ReportInfoList;
    }

    public void setReportInfoList(List<ReportInfo> reportInfoList) {
        ReportInfoList = reportInfoList;
    }
}
