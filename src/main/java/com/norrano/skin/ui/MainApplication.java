/*
 * Sets up process-wide state at start-up and tracks open activities and pending result callbacks.
 * onCreate fills AppConfig from package data, stored config and manifest metadata, settles the API
 * base URL through a fixed order of overrides, and installs a disk-backed CachedInterceptor in
 * Plugins. dispatchResult and the remove methods keep the two callback maps in step, while
 * BaseActivity adds and removes entries in the activity list.
 */
package com.norrano.skin.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.serenegiant.usb.HandlerThreadHandler;
import com.tencent.bugly.crashreport.CrashReport;

import app.common.base.util.AppUtil;
import app.config.ConfigManager;
import app.bridge.callback.ResultCallback;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.SkinBootstrap;
import app.model.IntPair;
import app.fileutil.FileUtils;
import app.cache.CachedInterceptor;
import app.cache.Plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends Application {

    /**
     * Request code to the callback that receives a finished activity's result.
     */
    public Map<Integer, ResultCallback> activityResultCallbacks = new HashMap<>();
    /**
     * Key, matched against the activity class passed to dispatchResult, to the request code of its
     * callback.
     */
    public Map<Object, Integer> requestCodes = new HashMap<>();
    public List<Activity> activities = new ArrayList<>();


    /**
     * Delivers only when both the key's request code and a callback for it exist; both mappings
     * are removed after the call, so each registration fires once, and false means nothing was
     * delivered.
     */
    public boolean dispatchResult(Class activity, int resultCode, Object data) {
        if (requestCodes.containsKey(activity) && activityResultCallbacks.containsKey(requestCodes.get(activity))) {
            activityResultCallbacks.get(requestCodes.get(activity)).onResult(requestCodes.get(activity), resultCode, data);
            removeRequestCode(activity);
            return true;
        }
        return false;
    }

    public void finishAll() {
        if (activities.size() > 0) {
            // finish only requests teardown, so onDestroy runs later and the list is not changed
            // during this loop.
            for (Activity activity : activities) {
                activity.finish();
            }
            activities.clear();
        }
        activityResultCallbacks.clear();
        requestCodes.clear();
    }

    public void removeResultCallback(int requestCode) {
        activityResultCallbacks.remove(requestCode);
        Object requestObj = null;
        // If several keys share this code, the last one seen is removed; if none match, remove is
        // called with null and drops nothing unless a null key exists.
        for (Map.Entry<Object, Integer> entry: requestCodes.entrySet()) {
            if (entry.getValue().equals(requestCode)) {
                requestObj = entry.getKey();
            }
        }
        requestCodes.remove(requestObj);
    }

    public void removeRequestCode(Object activity) {
        if (!requestCodes.containsKey(activity)) {
            return;
        }
        int requestCode = requestCodes.get(activity);
        activityResultCallbacks.remove(requestCode);
        requestCodes.remove(activity);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        HandlerThreadHandler.createHandler(MainApplication.class.getName());
        //初始化全局变量
        AppConfig.userAgent = AppUtil.getUserAgentBase(this);
        AppConfig.packageName = getPackageName();
        AppConfig.versionName = AppUtil.getVersionName(this);

        // An existing ConfigManager is kept; one is created only when none exists, before the
        // stored values below are read.
        if (ConfigManager.instance == null) {
            ConfigManager.instance = new ConfigManager(getApplicationContext());
        }
        ConfigManager instance = ConfigManager.instance;

        String lockIn = "屏幕方向 :" + AppConfig.orientation;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        IntPair dm = AppUtil.getScreenSize(this);

        String pm = dm.toString();

        AppUtil.toDp(this, dm.first);
        AppUtil.toDp(this, dm.second);

        String accessToken = (String) ConfigManager.get(false, "access_token");
        String deviceNo = (String) ConfigManager.get(false, "device_no");

        // Blank stored values leave the AppConfig defaults in place; the device number is trimmed,
        // the token is used as stored.
        if (!AppUtils.isBlank(accessToken)) {
            AppConfig.accessToken = accessToken;
        }

        if (!AppUtils.isBlank(deviceNo)) {
            AppConfig.deviceCode = deviceNo.trim();
        }

        String appType = (String)AppUtil.getMetaData(this, "APP_TYPE");

        if (!AppUtils.isBlank(appType)) {
            AppConfig.appName = appType;
        }

        String appChannel = (String)AppUtil.getMetaData(this, "APP_CHANNEL");
        if (!AppUtils.isBlank(appChannel)) {
            AppConfig.channel = appChannel;
        }

        //按应用类型切换服务域名
        if ("zmskin_os".equals(AppConfig.appName)) {
            // A base URL that contains the test host name is left unchanged.
            if (AppConfig.baseUrl.contains("brand-one.example") && !AppConfig.baseUrl.contains("test.brand-one.example")) {
                AppConfig.baseUrl = AppConfig.baseUrl.replace("brand-one.example", "brand-two.example");
            }
        }

        // A non-blank api_host in the stored app config replaces the whole base URL, overriding
        // the app-type swap above; the change_host step below then edits whatever URL results.
        Map<String, String> appConf = (Map<String, String>)ConfigManager.get(false,"app_conf");
        if (appConf != null && appConf.containsKey("api_host")) {
            String host = appConf.get("api_host");
            if (!AppUtils.isBlank(host)) {
                AppConfig.baseUrl = appConf.get("api_host");
            }
        }

        String changeHost = (String)ConfigManager.get(false, "change_host");
        // Values 1 and 2 each put a different subdomain in place of the same host; any other value
        // leaves the URL as it is.
        if (!AppUtils.isBlank(changeHost) && "1".equals(changeHost)) {
            AppConfig.baseUrl = AppConfig.baseUrl.replace("m.brand-two.example", "m1.brand-two.example");
        } else if(!AppUtils.isBlank(changeHost) && "2".equals(changeHost)) {
            AppConfig.baseUrl = AppConfig.baseUrl.replace("m.brand-two.example", "cn.brand-two.example");
        }

        //Tencent Bugly 收集anr和crash崩溃
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);

        SkinBootstrap.refreshConfig(this);
        SkinBootstrap.installWebAsync(this);

        CachedInterceptor.Builder builder = new CachedInterceptor.Builder(this);
        int storageLevel = DeviceInfo.DEFAULT_CODE;

        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize = fs.getBlockSizeLong();

        //缓存大小取外部存储总容量的75%，不足1MB时使用默认值
        long cacheSize = (long) (fs.getBlockCountLong() * blockSize * 0.75);
        if (cacheSize > 1048576L) {
            builder.cacheSize = cacheSize;
        }

        builder.cacheDir = new File(FileUtils.getCacheDir() + "/webViewCache");

        // Glide reads this interceptor's client when it registers its loaders, so a Glide set up
        // before this assignment gets a null client.
        Plugins.getInstance().interceptor = new CachedInterceptor(builder);

        long n = System.currentTimeMillis();
        long partitionNo = System.currentTimeMillis();
        DeviceInfo.formatBytes(cacheSize);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

}
