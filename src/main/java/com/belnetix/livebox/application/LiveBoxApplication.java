/*
 * Holds process-wide state in static fields: the session cookie, the list of known boxes and the
 * list of open activities. onCreate stores the instance, starts crash reporting, the crash handler
 * and Volley, then reloads the saved cookie. Static getters give useful values only once onCreate
 * has run. Activities must register through addActivity before destroyActivityList or appExit can
 * finish them.
 */
package com.belnetix.livebox.application;

import android.app.Activity;
import android.app.Application;

import com.belnetix.livebox.model.BoxModel;
import com.belnetix.livebox.model.CrashHandler;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.VolleyUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveBoxApplication extends Application {


    private static LiveBoxApplication application;

    private static List<BoxModel> boxModelList = new ArrayList<>();

    private static List<Activity> activityList = new ArrayList<>();

    private static String cookie;



    public static void setCookie(String cookie) {
        LiveBoxApplication.cookie = cookie;
    }

    /**
     * Builds a new map on each call. The map holds a single "Cookie" entry only when the cookie is
     * non-null and non-empty; otherwise it is empty, so callers can pass it along without
     * checking.
     */
    public static Map<String, String> getCookie() {
        Map<String, String> cookieMap = new HashMap<>();

        if(cookie != null &&  ! cookie.isEmpty()) {
            cookieMap.put("Cookie", cookie);
        }

        return cookieMap;
    }

    /**
     * Finishes every registered activity first, then ends the process with exit status 0.
     */
    public void appExit() {
        destroyActivityList();
        System.exit(0);
    }

    public static void destroyActivityList() {
        for(Activity activity : activityList) {
            activity.finish();
        }

        // Clearing after finishing keeps finished activities out of the list, so a later call does
        // not finish them again.
        activityList.clear();
    }

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public static LiveBoxApplication getApplication() {
        return application;
    }

    /**
     * Boxes with a null or empty sn are dropped silently. Duplicates are not checked, so the same
     * sn can be stored twice, and getBoxModel(sn) then returns the first one.
     */
    public static void addBox(String sn, String name, boolean isPower) {
        if (sn != null && !sn.isEmpty()) {
            BoxModel boxModel = new BoxModel(sn, name, isPower);
            boxModelList.add(boxModel);
        }
    }


    public static void clearBoxList() {
        boxModelList.clear();
    }

    /**
     * Returns the shared list itself, so any change a caller makes alters the application-wide
     * state.
     */
    public static List<BoxModel> getBoxModel() {
        return boxModelList;
    }

    /**
     * Linear scan that stops at the first box whose sn equals the argument, or returns null when
     * none does.
     */
    public static BoxModel getBoxModel(String sn) {
        BoxModel boxModel = null;

        for (int i = 0; i < boxModelList.size(); i ++) {
            if (boxModelList.get(i).getSn().equals(sn)) {
                boxModel = boxModelList.get(i);
                break;
            }
        }

        return boxModel;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the rest of the setup so getApplication is non-null from here on.
        application = this;

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());



        VolleyUtil.initialize(getApplicationContext());

        // Restores the persisted cookie so getCookie yields headers after a restart without a new
        // login.
        cookie = SharedPrefUtils.getCookie();
    }
}
