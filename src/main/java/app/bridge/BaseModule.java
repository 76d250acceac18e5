package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrano.skin.ui.MainApplication;

import app.bridge.callback.BridgeHost;
import app.bridge.callback.ResultCallback;
import app.image.loader.StringPair;
import app.brabevik.codec.Md5Hasher;
import app.util.AppUtils;
import app.webview.WebPageController;

import java.util.HashMap;
import java.util.Map;

/** 桥接模块基类。 */
public abstract class BaseModule implements ResultCallback {
    /**
     * Same values as Android's Activity.RESULT_CANCELED and Activity.RESULT_OK.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;

    /** Activity 结果回调：requestCode -> BridgeHost */
    public Map<Integer, BridgeHost> callbacks = new HashMap<>();

    public Context context;
    public WebPageController bridge;

    public BaseModule(Context context, WebPageController bridgeManager) {
        this.context = context;
        this.bridge = bridgeManager;
    }

    // ── 错误/参数检查 ─────────────────────────────────────

    public static Map wrapErrorResult(Object obj, String s) {
        Map map = new HashMap();
        // Error maps always carry code -1. Callers often pass a tag such as PARAM_ERR as obj,
        // which then lands under result, giving for example {code: -1, msg: ..., result:
        // "PARAM_ERR"}.
        map.put("code", -1);
        if (!AppUtils.isBlank(s)) map.put("msg", s);
        if (obj != null) map.put("result", obj);
        return map;
    }

    /** 检查必填查询参数是否缺失 */
    public boolean hasMissingParam(Map params, String... keys) {
        for (String key : keys) {
            // An absent key and a key mapped to null both count as missing; with no keys given the
            // check passes.
            if (params.get(key) == null) return true;
        }
        return false;
    }

    // ── 图片 URL 缓存 ─────────────────────────────────────

    public String cacheImageUrl(BridgeHost host, StringPair imagePair) {
        // The uri depends only on the MD5 of the pair's first string, so the same path always
        // yields the same uri; ImageModule later turns it back into the pair with findResource.
        String uri = "https://img/" + Md5Hasher.md5(imagePair.first).toLowerCase();
        host.registerResource(uri, imagePair);
        return uri;
    }

    // ── Activity 回调管理 ──────────────────────────────────

    public BridgeHost takeCallback(int requestCode) {
        BridgeHost bridgeHost = callbacks.get(requestCode);
        // Removing the entry makes each stored host one-shot; a second call with the same code
        // returns null.
        callbacks.remove(requestCode);
        return bridgeHost;
    }

    /** 启动 Activity 并等待结果 */
    public void launchActivityForResult(int requestCode, Intent intent, Class activityClass, BridgeHost resultCallback) {
        // context must be an Activity for the casts below. The launch uses plain startActivity, so
        // the pairing of request code, module and activity class is kept in MainApplication rather
        // than in the Activity result mechanism.
        callbacks.put(requestCode, resultCallback);
        intent.setClass(context, activityClass);
        MainApplication app = (MainApplication) ((Activity) context).getApplication();
        app.activityResultCallbacks.put(requestCode, this);
        app.requestCodes.put(activityClass, requestCode);
        ((Activity) context).startActivity(intent);
    }

    /**
     * The base implementation only unregisters the module; ImageModule overrides it so that it
     * also answers the waiting host.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Object data) {
        ((MainApplication) ((Activity) context).getApplication()).removeResultCallback(requestCode);
    }

    /** 生命周期回调：模块销毁时释放资源 */
    public abstract void onDestroy();

    // ── 结果包装 ──────────────────────────────────────────

    public Map wrapResult() { return wrapResult(0, null, "成功"); }

    public Map wrapResult(Object obj) { return wrapResult(0, obj, "成功"); }

    public static Map wrapResult(Integer code, Object obj, String s) {
        HashMap map = new HashMap();
        map.put("code", code);
        if (!AppUtils.isBlank(s)) map.put("msg", s);
        if (obj != null) map.put("result", obj);
        return map;
    }
}
