/*
 * Exposes native app actions to web pages: each public method takes a ParsedUrl with its
 * queryParams and a BridgeHost, does its work, and answers through sendResponse with wrapResult or
 * wrapErrorResult. openWindow maps route names through pageClasses to activities. For chained
 * routes it stores the host and this handler under the request id taken from url.port, so onResult
 * can take the host back and reply with the activity's result. checkUpdate and the inner
 * UpdateConnection share downloadUrl, apkPath, downloadService and updating: the HTTP reply fills
 * these, binding DownloadFileService starts the download, and the progress listener clears
 * updating and installs the package. Web-side settings are read and written through ConfigManager
 * under the "web_conf" key.
 */
package app.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.norrano.skin.ui.MainApplication;
import com.norrano.skin.ui.activity.BaseActivity;
import com.norrano.skin.ui.activity.BaseChainActivity;
import com.norrano.skin.ui.activity.CameraActivity;
import com.norrano.skin.ui.activity.CompareActivity;
import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.activity.MainActivity;
import com.norrano.skin.ui.activity.NetworkActivity;
import com.norrano.skin.ui.activity.WebActivity;
import com.norrano.skin.ui.service.DownloadFileService;

import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.config.ConfigManager;
import app.model.ItemList;
import app.net.http.HttpClient;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.PrintHelper;
import app.util.ResourceUtils;
import app.fileutil.FileUtils;
import app.image.loader.ImageLoader;
import app.image.loader.StringPair;
import app.webview.WebPageController;

import app.common.base.util.AppUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.Response;

public class AppBridgeHandler extends BaseModule {
    public static String TAG = "f.f.a.f.h";
    /**
     * Filled from the update server's "url" field in checkUpdate and read by UpdateConnection when
     * the download service connects.
     */
    public String downloadUrl;
    /**
     * Target file for the downloaded package; the progress listener installs from here once
     * progress reaches 100.
     */
    public String apkPath;
    /**
     * Guards against overlapping update checks. It is set at the start of checkUpdate and cleared
     * on every error path, on a reply without an upgrade, and when download progress reports -1 or
     * 100.
     */
    public boolean updating = false;
    /**
     * Set when the service connects and reset to null when it disconnects.
     */
    public DownloadFileService downloadService;
    /**
     * Maps route names accepted by openWindow to the activity to start; in a chain, each route's
     * class name is what gets passed to the next activity.
     */
    public Map<String, Class> pageClasses = new HashMap<>();
    /**
     * Maps the suffix of a "system:" uri in openWindow to an intent action.
     */
    public Map<String, String> systemActions = new HashMap<>();

    public AppBridgeHandler(Context context, WebPageController page) {
        super(context, page);
        new SimpleDateFormat("yyyy-MM-dd");
        // The CameraActivity source name is also the value localizeImages compares with the "src"
        // field of returned data, so both use one key.
        pageClasses.put(BaseChainActivity.getSourceName(CameraActivity.class), CameraActivity.class);
        this.pageClasses.put("webview", WebActivity.class);
        this.pageClasses.put("detectPage", CameraActivity.class);
        this.pageClasses.put("homePage", MainActivity.class);
        this.pageClasses.put("loginPage", LoginActivity.class);
        this.pageClasses.put("comparePage", CompareActivity.class);
        this.pageClasses.put("networkPage", NetworkActivity.class);
        this.systemActions.put("settings", Settings.ACTION_SETTINGS);
        this.systemActions.put("wifi", Settings.ACTION_WIFI_SETTINGS);
        this.systemActions.put("browser", Intent.ACTION_VIEW);
    }

    /**
     * 检测网络
     */
    public void checkNetwork(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        boolean conn = AppUtil.isNetworkAvailable(this.context);
        // The dialog is shown only when offline and a "dialog" key is present, whatever its value;
        // the reply always carries the availability flag.
        if (conn == false && params.containsKey("dialog")) {
            AppUtil.showNetworkDialog(this.context, true);
        }
        bcw.sendResponse(url, true, wrapResult(conn));
    }
    public void closeWindow(ParsedUrl url, BridgeHost bcw) {
        final Map params = url.queryParams;
        JSON.toJSONString(params);

        // "type=exit", in any letter case, finishes every activity through finishAll and then ends
        // the process, so the response at the end is never sent on this path.
        if (params.containsKey("type") && "exit".equalsIgnoreCase((params.get("type").toString()))) {
            MainApplication application = (MainApplication) this.context.getApplicationContext();
            application.finishAll();
            //杀死进程
            System.exit(0);
        } else if ((Activity) this.context instanceof BaseChainActivity && params.containsKey("result_code") && params.containsKey("data")) {
            // Inside a chained activity, when both result_code and data are given, they go to
            // proceedChain instead of closing the window. result_code must be an Integer and data
            // a Map, or the casts throw.
            BaseChainActivity activity = (BaseChainActivity) this.context;
            activity.proceedChain((Integer) params.get("result_code"), (Map) params.get("data"));
        } else {
            ((Activity) this.context).finish();
        }
        // On the non-exit paths, the reply is sent after the activity has been finished or
        // advanced.
        bcw.sendResponse(url, true, wrapResult(true));
    }


    /**
     * 在android上替换图片
     */
    public final Map localizeImages(BridgeHost host, Map map) {
        // A null map gives null, which onResult passes straight into the reply.
        if (map == null) {
            return null;
        }
        Map moMap = new HashMap();
        // For data coming back from the camera source, the result keeps only "src" plus a
        // "localUrl" taken from cacheImageUrl on the "image" pair, and other keys are dropped. Any
        // other map is copied entry by entry into a new map.
        if (map.containsKey("src") && map.get("src").equals(BaseChainActivity.getSourceName(CameraActivity.class))) {
            moMap.put("localUrl", this.cacheImageUrl(host, (StringPair) map.get("image")));
            moMap.put("src", map.get("src"));
        } else {
            moMap.putAll(map);
        }
        return moMap;
    }

    /**
     * 获取安卓版本升级地址
     */
    public void checkUpdate(final ParsedUrl url, final BridgeHost bcw) {
        final HashMap params = url.queryParams;
        // Only one check or download runs at a time; a second call meanwhile gets an error reply
        // at once and leaves the running one alone.
        if (updating) {
            bcw.sendResponse(url, false, wrapErrorResult(null, "正在下载中..."));
            return;
        } else {
            updating = true;
        }
        // Built before the request so the download service can later answer the same host and url.
        final ServiceConnection connection = new UpdateConnection(this, bcw, url);
        String updateUrl = AppConfig.baseUrl + "/skinSrv/app/checkUpdate?version=" + AppConfig.versionName + "&system_model=android&app_type="
                + AppConfig.appName + "&device=" + AppConfig.deviceCode + "&channel=" + AppConfig.channel;
        HttpClient.get(updateUrl, null, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(Object result, Response response) {
                HashMap map = (HashMap) result;
                try {
                    int code = ((Integer) map.get("code")).intValue();
                    // An upgrade needs code 0 and status 1. On that path nothing is sent here; the
                    // progress listener sends the reply. For example, version "2.1.0" gives
                    // apkPath of the update directory plus "/2.1.0.apk".
                    if (code == 0 && 1 == ((Integer) map.get("status")).intValue()) {
                        //升级软件
                        ConfigManager.put(false, "updateVersion", map.get("version"));
                        ConfigManager.save(false);
                        ConfigManager.put(false, "updateVersion", map.get("version"));
                        ConfigManager.save(false);
                        downloadUrl = map.get("url").toString();
                        apkPath = FileUtils.getUpdateDir() + File.separator + map.get("version") + ".apk";
                        Intent downloadIntent = new Intent(context, DownloadFileService.class);
                        // BIND_AUTO_CREATE creates the service if needed; the download itself
                        // starts in onServiceConnected.
                        context.bindService(downloadIntent, connection, Context.BIND_AUTO_CREATE);
                    } else {
                        updating = false;
                        // code 0 with any status other than 1 is a success reply carrying the raw
                        // map, meaning no upgrade. A non-zero code is an error reply that also
                        // carries the map.
                        bcw.sendResponse(url, code == 0, code == 0 ? wrapResult(map) : wrapErrorResult(map, "更新失败"));
                    }
                } catch (Exception e) {
                    // Reached when code, status or url is missing or has the wrong type, since the
                    // casts and toString throw. updating is released so a later call can retry.
                    bcw.sendResponse(url, false, wrapErrorResult(null, "更新失败"));
                    updating = false;
                }
            }

            @Override
            public void onError(Response response, Exception e) {
                bcw.sendResponse(url, false, wrapErrorResult(null, "更新失败"));
                // A transport failure also clears updating so the check can be repeated.
                updating = false;
            }
        }, HashMap.class);
    }

    public void getAppInfo(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        HashMap bRet = new HashMap();
        bRet.put("version", AppConfig.versionName);
        bRet.put("app_type", AppConfig.appName);
        bRet.put("api_host", AppConfig.baseUrl);
        bRet.put("system_model", "android");
        bRet.put("channel_no", AppConfig.channel);
        bRet.put("device_no", AppConfig.deviceCode);
        bRet.put("sys_version", Build.VERSION.RELEASE);
        if (AppConfig.accessToken != null) {
            // The token is included only after one has been set.
            bRet.put("access_token", AppConfig.accessToken);
        }
        // Reported as 1 on every call.
        bRet.put("has_camera", 1);
        bcw.sendResponse(url, true, wrapResult(bRet));
    }

    public void getConfig(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        // "keys" is required; its value must be a List of strings.
        if (super.hasMissingParam(params, "keys")) {
            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "必须参数不能为空"));
            return;
        }
        Map config = new HashMap();
        // Keys not present in web_conf come back with null values. For example, keys ["a","b"]
        // with web_conf {a:1} gives {a:1, b:null}.
        if (ConfigManager.get(false, "web_conf") != null) {
            config.putAll((Map) ConfigManager.get(false, "web_conf"));
        }
        List keys = (List) params.get("keys");
        HashMap r = new HashMap();
        for (String k : (List<String>) keys) {
            r.put(k, config.get(k));
        }
        JSON.toJSONString(r);
        bcw.sendResponse(url, true, wrapResult(r));
    }

    @Override
    public void onResult(int requestCode, int resultCode, Object data) {
        if (data != null) {
            JSON.toJSONString(data);
        }
        // The callback and the application's result entry are both removed before the null check,
        // so they are cleared even when no host was waiting.
        BridgeHost host = takeCallback(requestCode);
        MainApplication application = (MainApplication) ((Activity) this.context).getApplication();
        application.removeResultCallback(requestCode);
        if (host == null) {
            return;
        }
        // The request code equals the url.port that openWindow used when it registered the
        // request.
        ParsedUrl url = host.findRequest(requestCode);
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                host.sendResponse(url, true, wrapResult(0, data, "操作成功"));
            } else if (data instanceof Map) {
                Map map = (Map) data;
                // A non-blank CALLBACK entry sends the result to the named JavaScript function
                // through bridge.callJs, after that key is removed. The original request then gets
                // no sendResponse.
                if (map.containsKey("CALLBACK") && !AppUtils.isBlank(map.get("CALLBACK"))) {
                    String callback = (String) map.get("CALLBACK");
                    map.remove("CALLBACK");
                    this.bridge.callJs(callback, map);
                } else {
                    host.sendResponse(url, true, wrapResult(0, localizeImages(host, (Map) data), "操作成功"));
                }
            } else if (data instanceof List) {
                List list = new ArrayList();
                // Each list element must be a Map and is passed through localizeImages one by one.
                for (Map m : (List<Map>) data) {
                    list.add(localizeImages(host, m));
                }
                host.sendResponse(url, true, wrapResult(0, list, "操作成功"));
            } else {
                host.sendResponse(url, true, wrapResult(0, data, "操作成功"));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled activity replies with code -1. Result codes other than OK and CANCELED
            // send nothing.
            host.sendResponse(url, false, wrapResult(-1, data, "操作失败"));
        }
    }

    public void openPackage(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        if (super.hasMissingParam(params, "url")) {
            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "url不能为空"));
            return;
        }
        String[] pUrl = ((String) params.get("url")).split("://");
        try {
            Intent intent;
            if (pUrl.length == 1) {
                intent = context.getPackageManager().getLaunchIntentForPackage(pUrl[0]);
                context.startActivity(intent);
            } else {
                String[] info = pUrl[1].split("\\?");
                intent = new Intent();
                intent.setClassName(pUrl[0], info[0]);
                // NEW_TASK is set because the component may belong to another app's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                if (info.length > 1) {
                    Map pStr = AppUtils.parseQuery(info[1]);
                    for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) pStr).entrySet()) {
                        intent.putExtra(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
                context.startActivity(intent);
            }
            bcw.sendResponse(url, true, wrapResult(true));
        } catch (Exception ex) {
            // Any failure while resolving or starting the target is reported with the exception
            // message appended.
            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "协议异常" + ex.getMessage()));
        }
    }

    public void openWindow(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        JSON.toJSONString(params);
        // At least one of "url" or "urls" is needed.
        if (super.hasMissingParam(params, "url") && super.hasMissingParam(params, "urls")) {
            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "url或urls不能为空"));
            return;
        }
        String uri = (String) params.get("url");
        String args = null;
        if (!AppUtils.isBlank(uri)) {
            // The part after "?" is kept in args and becomes intent extras for single routes.
            String[] temp = uri.split("\\?");
            uri = temp[0];
            if (temp.length > 1) {
                args = temp[1];
            }
        }
        // On this channel, that one route shows a toast instead of opening and still reports
        // success.
        if ("/zmskinweb/#/yxcj".equals(uri) && "partner_channel".equals(AppConfig.channel)) {
            ((BaseActivity) context).showToast(ResourceUtils.getStringByName(context, "image_analysis_app"));
            bcw.sendResponse(url, true, wrapResult(true));
            return;
        }
        // Because && binds tighter than ||, this branch runs for a known single route or whenever
        // "urls" is present.
        if (!AppUtils.isBlank(uri) && this.pageClasses.containsKey(uri) || params.get("urls") != null) {
            // Opening native pages needs the network. When offline, the dialog is shown and the
            // call fails.
            if (!AppUtil.isNetworkAvailable(this.context)) {
                AppUtil.showNetworkDialog(this.context, true);
                bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "网路异常，请检测网路"));
                return;
            }
            if (params.get("urls") != null) {
                List cls = new ArrayList();
                if (((List) params.get("urls")).size() == 0) {
                    bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "urls不能为空"));
                    return;
                } else {
                    // Each "route?query" entry becomes the activity class name plus its query, and
                    // one unknown route aborts the whole chain. For example,
                    // ["detectPage?x=1","comparePage"] gives [CameraActivity's name + "?x=1",
                    // CompareActivity's name].
                    for (String u : (List<String>) params.get("urls")) {
                        String[] items = u.split("\\?");
                        String key = items[0];
                        if (this.pageClasses.containsKey(key)) {
                            cls.add(this.pageClasses.get(key).getName() + (items.length > 1 ? ("?" + items[1]) : ""));
                        } else {
                            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", key + "不支持"));
                            return;
                        }

                    }
                }
                try {
                    int requestId = url.port;
                    // The last activity of the chain is mapped to the request id in requestCodes.
                    // bcw and this handler are stored under the same id for onResult.
                    Class passingClass = Class.forName(((String) cls.get(cls.size() - 1)).split("\\?")[0]);
                    callbacks.put(requestId, bcw);
                    MainApplication application = (MainApplication) ((Activity) this.context).getApplication();
                    application.activityResultCallbacks.put(requestId, this);
                    application.requestCodes.put(passingClass, requestId);
                    // Only the first entry is started directly, with its query as extras; the rest
                    // travel in the "chains" extra.
                    String[] items = ((String) cls.get(0)).split("\\?");
                    Intent intent = new Intent(this.context, Class.forName(items[0]));
                    if (items.length > 1) {
                        Map param = AppUtils.parseQuery(items[1]);
                        for (Map.Entry<String, String> entry : (Set<Map.Entry>) ((HashMap) param).entrySet()) {
                            intent.putExtra(entry.getKey(), entry.getValue());
                        }
                    }
                    cls.remove(0);
                    ItemList chains = new ItemList(cls);
                    intent.putExtra("chains", chains);
                    bcw.addRequest(url);
                    ((Activity) this.context).startActivity(intent);
                } catch (Exception e) {
                    // Any failure here, such as a class that cannot be loaded, is rethrown
                    // unchecked and no reply is sent.
                    throw new RuntimeException(e);
                }

            } else {
                Intent intent = new Intent(this.context, this.pageClasses.get(uri));
                if (!AppUtils.isBlank(args)) {
                    Map map = AppUtils.parseQuery(args);
                    for (Map.Entry<String, String> kv : (Set<Map.Entry>) ((HashMap) map).entrySet()) {
                        intent.putExtra(kv.getKey(), kv.getValue());
                    }
                }
                bcw.addRequest(url);
                // url.port serves as the request code, matching what onResult receives.
                this.launchActivityForResult(url.port, intent, this.pageClasses.get(uri), bcw);
                // closeWindow=true anywhere in the query also finishes the current activity after
                // the launch.
                if (!AppUtils.isBlank(args) && args.contains("closeWindow=true")) {
                    ((Activity) this.context).finish();
                }
            }
        } else if (uri.contains("/") || uri.contains("http") || uri.contains("://")) {
            // Plain paths and http(s) URLs open WebActivity with every query param as an extra;
            // Map values are copied into a HashMap, and other values are passed as strings. Any
            // other scheme goes to ACTION_VIEW, and its failure is ignored.
            if (!uri.contains("://") || uri.startsWith("http")) {
                Intent intent = new Intent();
                for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                    if (entry.getValue() instanceof Map) {
                        intent.putExtra((String) entry.getKey(), new HashMap((Map) entry.getValue()));
                    } else {
                        intent.putExtra((String) entry.getKey(), entry.getValue().toString());
                    }
                }
                intent.setClass(this.context, WebActivity.class);
                // The network check comes after the extras are built, and an offline device gets
                // an error reply with no launch.
                if (!AppUtil.isNetworkAvailable(this.context)) {
                    AppUtil.showNetworkDialog(this.context, true);
                    bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "网路异常，请检测网路"));
                    return;
                }
                this.context.startActivity(intent);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    context.startActivity(intent);
                } catch (Exception ex) {
                }
            }
            // Success is reported even if the ACTION_VIEW start failed silently.
            bcw.sendResponse(url, true, wrapResult(true));
        } else if (uri.startsWith("system:")) {
            // For example, "system:wifi" opens the Wi-Fi settings. An unknown suffix starts
            // nothing but still reports success.
            try {
                String action = uri.replace("system:", "");
                if (systemActions.containsKey(action)) {
                    Intent intent = new Intent(systemActions.get(action));
                    // Of the mapped actions, only "browser" passes this test. It gets a start page
                    // that depends on AppConfig.isOsSkin().
                    if ("browser".endsWith(action)) {
                        Uri u = Uri.parse(AppConfig.isOsSkin() ? "http://www.google.com" : "http://www.baidu.com");
                        intent.setData(u);
                    }
                    context.startActivity(intent);
                }
            } catch (Exception ex) {
            }
            bcw.sendResponse(url, true, wrapResult(true));
        } else {
            // A uri that matches no branch is rejected.
            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "协议不支持"));
        }
    }

    public void print(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        // images, name and page_mode are all required, and page_mode must be an Integer.
        if (super.hasMissingParam(params, "images", "name", "page_mode")) {
            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "必须参数不能为空"));
            return;
        }
        List source = new ArrayList();
        try {
            PrintHelper photoPrinter = new PrintHelper(this.context);
            photoPrinter.scaleMode = 2;
            for (String u : (List<String>) params.get("images")) {
                // Each image id is resolved through the host; the first element of the pair is a
                // file path.
                StringPair obj = bcw.findResource(u);
                String path = obj.first;
                File file = new File(path);
                Bitmap bitmap = null;
                // Empty or missing files leave bitmap null. The full decode runs after a
                // bounds-only pass, and OutOfMemoryError also leaves it null.
                if (file.length() != 0L && file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.toString(), options);
                    try {
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(file.toString(), options);
                    } catch (OutOfMemoryError ex) {
                    }
                }
                // page_mode 1 adds one center crop at ratio 0.75 per image; other modes split each
                // image into several bitmaps at that ratio.
                if (((Integer) params.get("page_mode")).intValue() == 1) {
                    source.add(ImageLoader.centerCrop(bitmap, 0.75F));
                } else {
                    source.addAll(ImageLoader.splitBitmap(bitmap, 0.75F));
                }
                // The decoded bitmap is recycled only when it was not itself added to the print
                // list.
                if (!source.contains(bitmap)) {
                    bitmap.recycle();
                }
            }
            // All images go into one print job. Any exception before or during it is swallowed,
            // and success is reported anyway.
            photoPrinter.print((String) params.get("name"), source);
        } catch (Exception ex) {
        }
        bcw.sendResponse(url, true, wrapResult(true));
    }


    public void saveConfig(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        // Empty params succeed without touching stored config.
        if (params.size() == 0) {
            bcw.sendResponse(url, true, wrapResult(true));
            return;
        }
        Iterator iterator = params.entrySet().iterator();
        Map ret = new HashMap();
        // Params are merged into the stored web_conf map itself. Null values are skipped, so keys
        // can be added or changed but not removed. For example, {a:1} plus {b:2, c:null} gives
        // {a:1, b:2}.
        if (ConfigManager.get(false, "web_conf") != null) {
            ret = (Map) ConfigManager.get(false, "web_conf");
        }
        while (iterator.hasNext()) {
            Map.Entry item = (Map.Entry) iterator.next();
            if (item.getValue() != null) {
                ret.put(item.getKey(), item.getValue());
                if (((String) item.getKey()).equals("access_token")) {
                } else if (((String) item.getKey()).equals("home_page")) {
                    String baseUrl = AppConfig.baseUrl;
                }
            }
        }
        // The merged map is stored and saved at once, so it survives a restart through
        // ConfigManager.
        ConfigManager.put(false, "web_conf", ret);
        ConfigManager.save(false);
        bcw.sendResponse(url, true, wrapResult(true));
    }

    public void setMode(final ParsedUrl url, BridgeHost bcw) {
        final HashMap params = url.queryParams;
        if (super.hasMissingParam(params, "mode")) {
            bcw.sendResponse(url, false, wrapErrorResult("PARAM_ERR", "必须参数不能为空"));
            return;
        }
        // Only the string "true" turns debug mode on; other values leave the current setting
        // unchanged.
        if ("true".equals(params.get("mode"))) {
            AppConfig.debugMode = true;
        }
        bcw.sendResponse(url, true, wrapResult(true));
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Links one service binding to the update request that caused it, so download progress can
     * reply to that host.
     */
    private class UpdateConnection implements ServiceConnection {
        private final AppBridgeHandler handler;
        private final BridgeHost host;
        private final ParsedUrl parsed;

        public UpdateConnection(AppBridgeHandler appBridgeHandler, BridgeHost bcw, ParsedUrl url) {
            this.handler = appBridgeHandler;
            this.host = bcw;
            this.parsed = url;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadFileService.DownloadBinder binder = (DownloadFileService.DownloadBinder) service;
            // The service is kept on the outer handler so disconnect can clear it.
            handler.downloadService = binder.getService();
            // The listener is set before downloadFile is called.
            handler.downloadService.listener = new UpdateProgressListener(this);
            // Downloads into the url and path that checkUpdate stored on the handler.
            handler.downloadService.downloadFile("updateApk", handler.downloadUrl, handler.apkPath);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.downloadService = null;
        }

        private class UpdateProgressListener implements DownloadFileService.ProgressListener {

            private final UpdateConnection connection;

            public UpdateProgressListener(UpdateConnection connection) {
                this.connection = connection;
            }

            @Override
            public void onProgress(int progress) {
                // -1 means failure: updating is cleared and an error goes back. 1 sends a
                // "downloading" notice as an error reply. Other values below 100 are ignored.
                if(progress == -1){
                    connection.handler.updating = false;
                    connection.host.sendResponse(connection.parsed, false, wrapErrorResult(null, "下载版本失败"));
                }else if(progress == 1){
                    connection.host.sendResponse(connection.parsed, false, wrapErrorResult(null, "正在下载中..."));
                }
                if (progress == 100) {
                    connection.handler.updating = false;
                    String versionCode = (String)ConfigManager.get(false, "updateVersion");
                    // The package is installed only when the stored update version differs from
                    // the running versionName; Objects.equals also handles a null stored value.
                    if (!Objects.equals(AppConfig.versionName, versionCode)) {
                        AppUtil.installApk(connection.handler.context, connection.handler.apkPath);
                    }
                }
            }
        }
    }
}
