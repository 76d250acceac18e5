/*
 * Runs the app's home screen. It binds the views, pulses the analysis background, asks for
 * permissions and, once they are settled, runs a setup pass through initApp: log in or refresh the
 * user, register the device, load the advert and check for updates. Slow work goes to
 * backgroundHandler, a handler thread made in onCreate, and delayed UI work goes to uiHandler.
 * setupDone lets the setup body run once per activity, and the static AppConfig.appInitialized
 * limits the process-wide steps to the first pass. Update checks go through UpdateChecker and
 * UpdateCallback, which fill apkUrl and apkPath, clear checkingUpdate and bind DownloadFileService
 * through downloadConnection.
 */
package com.norrano.skin.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrano.skin.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.serenegiant.usb.HandlerThreadHandler;
import com.norrano.skin.ui.dialog.QrScanDialog;
import com.norrano.skin.ui.service.DownloadFileService;
import com.norrano.skin.ui.widget.MessageDialog;

import app.common.base.util.AppUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.PermissionBuilder;
import app.skin.core.event.AnalysisEvent;
import app.image.ImageRequestManager;
import app.model.IntPair;
import app.webview.MessageHandler;
import app.webview.WebPageController;
import app.ui.callback.ConfigSyncTask;
import app.ui.callback.HideAdvTask;
import app.ui.callback.ClearCacheTask;
import app.ui.callback.MainMessageTask;
import app.ui.callback.MainNetworkCallback;
import app.ui.callback2.ResultListener;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.AudioPlayer;
import app.util.DateSettingsClickListener;
import app.util.DeviceInfo;
import app.util.DeviceRegisterCallback;
import app.util.HeartbeatService;
import app.util.ResourceUtils;
import app.util.SkinBootstrap;
import app.brabevik.codec.Md5Hasher;
import app.fileutil.FileUtils;
import app.net.http.HttpClient;
import app.config.ConfigManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener, ResultListener {
    public static final String TAG = MainActivity.class.getName();
    @BindView(R.id.logo_iv)
    public ImageView logoIv;
    @BindView(R.id.analysis_bg_iv)
    public ImageView analysisBgIv;
    @BindView(R.id.analysis_iv)
    public ImageView analysisIv;
    @BindView(R.id.customer_iv)
    public ImageView customerIv;
    /**
     * Created in onCreate only for channel zmskin_rizap, or in initApp after a launch from login,
     * so it can be null; updateModeView uses it only for zmskin_rizap, where onCreate has set it.
     */
    public WebPageController webBridge = null;
    /**
     * Made in onCreate and used for delayed UI work; it is also handed to DeviceRegisterCallback.
     */
    public MessageHandler uiHandler;
    @BindView(R.id.setting_iv)
    public ImageView settingIv;
    /**
     * Shown by initApp while setup waits for a network and dropped once one is available; onResume
     * shows it again while the app is still uninitialized and offline.
     */
    public Dialog networkDialog = null;
    /**
     * Holds the system-time prompt from onClick; onResume dismisses it once the time is valid and
     * then retries registerDevice.
     */
    public Dialog messageDialog = null;

    /**
     * Only the hub channels use it, from the analysis button; each click replaces any dialog still
     * showing.
     */
    public Dialog qrScanDialog = null;
    @BindView(R.id.tmp_iv)
    public ImageView tmpIv;
    @BindView(R.id.adv_iv)
    public ImageView advIv;
    @BindView(R.id.mode_tv)
    public TextView modeTv;
    /**
     * The full set asked for by requestPermissions, although initApp itself checks only storage
     * write and internet access.
     */
    public String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Created in onCreate before requestPermissions, because initApp posts to it; its looper is
     * quit in onDestroy.
     */
    public Handler backgroundHandler;
    /**
     * Registered in onCreate on API 21 and above, and unregistered in onDestroy.
     */
    public MainNetworkCallback networkCallback;
    /**
     * compareAndSet in initApp lets the setup body run once for this activity even if initApp is
     * called again.
     */
    public AtomicBoolean setupDone = new AtomicBoolean(false);

    /**
     * Set by initApp once a network is available; registerDevice does nothing until it is true.
     */
    public boolean networkReady = false;

    /**
     * Stops overlapping update checks; checkUpdate sets it and clears it on its early exits, and
     * UpdateCallback clears it when a check ends.
     */
    public boolean checkingUpdate = false;

    public AudioPlayer soundPlayer;
    /**
     * Bound by UpdateCallback after it has set apkUrl and apkPath; on connect it attaches the
     * progress listener and starts the download.
     */
    public ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only works because the bound service returns a DownloadBinder.
            downloadService = ((DownloadFileService.DownloadBinder) iBinder).getService();
            //注册回调接口来实现下载进度的动态更新
            downloadService.listener = new DownloadFileService.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Progress 100 means the file is complete; the version is read again from
                    // config, so the package installs only while the stored updateVersion still
                    // ranks above the running version.
                    if (progress == 100) {
                        String updateVersion = (String) ConfigManager.get(false, "updateVersion");
                        if (!AppConfig.versionName.equals(updateVersion) && AppUtils.compareVersions(AppConfig.versionName, updateVersion) < 0) {
                            AppUtil.installApk(MainActivity.this, apkPath);
                        }
                    }
                }
            };
            // The listener is attached before the download starts, so no progress report is
            // missed.
            downloadService.downloadFile("updateApk", apkUrl, apkPath);//下载完全后自动安装
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            downloadService = null;
        }
    };

    /**
     * Set once the request is posted, not when it succeeds, so a failed registration is not
     * retried by registerDevice.
     */
    public boolean deviceRegistered = false;

    public String apkPath;

    public String apkUrl;

    public DownloadFileService downloadService;

    @BindView(R.id.web_view)
    public WebView webView;

    public ObjectAnimator alphaAnimator;

    /**
     * EventBus delivers AnalysisEvent here on the main thread while the activity is registered
     * (from onResume until onDestroy); the params go to MainMessageTask on the background thread,
     * and events with null params are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AnalysisEvent event) {
        if (event == null || event.params == null) {
            return;
        }
        backgroundHandler.post(new MainMessageTask(this, event.params, event));
    }

    /**
     * Synchronized, so a call from initApp and one from onResume cannot both post a request; it
     * does nothing before networkReady or after the first post.
     */
    public final synchronized void registerDevice() {
        if (!deviceRegistered && networkReady) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    String url = AppConfig.baseUrl + "/skinSrv/app/deviceRegist";
                    HashMap deviceInfo = (HashMap) DeviceInfo.getDeviceInfo(MainActivity.this);
                    String id = DeviceInfo.getDeviceId();
                    deviceInfo.put("id", id);
                    deviceInfo.put("device_no", AppConfig.deviceCode);

                    // The signature is the lowercase MD5 of the query built from the map,
                    // including id and device_no; sign is added only after hashing, so it is not
                    // part of its own input.
                    String sign = AppUtils.buildQuery(deviceInfo, true);
                    sign = Md5Hasher.md5(sign).toLowerCase();
                    deviceInfo.put("sign", sign);

                    HttpClient.postForm(url, new DeviceRegisterCallback(url, deviceInfo, MainActivity.this, uiHandler), deviceInfo, HashMap.class);
                }
            });
            // Set on the calling thread right after posting, before the request has run.
            deviceRegistered = true;
        }
    }

    /**
     * A stored update is handled before asking the server. If compareVersions ranks the running
     * version at or above the stored updateVersion, the stale keys are removed. If the stored one
     * is newer and updateApk is set, that package is installed. Otherwise UpdateChecker is posted.
     * For example, running 2.1.0 with 2.0.5 stored clears both keys and returns.
     */
    public final synchronized void checkUpdate() {
        if (checkingUpdate) {
            return;
        }
        checkingUpdate = true;
        String updateVersion = (String) ConfigManager.get(false, "updateVersion");
        String updateApk = (String) ConfigManager.get(false, "updateApk");
        if (!AppUtils.isBlank(updateVersion)) {
            if (AppConfig.versionName.equals(updateVersion) || AppUtils.compareVersions(AppConfig.versionName, updateVersion) >= 0) {
                ConfigManager.remove(false, "updateVersion");
                ConfigManager.remove(false, "updateApk");
                ConfigManager.save(false);
                // Each early return clears the flag so that later calls can check again; on the
                // posting path it stays set until UpdateCallback clears it.
                checkingUpdate = false;
                return;
            } else if (!AppUtils.isBlank(updateApk)) {
                AppUtil.installApk(this, updateApk);
                checkingUpdate = false;
                return;
            }
        }
        backgroundHandler.post(new UpdateChecker(this));
    }

    /**
     * Locks on the activity, so calls from the permission result and from other threads do not
     * overlap. It returns early without storage and internet permission, and while uninitialized
     * and offline it only shows networkDialog, so it must be called again later to finish.
     */
    public static void initApp(MainActivity activity) {
        synchronized (activity) {
            if (!AppUtil.hasPermission(activity.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || !AppUtil.hasPermission(activity.appContext, Manifest.permission.INTERNET)) {
                return;
            }

            if (!AppConfig.appInitialized) {
                boolean networkOk = AppUtil.isNetworkAvailable(activity);
                if (!networkOk) {

                    // Keeps a second network dialog from stacking on one that is already visible.
                    if (activity.networkDialog == null || !activity.networkDialog.isShowing()) {
                        activity.networkDialog = AppUtil.showNetworkDialog(activity, false);
                    }
                    return;
                }

                if (activity.networkDialog != null && activity.networkDialog.isShowing()) {
                    try {
                        activity.networkDialog.dismiss();
                    } catch (Exception ignore) {

                    } finally {
                        // Cleared in finally, so a dismiss that throws still drops the reference.
                        activity.networkDialog = null;
                    }
                }
                activity.networkReady = networkOk;
            }

            if (activity.setupDone.compareAndSet(false, true)) {

                // With no access token the user is sent to login; otherwise the stored user's info
                // is refreshed.
                if (AppUtils.isBlank(AppConfig.accessToken)) {
                    SkinBootstrap.gotoLogin(activity);
                } else {
                    SkinBootstrap.fetchUserInfo(activity, true);
                }

                // AppConfig.appInitialized is static, so these steps run only on the first pass in
                // the process, not again for a new MainActivity instance.
                if (!AppConfig.appInitialized) {
                    AppConfig.appInitialized = true;
                    IntPair screenSize = AppUtil.getScreenSize(activity);
                    AppUtil.toDp(activity, Math.min(screenSize.first, screenSize.second));
                    //设备信息
                    Map deviceInfo = DeviceInfo.getDeviceInfo(activity);
                    String deviceInfoStr = JSON.toJSONString(deviceInfo);

                    SkinBootstrap.init(activity);

                    activity.backgroundHandler.post(new ClearCacheTask(activity));

                    // networkReady was set earlier in this same call, so registration goes ahead
                    // here.
                    activity.registerDevice();

                    activity.loadAdvert();
                }

                activity.checkUpdate();

                activity.enforceSupportedChannel();

                Intent intent = new Intent(activity, CameraActivity.class);

                activity.updateModeView();

                activity.backgroundHandler.post(new ConfigSyncTask(activity));

                // For other channels, a launch with extra src "login" refreshes the user and loads
                // the system page into webView with a new controller. zmskin_rizap is left out, so
                // the controller made in onCreate is not replaced.
                if (!"zmskin_rizap".equals(AppConfig.channel)) {
                    String src = activity.getIntent().getStringExtra("src");
                    if (!AppUtils.isBlank(src) && "login".equals(src)) {
                        SkinBootstrap.fetchUserInfo(activity, true);
                        activity.webBridge = new WebPageController(activity, activity.webView, null);
                        String url = "/zmskinweb/#/system";
                        activity.webBridge.loadPage(url);
                    }
                }

                if ("zmskin_leshen".equals(AppConfig.channel)) {
                    HeartbeatService heartbeatService;
                    // The heartbeat singleton is created under the class lock, so two activities
                    // cannot each make one; start runs outside the lock.
                    synchronized (HeartbeatService.class) {
                        if (HeartbeatService.instance == null) {
                            HeartbeatService.instance = new HeartbeatService(activity);
                        }
                        heartbeatService = HeartbeatService.instance;
                    }
                    heartbeatService.start();
                }
            }
        }
    }

    /**
     * Does nothing without a device code or on channels zmskin_tianli and zmskin_yy_os. Otherwise
     * a device code starting with S1 needs appName zmskin and one starting with S2 needs
     * zmskin_os. For example, an S1 device running zmskin_os shows an error toast, and the process
     * is killed 6000 ms later.
     */
    public final void enforceSupportedChannel() {
        if (AppUtils.isBlank(AppConfig.deviceCode)) {
            return;
        }

        if ("zmskin_tianli".equals(AppConfig.channel) || "zmskin_yy_os".equals(AppConfig.channel)) {
            return;
        }
        //S1 系列使用zmskin,S2系列使用zmskin_os
        if ((AppConfig.deviceCode.startsWith("S1")
                && !AppConfig.appName.equals("zmskin"))
                || (AppConfig.deviceCode.startsWith("S2")
                && !AppConfig.appName.equals("zmskin_os"))) {
            Toast toast = Toast.makeText(this, ResourceUtils.getStringByName(MainActivity.this, "error_unsupport"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(-1);
                }
            }, 6000);
        }
    }

    public final void requestPermissions() {
        List<String> stringPermissions = new ArrayList(Arrays.asList(requiredPermissions));
        Set<String> permissionSet = new HashSet<>(stringPermissions);

        PermissionBuilder permissionsArrayBuilder = new PermissionBuilder(this, null, permissionSet, new HashSet<String>());
        // If every permission is granted, or the denied ones can no longer be requested, setup
        // goes ahead. Otherwise the request repeats until the user grants or permanently refuses.
        permissionsArrayBuilder.request(new RequestCallback() {
            @Override
            public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                // all granted, or none that the user may still grant
                if (allGranted || !AppUtil.canAskAgain(MainActivity.this, deniedList)) {
                    initApp(MainActivity.this);
                } else {
                    requestPermissions();
                }
            }


        });
    }

    public final void loadAdvert() {
        advIv.setVisibility(View.VISIBLE);
        // The bundled advert image is chosen by whether the current language is zh.
        if ("zh".equals(AppConfig.getCurrentLanguage())) {
            advIv.setImageResource(2131230809);
        } else {
            advIv.setImageResource(2131230810);
        }

        Map config = (Map) ConfigManager.get(false, "user_conf");
        // A cached adv_pic from user_conf replaces the bundled image, loaded from the file server
        // with full disk caching.
        if (config != null && config.containsKey("adv_pic") && !AppUtils.isBlank(config.get("adv_pic"))) {
            String url = AppConfig.baseUrl + "/fileSvr/get/" + config.get("adv_pic");
            ((ImageRequestManager) Glide.with(this)).load(AppConfig.baseUrl
                    + "/fileSvr/get/" + config.get("adv_pic"))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(advIv);
        }

        // Fetches the adv_pic config on the background thread and stores it as user_conf for later
        // loads; the view shown now is not changed. It is skipped when accessToken is null, and
        // any error is swallowed.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppConfig.accessToken == null) {
                        return;
                    }
                    HttpClient.getInstance();
                    String requestPath = "/skinSrv/config/get?code=adv_pic";
                    HttpClient.get(requestPath, null, new HttpClient.ResponseCallback() {
                        @Override
                        public void onError(Response response, Exception e) {
                        }

                        @Override
                        public void onSuccess(Object data, Response response) {
                            HashMap userConf = (HashMap) data;
                            // A null or empty response leaves the stored user_conf as it was.
                            if (userConf != null && userConf.size() > 0) {//更新
                                ConfigManager.put(false, "user_conf", userConf);
                                ConfigManager.save(false);
                            }
                        }
                    }, HashMap.class);
                } catch (Exception e) {
                }
            }
        });
    }

    // 下载图片并按比例缩小后缓存为 jpg
    public final void cacheScaledImage(final int scale, String url) {
        // Blocks on the Glide future until the bitmap loads, so it must run off the main thread;
        // any failure is caught and nothing is written.
        FileOutputStream out = null;
        Bitmap scaled = null;
        FutureTarget<Bitmap> target = null;
        try {
            target = AppUtil.with(this.getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .submit();
            Bitmap source = target.get();
            if (source == null) {
                return;
            }
            // Integer division shrinks each side: a 1000x600 source with scale 4 gives 250x150.
            // Math.max keeps at least one pixel. A scale of 0 throws ArithmeticException, which
            // the catch swallows.
            int targetW = Math.max(1, source.getWidth() / scale);
            int targetH = Math.max(1, source.getHeight() / scale);
            scaled = Bitmap.createScaledBitmap(source, targetW, targetH, true /*filter*/);
            // The key carries the scale, for example url_4x4.jpg, so two scales of one image are
            // stored under different keys.
            String cacheKey = url + "_" + scale + "x" + scale + ".jpg";
            getApplicationContext();
            File outFile = new File(FileUtils.getWebViewCachePath(cacheKey));
            File parentFile = outFile.getParentFile();
            // Only fails when mkdirs fails and the directory still does not exist, so a directory
            // made at the same moment by another thread is accepted.
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()
                    && !parentFile.exists()) {
                throw new IOException("Cannot create cache directory: " + parentFile.getAbsolutePath());
            }
            out = new FileOutputStream(outFile);
            scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
            outFile.getAbsolutePath();
        } catch (Exception ignored) {
        } finally {
            // Cleanup runs on every path: close the stream, recycle the scaled copy, then clear
            // the Glide target so the source bitmap is released.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            if (scaled != null && !scaled.isRecycled()) {
                scaled.recycle();
            }
            if (target != null) {
                AppUtil.with(this.getApplicationContext()).clear(target);
            }
        }
    }

    /**
     * A baseUrl containing "test." shows the mode label. For zmskin_rizap the userNew page loads
     * once defaultBaseUrl starts with "file"; until then the method calls itself again every 1000
     * ms.
     */
    public final void updateModeView() {
        if (AppConfig.baseUrl.contains("test.")) {
            modeTv.setVisibility(View.VISIBLE);
        }

        if ("zmskin_rizap".equals(AppConfig.channel)) {
            if (AppConfig.defaultBaseUrl.startsWith("file")) {
                webBridge.loadPage("/zmskinweb/#/userNew");
            } else {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateModeView();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each of the three main buttons first checks the system time. If it is invalid, a
        // non-cancelable prompt with an OK action opens instead; if it is valid, any old prompt is
        // dismissed and WebActivity opens with a page chosen per button.
        if (v.getId() == R.id.analysis_iv || v.getId() == R.id.setting_iv || v.getId() == R.id.customer_iv) {
            boolean systemTimeInvalid = !AppUtil.isSystemTimeValid();
            if (!systemTimeInvalid) {
                if (messageDialog != null && messageDialog.isShowing()) {
                    try {
                        messageDialog.dismiss();
                    } catch (Exception ignore) {

                    } finally {
                        messageDialog = null;
                    }
                }
                Intent intent = new Intent(this, WebActivity.class);
                if (v.getId() == R.id.setting_iv) {
                    intent.putExtra("url", "/zmskinweb/#/user");
                } else if (v.getId() == R.id.customer_iv) {
                    if ("zmskin_hstation".equals(AppConfig.channel)
                            || "zmskin_mews".equals(AppConfig.channel)
                            || "zmskin_hsdefault".equals(AppConfig.channel)) {
                        intent.putExtra("url", "/zmskinweb/#/system");
                    } else {
                        intent.putExtra("url", "/zmskinweb/#/hide");
                    }
                } else if (v.getId() == R.id.analysis_iv) {
                    // On hub channels the analysis button opens a QR scan dialog instead of a
                    // page; with no token it sends the user to login and still shows the dialog.
                    if ("zmskin_hstation".equals(AppConfig.channel)
                            || "zmskin_mews".equals(AppConfig.channel)
                            || "zmskin_hsdefault".equals(AppConfig.channel)
                            || "zmskin_hsdefault".equals(AppConfig.channel)) {
                        if (AppUtils.isBlank(AppConfig.accessToken)) {
                            SkinBootstrap.gotoLogin(this);
                        }
                        if (qrScanDialog != null && qrScanDialog.isShowing()) {
                            try {
                                qrScanDialog.dismiss();
                            } catch (Exception ignore) {

                            } finally {
                                qrScanDialog = null;
                            }
                        }
                        qrScanDialog = new QrScanDialog(this, 0);
                        qrScanDialog.show();
                        // Returns before startActivity, so no WebActivity opens on this path.
                        return;
                    } else {
                        intent.putExtra("url", "/zmskinweb/#/userInfo/add?src=home");
                    }

                }
                startActivity(intent);
            } else {
                // If building the dialog throws, dialog stays null and messageDialog is cleared.
                MessageDialog dialog = null;
                try {
                    MessageDialog md = new MessageDialog(this);
                    md.setCancelable(false);
                    View.OnClickListener ocl = new DateSettingsClickListener(this);
                    md.okTv.setVisibility(View.VISIBLE);
                    md.okTv.setOnClickListener(ocl);
                    md.setTitle(2131689748);
                    md.msgTv.setText(2131689749);
                    md.show();
                    dialog = md;
                } catch (Exception e) {
                    e.getMessage();
                }
                messageDialog = dialog;
            }
        } else if (v.getId() == R.id.tmp_iv) {
            updateModeView();
        } else if (v.getId() == R.id.adv_iv) {
            // Without a token the user is sent to login. The advert hides at once if a token is
            // now present; otherwise HideAdvTask runs 1000 ms later.
            if (AppUtils.isBlank(AppConfig.accessToken)) {
                SkinBootstrap.gotoLogin(this);
            }

            if (!AppUtils.isBlank(AppConfig.accessToken)) {
                advIv.setVisibility(View.INVISIBLE);
            } else {
                uiHandler.postDelayed(new HideAdvTask(this), 1000);
            }
        }
    }


    @Override
    public void onResult(String code) {

    }

    /**
     * The first code of 90 or more hides the splash overlay 150 ms later; hideScheduled makes sure
     * only one hide is posted, so with codes 40, 95 and 100 only 95 posts one.
     */
    @Override
    public void onCode(int code) {
        if (hideScheduled) {
            return;
        }
        if (code >= 90) {
            hideScheduled = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.splish_fl).setVisibility(View.INVISIBLE);
                }
            }, 150);
        }
    }

    public boolean hideScheduled = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        SkinBootstrap.refreshConfig(this);
        super.onCreate(savedInstanceState);
        setContentView(2131492896);
        // Binding has to come before the listener and image setup below, which use the bound
        // views.
        ButterKnife.bind(this, getWindow().getDecorView());

        uiHandler = new MessageHandler();

        analysisIv.setOnClickListener(this);
        customerIv.setOnClickListener(this);
        settingIv.setOnClickListener(this);
        tmpIv.setOnClickListener(this);
        advIv.setOnClickListener(this);

        // These channels hide the customer button.
        if ("zmskin_rizap".equals(AppConfig.channel)
                || "zmskin_hstation".equals(AppConfig.channel)
                || "zmskin_mews".equals(AppConfig.channel)
                || "zmskin_hsdefault".equals(AppConfig.channel)) {
            customerIv.setVisibility(View.INVISIBLE);
        }

        // The logo is a resource id read from the APP_LOGO meta-data; the cast expects an int
        // value.
        int logoId = (Integer) AppUtil.getMetaData(this, "APP_LOGO");
        logoIv.setImageResource(logoId);

        // 动画
        alphaAnimator = ObjectAnimator.ofFloat(analysisBgIv, "alpha", 1.0F, 0.1F);
        // Fades between 1.0 and 0.1, reversing every 1200 ms with no end; onResume starts it and
        // onPause pauses it.
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator.setDuration(1200);

        ImageRequestManager requestManager = (ImageRequestManager) Glide.with(this);
        requestManager.asGif()
                .load(("zh".equals(AppConfig.getCurrentLanguage())) ? 2131230865
                        : 2131230866)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(analysisIv);

        // Plain zh uses ic_customer, other zh variants use ic_customer_zhtw, and any other
        // language uses ic_customer_<lang>; for example ja tries ic_customer_ja and falls back to
        // ic_customer_en when the lookup returns -1.
        int customerIconId = "zh".equals(AppConfig.getCurrentLanguage())
                ? ResourceUtils.getDrawableId("ic_customer")
                : ResourceUtils.getDrawableId(
                AppConfig.getCurrentLanguage().startsWith("zh") ? "ic_customer_zhtw"
                        : "ic_customer_" + AppConfig.getCurrentLanguage());
        if (customerIconId == -1) {
            customerIconId = ResourceUtils.getDrawableId("ic_customer_en");
        }
        customerIv.setImageResource(customerIconId);

        backgroundHandler = HandlerThreadHandler.createHandler(MainActivity.class.getName());

        soundPlayer = new AudioPlayer(this);

        // For zmskin_rizap the web home page is shown under a splash overlay, and this activity is
        // passed to the controller as its ResultListener.
        if ("zmskin_rizap".equals(AppConfig.channel)) {
            //应用首页
            WebView wv = findViewById(R.id.home);
            wv.setVisibility(View.VISIBLE);
            findViewById(R.id.splish_fl).setVisibility(View.VISIBLE); //遮罩层
            webBridge = new WebPageController(this, wv, this);
        }

        requestPermissions();

        // Network changes are reported to MainNetworkCallback on API 21 and above.
        if (AppUtil.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                networkCallback = new MainNetworkCallback(this);
                cm.registerNetworkCallback(builder.build(), networkCallback);
            }
        }
    }

    @Override
    public void onDestroy() {
        // 取消事件订阅
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // All releases share one try, so a throw stops the remaining steps, but super.onDestroy
        // still runs.
        try {
            if (soundPlayer != null) {
                soundPlayer.release();
            }
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
            }
            if (webBridge != null) {
                webBridge.release();
            }
            if (networkCallback != null) {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            }
            // quitSafely lets messages that are already due finish before the background thread
            // stops.
            backgroundHandler.getLooper().quitSafely();
        } catch (Exception e) {
            e.getMessage();
        }

        super.onDestroy();
    }

    public Boolean exitPending = false;

    /**
     * 拦截返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // The back key is always consumed, so the default back handling does not run; each press
        // posts a ConfigSyncTask to the background thread through uiHandler, and other keys return
        // false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exitPending) {
                    return true;
                }
                synchronized (exitPending) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            backgroundHandler.post(new ConfigSyncTask(MainActivity.this));
                        }
                    });

                    exitPending = false;
                }
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (alphaAnimator != null) {
            alphaAnimator.pause();//暂停
        }
        // Audio that is still playing is stopped and reset, so it does not go on in the
        // background.
        AudioPlayer audioPlayer = soundPlayer;
        if (audioPlayer.playing) {
            audioPlayer.mediaPlayer.stop();
            audioPlayer.mediaPlayer.reset();
            audioPlayer.playing = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 注册事件订阅
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // If the page controller is ready, it receives event 2 with an empty map on each resume.
        WebPageController wpc = webBridge;
        if (wpc != null && wpc.readyFired) {
            wpc.fireEvent(2, new HashMap<String, String>());
        }
        if (alphaAnimator != null) {
            alphaAnimator.start();
        }

        // The network prompt returns only while setup is still waiting for a network.
        if (!AppConfig.appInitialized) {
            if ((!AppUtil.isNetworkAvailable(this)) && networkDialog != null && !networkDialog.isShowing()) {
                networkDialog.show();
            }
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            if (AppUtil.isSystemTimeValid()) {
                try {
                    messageDialog.dismiss();
                } catch (Exception ignore) {

                } finally {
                    messageDialog = null;
                }
                registerDevice();
            }
        }
    }
}
