/*
 * Sets up a WebView as a hybrid page host and carries messages between Java and the page's
 * scripts. The constructor configures settings, clients and a JavaScript interface, and registers
 * five named bridge modules. It also turns images passed in the intent into entries the page can
 * load through a shared resource cache. Calls into the page are built as javascript: URLs and
 * posted through the handler by fireEvent, callJs and the registry's sendResponse. loadPage opens
 * pages with a cache version added, and release tears down the modules and the WebView, after
 * which loads are skipped.
 */
package app.webview;

import android.app.Activity;
import android.os.Build;
import android.util.ArrayMap;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.tencent.bugly.crashreport.CrashReport;
import com.norrano.skin.ui.activity.BaseChainActivity;
import com.norrano.skin.ui.activity.CameraActivity;

import app.bridge.AppBridgeHandler;
import app.bridge.AuthModule;
import app.bridge.BaseModule;
import app.bridge.ImageModule;
import app.bridge.ToastModule;
import app.bridge.WaterDeviceModule;
import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.image.loader.StringPair;
import app.model.ItemList;
import app.brabevik.codec.Md5Hasher;
import app.ui.callback2.ResultListener;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.ResourceUtils;

import common.text.StringBuilders;
import lib.base.EventNames;
import app.common.base.util.AppUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class WebPageController {
    /**
     * Static, so resources registered by one controller are visible to every controller; maps a
     * local URL key to its image pair.
     */
    public static Map<String, StringPair> resourceCache = new HashMap<String, StringPair>();

    /**
     * Every script load is posted through this handler rather than run on the spot.
     */
    public MessageHandler handler = new MessageHandler();
    public Activity activity;

    public Class moduleClass;

    public WebView webView = null;
    public WebSettings webSettings;
    /**
     * Bridge modules keyed by interface name, filled in the constructor; release calls onDestroy
     * on each before clearing the map.
     */
    public Map<String, BaseModule> bridges = new HashMap<>();

    public Method bridgeMethod = null;

    /**
     * Asset file names from the js, H5 and vant asset folders, searched by findWhitelistedPrefix.
     */
    public List<String> jsWhitelist = new ArrayList<>();
    public Map<String, Long> lastLoadTimes = new ArrayMap<>();

    public Boolean readyFired = false;
    public ResultListener pageListener = null;
    /**
     * Holds the converted intent items, sent as "data" with the ready event.
     */
    public Object initData = null;
    public final Date startTime = new Date();
    /**
     * The last URL given to loadPage, before h5ver is added; showNetError uses it as the redirect
     * target.
     */
    public String currentUrl;
    public CookieManager cookieManager;
    public boolean loadFinished = false;

    /**
     * Keeps pending page requests by port number and writes replies back to the page; resource
     * calls go to the static cache.
     */
    public BridgeHost jsCallbackRegistry = new BridgeHost() {
        public Map<Integer, ParsedUrl> requests = new HashMap<>();

        @Override
        public void addRequest(ParsedUrl request) {
            // A second request with the same port replaces the first.
            requests.put(request.port, request);
        }

        @Override
        public ParsedUrl findRequest(int port) {
            return requests.get(port);
        }

        @Override
        public void sendResponse(ParsedUrl parsedRequest, Boolean success, Map result) {
            // For port 7, success and {"a":1}, the script calls the page's nativeApi onSuccess
            // with '7' and the escaped JSON as two quoted strings.
            final StringBuilder script = StringBuilders.of("javascript:", "yiyuan.nativeApi.");
            script.append(success ? "onSuccess" : "onFailure");
            script.append("('");
            script.append(parsedRequest.port);
            script.append("','");
            script.append(quotedJson(result));
            script.append("');");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(script.toString());
                    }
                }
            });
            // The request is forgotten as soon as the reply is queued, before the script runs; an
            // unknown port is ignored.
            if (requests.containsKey(parsedRequest.port)) {
                requests.remove(parsedRequest.port);
            }
        }

        @Override
        public StringPair findResource(String key) {
            return resourceCache.get(key);
        }

        @Override
        public void registerResource(String key, StringPair pair) {
            resourceCache.put(key, pair);
        }
    };

    /**
     * Configures the WebView directly, so it must run on the thread that owns the view. The
     * activity's intent may carry a "results" extra.
     */
    @SuppressWarnings("ALL")
    public WebPageController(Activity activity, WebView webView, ResultListener pageListener) {
        this.activity = activity;
        this.webView = webView;
        jsWhitelist.addAll(FileUtils.listAssets(activity, "js"));
        jsWhitelist.addAll(FileUtils.listAssets(activity, "H5"));
        jsWhitelist.addAll(FileUtils.listAssets(activity, "vant"));
        synchronized (this) {
            // Each module gets the activity and this controller.
            bridges.put("DialogInterface", new ToastModule(activity, this));
            bridges.put("PhotoInterface", new ImageModule(activity, this));
            bridges.put("WebInterface", new AppBridgeHandler(activity, this));
            bridges.put("DeviceInterface", new WaterDeviceModule(activity, this));
            bridges.put("UserInterface", new AuthModule(activity, this));
        }
        this.pageListener = pageListener;
        String deviceName = Build.MODEL;
        webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        // Appends a JSSDK tag and the device code to the app's base user agent.
        webSettings.setUserAgentString(AppUtil.getUserAgentBase(activity) + " JSSDK/1.0.0 Device/" + AppConfig.deviceCode);
        String USER_AGENT = webSettings.getUserAgentString();
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        //setting缓存
        webSettings.setDatabaseEnabled(true);
        // Makes sure the .web folder exists under the app's root directory.
        String appCachePath = FileUtils.getRootDir() + "/.web";
        File f = new File(appCachePath);
        if (!f.exists()) {
            f.mkdirs();
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024);
        webSettings.setAllowFileAccess(true); // 可以读取文件缓存
        webView.setDrawingCacheEnabled(true);
        webView.enableSlowWholeDocumentDraw();
        //隐藏滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webSettings.setAppCacheEnabled(true);
        // Debug mode never reads cached content; otherwise normal caching applies.
        if (AppConfig.debugMode) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不加载缓存的内容
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Compatibility mode lets HTTPS pages load some HTTP content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setInitialScale(20);
        webView.requestFocus();
        cookieManager = CookieManager.getInstance();
        cookieManager.acceptCookie();
        cookieManager.flush();
        cookieManager.flush();
        // Scripts in file: pages may not reach other files or other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        this.webView.setWebViewClient(new PageClient(this));

        CrashReport.setJavascriptMonitor(new CrashWebViewAdapter(this), true);

        // Scripts can reach this bridge as the global object named native.
        webView.addJavascriptInterface(new Base64ImageBridge(this), "native");

        //设置setWebChromeClient对象
        webView.setWebChromeClient(new ChromeClient(this));

        // Items passed from the previous screen become initData when present.
        ItemList extras = ((ItemList) activity.getIntent().getSerializableExtra("results"));
        if (extras != null) {
            initData = extras.items;
            if (initData != null) {
                List<Map<String, Object>> images = new ArrayList<>();
                // Null items stay null in the output list, so positions match the input.
                for (Object source : (List<Object>) initData) {
                    Map<String, Object> image = null;
                    if (source != null) {
                        Map<String, Object> data = (Map<String, Object>) source;
                        image = new HashMap<>();
                        if (data.get("src").equals(BaseChainActivity.getSourceName(CameraActivity.class))) {
                            String hashCode = Md5Hasher.md5(((StringPair) data.get("image")).first).toLowerCase();
                            String localUrl = "https://img/" + hashCode;
                            jsCallbackRegistry.registerResource(localUrl, (StringPair) data.get("image"));
                            image.put("localUrl", localUrl);
                            image.put("src", data.get("src"));
                        } else {
                            image.putAll(data);
                        }
                    }
                    images.add(image);
                }
                initData = images;
            }
        }
    }

    /**
     * Sends event 1, with "data" holding the converted init data when present. It fires only while
     * readyFired is false and sets readyFired to true, so later calls do nothing.
     */
    public static void fireReady(WebPageController page) {
        if (!page.readyFired) {
            synchronized (page.readyFired) {
                if (!page.readyFired) {
                    page.readyFired = true;
                }
                Map<String, Object> dict = new HashMap<>();
                if (page.initData != null) {
                    dict.put("data", page.initData);
                }
                // fireEvent only queues the script, so the page receives the event after this call
                // returns.
                page.fireEvent(1, dict);
            }
        }
    }

    /**
     * Replaces the page with the bundled netError.html, passing the current URL as redirect plus
     * localized title, reload and Wi-Fi texts as parameters.
     */
    public static void showNetError(WebPageController pageController, String message) {

        if (pageController.webView != null) {
            try {
                // A blank message falls back to the network_error_title string.
                if (AppUtils.isBlank(message)) {
                    message = ResourceUtils.getStringByName(pageController.activity, "network_error_title");
                }
                // If currentUrl is still null, encode throws; the exception is printed and nothing
                // loads.
                String url = "file:///android_asset/H5/netError.html?redirect=" + URLEncoder.encode(pageController.currentUrl);
                url += "&title=" + URLEncoder.encode(message);
                url += "&reload=" + URLEncoder.encode(ResourceUtils.getStringByName(pageController.activity, "reload"));
                url += "&wifi=" + URLEncoder.encode(ResourceUtils.getStringByName(pageController.activity, "set_wifi"));
                pageController.webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first whitelisted asset name found in the path, or null. Only paths containing
     * H5/, public/ or vant/ are checked, so ".../H5/app.js" with "app.js" listed returns "app.js".
     */
    public static String findWhitelistedPrefix(WebPageController pageController, String path) {
        if (path.contains("H5/") || path.contains("public/") || path.contains("vant/"))
            if (pageController.jsWhitelist.size() != 0) {
                for (String prefix : pageController.jsWhitelist) {
                    if (path.contains(prefix)) {
                        return prefix;
                    }
                }
            }
        return null;
    }

    /**
     * Adds an h5ver parameter to network URLs, so each new version value yields a different URL.
     */
    public String appendCacheVersion(String url) {
        // Blank input gives an empty string, and file URLs are returned unchanged.
        if (AppUtils.isBlank(url)) {
            return "";
        }

        if (url.startsWith("file")) {
            return url;
        }

        final String root = AppConfig.baseUrl;
        // The version comes from app_conf's h5_cache when present, otherwise from the built-in
        // default.
        Map<String, String> conf = ((Map<String, String>) ConfigManager.get(false, "app_conf"));
        String ver = "20261023";
        if (conf != null && conf.containsKey("h5_cache")) {
            ver = conf.get("h5_cache");
        }
        // A blank h5_cache turns the parameter off, and URLs that already carry h5ver are left as
        // they are.
        if (!AppUtils.isBlank(ver) && !url.contains("h5ver=")) {
            String fragment = "";
            // The text from the last # on is set aside and joined back afterwards, so the
            // parameter goes before the fragment.
            if (url.contains("#")) {
                fragment = url.substring(url.lastIndexOf("#"));
                url = url.substring(0, url.lastIndexOf("#"));
            }
            // Uses "&" when a query already exists and "?" for the first parameter.
            if (url.contains("?")) {
                url = StringBuilders.withParam(url, "&h5ver=", ver);
            } else {
                url = StringBuilders.withParam(url, "?h5ver=", ver);
            }
            url = StringBuilders.withFragment(url, fragment);
        }
        return url;
    }

    public void release() {
        // Tears down in order: the modules' onDestroy, then the maps and whitelist, then the view.
        if (bridges != null && bridges.size() > 0) {
            for (Map.Entry<String, BaseModule> entry : bridges.entrySet()) {
                entry.getValue().onDestroy();
            }
        }
        jsWhitelist.clear();
        bridges.clear();
        lastLoadTimes.clear();
        // The view is detached from its parent, stopped, emptied and destroyed. Clearing webView
        // last turns later loads and queued scripts into no-ops, and a second call skips these
        // steps.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    public void callJs(String path, Map result) {
        // Calls the page function named by path with the result map as one quoted JSON string;
        // path "app.done" with {"ok":true} gives javascript:app.done('{"ok":true}');.
        final StringBuilder script = StringBuilders.join("javascript:", path, "('");
        script.append(quotedJson(result));
        script.append("');");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view is checked when the script runs, since release may have cleared it in
                // the meantime.
                if (webView != null) {
                    webView.loadUrl(script.toString());
                }
            }
        });
    }

    public void loadPage(String url) {
        // Does nothing once release has run.
        if (webView == null) {
            return;
        }
        // A path starting with / is taken as a local H5 page: "/zmskinweb/#/home" becomes
        // defaultBaseUrl plus "/zmskinweb/index.html#/home".
        if (url.startsWith("/") && !url.startsWith(AppConfig.defaultBaseUrl)) {
            //本地h5页面
            url = AppConfig.defaultBaseUrl + url.replace("zmskinweb/#", "zmskinweb/index.html#");
        }
        String previous = currentUrl;
        // Stores the URL before h5ver is added; only the loaded copy carries the version.
        currentUrl = url;
        webView.loadUrl(appendCacheVersion(url));
    }

    /** The value as JSON, escaped to stand inside a single-quoted script string. */
    public static String quotedJson(Object value) {
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again; {"a":"it's"} becomes {"a":"it\'s"}.
        return JSON.toJSONString(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    //传递事件
    public void fireEvent(int event, Map datas) {
        // The event number is mapped to a name and sent as EVENT_ plus that name.
        String eventName = EventNames.nameOf(event);
        // A fresh random id, which may be negative, goes to the page as the unquoted third
        // argument.
        int jsCallbackId = new Random().nextInt();
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("yiyuan.nativeApi.");
        builder.append("fireEvent");
        builder.append("('");
        builder.append(StringBuilders.prefixed("EVENT_").append(eventName).toString());
        builder.append("','");
        builder.append(quotedJson(datas));
        builder.append("',");
        builder.append(jsCallbackId);
        builder.append(");");
        // LoadUrlTask reads webView only when it runs, so an event queued before release is
        // dropped.
        handler.post(new LoadUrlTask(this, builder));
    }
}
