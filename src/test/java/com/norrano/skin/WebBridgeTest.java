package com.norrano.skin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.print.IPrintManager;
import android.print.PrintManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.norrano.skin.ui.MainApplication;
import com.norrano.skin.ui.activity.CameraActivity;
import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.activity.PictureShowActivity;
import com.norrano.skin.ui.activity.WebActivity;
import com.norrano.skin.ui.service.DownloadFileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.bridge.message.ParsedUrl;
import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.image.loader.StringPair;
import app.model.ItemList;
import app.util.AppConfig;
import app.util.PrintHelper;
import app.webview.Base64ImageBridge;
import app.webview.ChromeClient;
import app.webview.PageClient;
import app.webview.WebPageController;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web page and its native bridge. No page script runs under Robolectric, so each test plays the page: it hands
 * ChromeClient.onJsPrompt the prompt a page sends and reads the scripts the WebView is given back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class WebBridgeTest {
    /**
     * Base64 of a small PNG used wherever an image key is needed; its decoded length is compared
     * with what the bridge later serves for the key.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEklEQVR4nGP4z8AARwzEcQAA9EkKAQ2+d2sAAAAASUVORK5CYII=";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every distinct URL the WebView loaded, in order, across all pumps of the test; last is the
     * newest one recorded.
     */
    private final List<String> scripts = new ArrayList<>();
    private WebActivity web;
    private WebView view;
    private String page;
    private String last;

    private void open(String url) {
        open(new Intent(app, WebActivity.class).putExtra("url", url));
    }

    private void open(Intent intent) {
        web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The activity's own webView field, whose shadow holds the chrome client, web client and
        // loaded URLs.
        view = web.webView;
        page = view.getUrl();
    }

    /** Runs the main looper task by task, keeping every script loaded, until the condition holds (10 s at most). */
    private boolean pump(BooleanSupplier done) {
        // Runs tasks one at a time rather than idling all at once, so scripts loaded by earlier
        // tasks are recorded before later ones replace them.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 500 rounds with a 20 ms sleep each bound the wait to about 10 s of real time.
        for (int t = 0; t < 500; t++) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
                // Only a change of the last-loaded value is recorded, so one load is listed once
                // however many tasks follow it.
                if (url != null && url != last) {
                    scripts.add(last = url);
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // Real sleeping lets background threads such as network calls and downloads make
                // progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * Returns the first match in load order, so reusing a request id within a test would find the
     * older answer.
     */
    private String script(String start) {
        for (String s : scripts) {
            if (s.startsWith(start)) {
                return s;
            }
        }
        return null;
    }

    /** Sends hybrid://iface:id/method?json as the page does. */
    private void prompt(String iface, int id, String method, String json) {
        prompt(page, "hybrid://" + iface + ":" + id + "/" + method + "?" + json);
    }

    private void prompt(String from, String message) {
        boolean[] confirmed = {false};
        ((ChromeClient) shadowOf(view).getWebChromeClient()).onJsPrompt(view, from, message, "", new JsPromptResult(r -> confirmed[0] = true));
        assertTrue(confirmed[0]);
    }

    /** Sends the prompt and returns the answer's JSON ("ok:" or "fail:" first). */
    private String call(String iface, int id, String method, String json) {
        prompt(iface, id, method, json);
        // Example: id 3 answered with javascript:yiyuan.nativeApi.onSuccess('3','{"code":0}');
        // becomes ok:{"code":0}.
        String ok = "javascript:yiyuan.nativeApi.onSuccess('" + id + "','";
        String fail = "javascript:yiyuan.nativeApi.onFailure('" + id + "','";
        // Waits until either outcome for this id has been loaded; a method that never answers
        // fails the test here.
        assertTrue(method + " answered", pump(() -> script(ok) != null || script(fail) != null));
        String s = script(ok) != null ? script(ok) : script(fail);
        // The regex removes the closing "');" left after the prefix is cut off.
        return (s.startsWith(ok) ? "ok:" + s.substring(ok.length()) : "fail:" + s.substring(fail.length()))
                .replaceAll("'\\);$", "");
    }

    private static Map<String, Object> json(String answer) {
        // Everything after the first colon is the JSON, so the "ok:" or "fail:" marker is dropped.
        return JSON.parseObject(answer.substring(answer.indexOf(':') + 1));
    }

    private Intent next() {
        // One pump drains the queue, so an activity started from a posted task is already
        // recorded.
        pump(() -> true);
        return shadowOf(app).getNextStartedActivity();
    }

    private String tmpImage(String base64) {
        // The "native" JavaScript interface stores the data URL's image and returns the key URL
        // the page would use for it.
        return ((Base64ImageBridge) shadowOf(view).getJavascriptInterface("native"))
                .base64ToTmpFile("data:image/png;base64," + base64);
    }

    // W1: the url extra is loaded with the cache version, the splash goes on progress, a main-frame error shows
    // the error page, and http resources are fetched, stored and served with their own type on every load.
    @Test
    public void webActivityLoadsPageAndResources() throws Exception {
        String base = StandInApplication.server.baseUrl();
        open(base + "/zmskinweb/index.html?a=1#/home");
        // The cache version goes after the existing query and before the fragment.
        assertEquals(base + "/zmskinweb/index.html?a=1&h5ver=20261023#/home", shadowOf(view).getLastLoadedUrl());
        web.webHelper.loadPage("/zmskinweb/#/b");
        // A relative path is resolved against AppConfig.defaultBaseUrl and led to index.html.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(AppConfig.defaultBaseUrl + "/zmskinweb/index.html"));

        shadowOf(view).getWebChromeClient().onProgressChanged(view, 90);
        // Moves the clock 200 ms so any delayed step of hiding the splash has run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, web.splashLayer.getVisibility());

        PageClient client = (PageClient) shadowOf(view).getWebViewClient();
        // A main-frame failure for the current URL switches the WebView to the bundled error page,
        // whose query carries redirect, reload and wifi values.
        client.onReceivedError(view, request(web.webHelper.currentUrl), new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        });
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("file:///android_asset/H5/netError.html?redirect="));
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("&reload=Reload&wifi="));

        // The server's adv_pic config value names a stored PNG.
        String png = base + "/fileSvr/get/" + StandInApplication.server.config.get("adv_pic");
        WebResourceResponse r = client.shouldInterceptRequest(view, png);
        assertNotNull(r);
        byte[] served = r.getData().readAllBytes();
        // Byte 1 of every PNG signature is 'P', so this checks that PNG data was served.
        assertTrue(served.length > 0 && served[1] == 'P');
        // Uploads a small script to the server and reads the stored path back from the img_path
        // field of its JSON answer.
        String js = JSON.parseObject(new OkHttpClient().newCall(new Request.Builder().url(base + "/fileSvr/put")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.js",
                        RequestBody.create(null, "var a = 1;")).build()).build()).execute().body().string())
                .getString("img_path");
        // Two loads: the first fetches and stores the file, and the second must serve the same
        // bytes with the same JavaScript type.
        for (int load = 0; load < 2; load++) {
            r = client.shouldInterceptRequest(view, base + "/fileSvr/get/" + js);
            assertEquals("application/javascript", r.getMimeType());
            assertEquals("var a = 1;", new String(r.getData().readAllBytes(), "UTF-8"));
        }
        // Asset pages are intercepted too, not only http resources.
        assertNotNull(client.shouldInterceptRequest(view, "file:///android_asset/H5/netError.html"));
    }

    private static WebResourceRequest request(String url) {
        // A bare main-frame GET without headers, enough for onReceivedError to compare its URL
        // with the current page.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    // W2: ready answers the init data and fires EVENT_READY, modules and methods are found by name (unknown ones
    // get NO_HANDLER), a throwing method gets FAILED, and native.base64ToTmpFile stores the image under its key.
    @Test
    public void bridgeDispatchesByInterfaceAndMethod() throws Exception {
        Map<String, Object> step = new HashMap<>();
        step.put("src", "scan");
        // The results extra, a list with one step map, is what ready later hands the page as its
        // init data.
        open(new Intent(app, WebActivity.class).putExtra("url", "http://127.0.0.1:1/x")
                .putExtra("results", new ItemList(new ArrayList<>(Collections.singletonList(step)))));
        String init = "{\"data\":[{\"src\":\"scan\"}]}";
        // ready answers code 0 with the results list under data as its result.
        assertEquals(JSON.parseObject("{\"code\":0,\"msg\":\"成功\",\"result\":" + init + "}"),
                json(call("WebInterface", 1, "ready", "{}")));
        // The same data must also be fired to the page as EVENT_READY.
        assertNotNull(script("javascript:yiyuan.nativeApi.fireEvent('EVENT_READY','" + init + "',"));
        assertEquals("NO_HANDLER", json(call("NoInterface", 2, "x", "{}")).get("result"));
        assertEquals("NO_HANDLER", json(call("WebInterface", 3, "noSuchMethod", "{}")).get("result"));
        // An empty JSON argument makes toast throw, which the bridge reports as FAILED rather than
        // ending the call.
        assertEquals("FAILED", json(call("DialogInterface", 4, "toast", "")).get("result"));
        // getConfig without a keys list is rejected as PARAM_ERR.
        assertEquals("PARAM_ERR", json(call("WebInterface", 5, "getConfig", "{}")).get("result"));
        // a page of another site gets no answer
        prompt("https://other.example/p", "hybrid://WebInterface:6/getAppInfo?{}");
        pump(() -> true);
        assertNull(script("javascript:yiyuan.nativeApi.onSuccess('6'"));
        assertNull(script("javascript:yiyuan.nativeApi.onFailure('6'"));

        String key = tmpImage(PNG);
        assertTrue(key, key.startsWith("https://img/") && key.endsWith(".png"));
        WebResourceResponse r = ((PageClient) shadowOf(view).getWebViewClient()).shouldInterceptRequest(view, key);
        assertEquals(android.util.Base64.decode(PNG, 0).length, r.getData().readAllBytes().length);
    }

    // W3: WebInterface's page and config methods.
    @Test
    public void webInterfaceMethods() {
        open("http://127.0.0.1:1/x");
        // The default shadow connectivity reports a network, so checkNetwork answers true.
        assertEquals(true, json(call("WebInterface", 1, "checkNetwork", "{}")).get("result"));
        assertEquals(AppConfig.baseUrl, ((Map) json(call("WebInterface", 2, "getAppInfo", "{}")).get("result")).get("api_host"));
        call("WebInterface", 3, "saveConfig", "{\"home\":\"h1\",\"n\":2}");
        // Only asked keys come back: n was saved too but is left out.
        assertEquals("{\"home\":\"h1\"}", JSON.toJSONString(json(call("WebInterface", 4, "getConfig", "{\"keys\":[\"home\"]}")).get("result")));
        call("WebInterface", 15, "saveConfig", "{\"home\":\"it's\"}");
        // The answer sits inside a single-quoted script string, so a single quote in a value
        // reaches the page escaped as \'.
        assertTrue(call("WebInterface", 16, "getConfig", "{\"keys\":[\"home\"]}").contains("\"home\":\"it\\'s\""));
        call("WebInterface", 5, "setMode", "{\"mode\":\"true\"}");
        assertTrue(AppConfig.debugMode);
        // debugMode is static and outlives this test, so it is reset at once.
        AppConfig.debugMode = false;

        // A known page name maps to an activity, and each query pair becomes a string extra of its
        // intent.
        prompt("WebInterface", 6, "openWindow", "{\"url\":\"loginPage?x=1\"}");
        Intent i = next();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("x"));
        prompt("WebInterface", 7, "openWindow", "{\"urls\":[\"detectPage?a=b\",\"webview?url=/result\"]}");
        i = next();
        assertEquals(CameraActivity.class.getName(), i.getComponent().getClassName());
        // Only the first url is started; the rest travel as chains, with page names turned into
        // class names and their queries kept.
        assertEquals("[" + WebActivity.class.getName() + "?url=/result]", String.valueOf(((ItemList) i.getSerializableExtra("chains")).items));
        // The prompt id 7 is stored as the request code under the opener's class.
        assertEquals(7, (int) ((MainApplication) app).requestCodes.get(WebActivity.class));
        assertTrue(call("WebInterface", 8, "openWindow", "{\"url\":\"http://h/p\",\"headers\":{\"k\":\"v\"}}").startsWith("ok:"));
        i = next();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://h/p", i.getStringExtra("url"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, i).setup().get();
        // Headers from openWindow reach the new page's first load as extra HTTP headers.
        assertEquals("v", shadowOf(page.webView).getLastAdditionalHttpHeaders().get("k"));
        call("WebInterface", 9, "openWindow", "{\"url\":\"system:wifi\"}");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        // Neither url nor urls given, so the call is rejected.
        assertEquals("PARAM_ERR", json(call("WebInterface", 10, "openWindow", "{\"title\":\"t\"}")).get("result"));
        call("WebInterface", 11, "openPackage", "{\"url\":\"com.other://com.other.Main?k=v\"}");
        i = next();
        assertEquals(new ComponentName("com.other", "com.other.Main"), i.getComponent());
        assertEquals("v", i.getStringExtra("k"));

        call("WebInterface", 17, "openWindow", "{\"url\":\"myapp://open/x\"}");
        i = next();
        // An unknown custom scheme falls back to a view intent carrying the whole URL as data.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("myapp://open/x", String.valueOf(i.getData()));

        call("WebInterface", 12, "closeWindow", "{}");
        assertTrue(web.isFinishing());
        // A page opened with chains closes with its result: the chain goes on to the next step with it.
        open(new Intent(app, WebActivity.class).putExtra("url", "http://127.0.0.1:1/x").putExtra("chains",
                new ItemList(new ArrayList<>(Collections.singletonList(LoginActivity.class.getName() + "?x=2")))));
        // result_code -1 with data ends this page and starts the chain's next step, with the data
        // appended to its results.
        call("WebInterface", 13, "closeWindow", "{\"result_code\":-1,\"data\":{\"k\":\"v\"}}");
        i = next();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2", i.getStringExtra("x"));
        assertEquals("[{\"k\":\"v\"}]", JSON.toJSONString(((ItemList) i.getSerializableExtra("results")).items));
        // a step that cannot be started ends the chain: the opener is told it was cancelled
        open(new Intent(app, WebActivity.class).putExtra("url", "http://127.0.0.1:1/x").putExtra("chains",
                new ItemList(new ArrayList<>(Collections.singletonList("no.such.Step")))));
        int[] told = {0};
        ((MainApplication) app).requestCodes.put(WebActivity.class, 99);
        ((MainApplication) app).activityResultCallbacks.put(99, (code, resultCode, data) -> told[0] = resultCode + 2);
        // no.such.Step cannot be resolved, so the chain stops and the opener's callback gets that
        // code instead of a new activity starting.
        call("WebInterface", 18, "closeWindow", "{\"result_code\":-1,\"data\":{}}");
        assertEquals(2, told[0]);
        assertTrue(web.isFinishing());
        // With no active network, checkNetwork must answer false.
        shadowOf((ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(false, json(call("WebInterface", 14, "checkNetwork", "{}")).get("result"));
    }

    // W3: checkUpdate answers when the app is up to date; else it finds the server's newer version, downloads it
    // through DownloadFileService and installs it.
    @Test
    public void checkUpdateDownloadsAndInstalls() {
        open("http://127.0.0.1:1/x");
        AppConfig.versionName = "1.0.1";
        // When the local version equals the server's, status 0 is answered and nothing is
        // downloaded.
        assertEquals(0, ((Map) json(call("WebInterface", 2, "checkUpdate", "{}")).get("result")).get("status"));
        AppConfig.versionName = "1.0.0";
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        // Binding to DownloadFileService from the activity connects to this created instance, so
        // the download runs in the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(web, DownloadFileService.class),
                new ComponentName(app, DownloadFileService.class), service.onBind(null));
        prompt("WebInterface", 1, "checkUpdate", "{}");
        Intent[] install = {null};
        // The update path ends by starting the installer; waiting for any started activity catches
        // it.
        assertTrue(pump(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package is stored in the update directory under the server's version name.
        assertTrue(new File(FileUtils.getUpdateDir(), "1.0.1.apk").length() > 0);
    }

    // W4: chooseImage opens the camera and answers its image; previewImage opens the viewer on the files of the
    // bridge's own keys and on other urls as they are; uploadImage posts the
    // file with the page's fields and answers the server's JSON.
    @Test
    public void photoInterface() throws Exception {
        open("http://127.0.0.1:1/x");
        prompt("PhotoInterface", 21, "chooseImage", "{\"count\":1,\"sizeType\":\"a\",\"sourceType\":\"c\"}");
        assertEquals(CameraActivity.class.getName(), next().getComponent().getClassName());
        Map<String, Object> result = new HashMap<>();
        result.put("image", new StringPair("/tmp/a.jpg", "/tmp/a.jpg"));
        ((MainApplication) app).dispatchResult(CameraActivity.class, -1, result);
        assertTrue(pump(() -> script("javascript:yiyuan.nativeApi.onSuccess('21'") != null));
        assertTrue(script("javascript:yiyuan.nativeApi.onSuccess('21'").contains("\"localUrl\":\"https://img/"));
        prompt("PhotoInterface", 26, "chooseImage", "{\"count\":1,\"sizeType\":\"a\",\"sourceType\":\"c\"}");
        next();
        ((MainApplication) app).dispatchResult(CameraActivity.class, 0, null);
        assertTrue(pump(() -> script("javascript:yiyuan.nativeApi.onFailure('26'") != null));

        String own = tmpImage(PNG);
        assertTrue(call("PhotoInterface", 22, "previewImage", "{\"urls\":[\"" + own + "\",\"http://h/2.png\"],\"cur\":1}")
                .startsWith("ok:"));
        Intent show = next();
        assertEquals(PictureShowActivity.class.getName(), show.getComponent().getClassName());
        // The bridge's own key is replaced by the path of its stored file, while other URLs pass
        // through unchanged.
        assertTrue(new File(show.getStringArrayExtra("urls")[0]).length() > 0);
        assertEquals("http://h/2.png", show.getStringArrayExtra("urls")[1]);
        assertEquals(1, show.getIntExtra("cur", 0));

        String png = StandInApplication.server.baseUrl() + "/fileSvr/get/" + StandInApplication.server.config.get("adv_pic");
        String downloaded = call("PhotoInterface", 24, "downloadImage", "{\"url\":\"" + png + "\"}");
        // The answer comes before the save is confirmed, so the test waits for the toast the
        // download shows.
        assertTrue(pump(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one JPEG must land in the image directory, and its path is the answer's result.
        File[] saved = new File(FileUtils.getImageDir()).listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertEquals(saved[0].getPath(), json(downloaded).get("result"));
        // Nothing listens on that port, so the download fails and is answered as a failure.
        assertTrue(call("PhotoInterface", 27, "downloadImage", "{\"url\":\"http://127.0.0.1:9/no.png\"}").startsWith("fail:"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        // Reads only the header for the size, without decoding pixels.
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), jpeg);
        assertEquals("480x270", jpeg.outWidth + "x" + jpeg.outHeight);
        byte[] head = java.nio.file.Files.readAllBytes(saved[0].toPath());
        // ff d8 is the JPEG start-of-image marker, so the file is stored as JPEG whatever the
        // source type.
        assertEquals("ffd8", String.format("%02x%02x", head[0], head[1]));

        String key = tmpImage(PNG);
        // A relative url is sent to the app's API host; the file goes in the fileName field
        // alongside formData.
        Map<String, Object> up = json(call("PhotoInterface", 23, "uploadImage", "{\"filePath\":\"" + key
                + "\",\"url\":\"/fileSvr/put\",\"fileName\":\"file\",\"formData\":{\"t\":\"1\"},\"headData\":{}}"));
        assertEquals(0, up.get("code"));
        assertTrue(String.valueOf(((Map) up.get("result")).get("img_path")).endsWith(".png"));
        Map<String, Object> err = json(call("PhotoInterface", 25, "uploadImage", "{\"filePath\":\"" + key
                + "\",\"url\":\"/nope\",\"fileName\":\"file\",\"formData\":{},\"headData\":{}}"));
        // A server error is answered with the HTTP status in the answer's JSON.
        assertEquals(404, err.get("status"));
    }

    // W5: DialogInterface.toast, UserInterface.checkPwd and logout.
    @Test
    public void toastPasswordAndLogout() {
        open("http://127.0.0.1:1/x");
        call("DialogInterface", 31, "toast", "{\"msg\":\"hello\"}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ConfigManager.put(false, "pwd", "p1");
        // checkPwd compares with the stored pwd value: a match succeeds and any other value fails.
        assertTrue(call("UserInterface", 32, "checkPwd", "{\"pwd\":\"p1\"}").startsWith("ok:"));
        assertTrue(call("UserInterface", 33, "checkPwd", "{\"pwd\":\"p2\"}").startsWith("fail:"));
        AppConfig.accessToken = "t";
        prompt("UserInterface", 34, "logout", "{}");
        Intent[] login = {null};
        assertTrue(pump(() -> (login[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
        // logout clears the access token and returns to the login page.
        assertNull(AppConfig.accessToken);
    }

    // C7: print hands the decoded pages, split to the page ratio, to Android's print manager; an image that is
    // already a page (3:4) is handed over as it is, not recycled.
    @Test
    public void printSendsPagesToPrintManager() throws Exception {
        open("http://127.0.0.1:1/x");
        Object[] job = new Object[2];
        // A proxy print service records the job name and the document adapter handed to print, and
        // answers null to every call.
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class[]{IPrintManager.class}, (proxy, m, args) -> {
                    if (m.getName().equals("print")) {
                        job[0] = args[0];
                        job[1] = args[1];
                    }
                    return null;
                });
        Context base = web;
        // Unwraps to the activity's ContextImpl so the shadow can install the print manager that
        // getSystemService returns.
        while (base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        ((ShadowContextImpl) Shadow.extract(base)).setSystemService(Context.PRINT_SERVICE, new PrintManager(web, service, 0, 0));
        String[] keys = new String[2];
        for (int k = 0; k < 2; k++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // k = 0 gives a 300x800 image and k = 1 a 300x400 one.
            Bitmap.createBitmap(300, 800 - 400 * k, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            keys[k] = tmpImage(android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP));
        }
        // page_mode 2 asks for split pages: at width 300 a 3:4 page is 400 high, so 800 splits in
        // two and 400 stays one, three pages in all.
        assertTrue(call("WebInterface", 41, "print", "{\"images\":[\"" + keys[0] + "\",\"" + keys[1]
                + "\"],\"name\":\"report\",\"page_mode\":2}").startsWith("ok:"));
        assertEquals("report", job[0]);
        // job[1] is the wrapper PrintManager passes to the service; its mDocumentAdapter field
        // holds the adapter the app built.
        Field adapter = job[1].getClass().getDeclaredField("mDocumentAdapter");
        adapter.setAccessible(true);
        PrintHelper.BitmapPrintAdapter pages = (PrintHelper.BitmapPrintAdapter) adapter.get(job[1]);
        assertEquals(3, pages.bitmaps.size());
        for (Bitmap page : pages.bitmaps) {
            assertEquals(400, page.getHeight());
            // The 300x400 image is passed through as a page, so recycling it would break the job.
            assertTrue(!page.isRecycled());
        }
    }

    // Rules: the prompt's parts, and the cache version added before the fragment except for files.
    @Test
    public void parsedUrlAndCacheVersion() {
        ParsedUrl pu = new ParsedUrl("hybrid://WebInterface:12/openWindow?{\"url\":\"a?b=c\"}");
        assertEquals("hybrid", pu.scheme);
        assertEquals("WebInterface", pu.host);
        // The port slot carries the request id, and the path carries the method name.
        assertEquals(12, (int) pu.port);
        assertEquals("openWindow", pu.path);
        // Everything after the first '?' is JSON, so a '?' inside a value stays in the value.
        assertEquals("a?b=c", pu.queryParams.get("url"));
        pu = new ParsedUrl("hybrid://WebInterface:13/ready");
        assertEquals("ready", pu.path);
        // Without a query there is no parameter map at all, not an empty one.
        assertNull(pu.queryParams);

        open("http://127.0.0.1:1/x");
        WebPageController c = web.webHelper;
        assertEquals("http://h/a?h5ver=20261023", c.appendCacheVersion("http://h/a"));
        assertEquals("http://h/a?x=1&h5ver=20261023#/p", c.appendCacheVersion("http://h/a?x=1#/p"));
        // An existing h5ver is kept as it is and not appended again.
        assertEquals("http://h/a?h5ver=1", c.appendCacheVersion("http://h/a?h5ver=1"));
        // file: URLs get no cache version.
        assertEquals("file:/d/index.html#/a", c.appendCacheVersion("file:/d/index.html#/a"));
        Map<String, String> conf = new HashMap<>((Map) ConfigManager.get(false, "app_conf"));
        conf.put("h5_cache", "7");
        ConfigManager.put(false, "app_conf", conf);
        // An h5_cache entry in app_conf replaces the default version; here it also lands before
        // the fragment of a URL without a query.
        assertEquals("http://h/?h5ver=7#/p", c.appendCacheVersion("http://h/#/p"));
    }
}
