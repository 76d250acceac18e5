/*
 * Exposes two bridge calls for the web page. checkPwd compares a page-supplied password with the
 * one held by ConfigManager and answers through the BridgeHost. logout clears the persisted access
 * token and tells the server, then drops the in-memory token and returns to the login screen
 * whether the request fails or succeeds. Results use the map shapes built by BaseModule.
 */
package app.bridge;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.config.ConfigManager;
import app.net.http.HttpClient;
import app.net.http.HttpClient.ResponseCallback;
import app.util.AppConfig;
import app.util.SkinBootstrap;
import app.webview.WebPageController;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/** 认证模块：密码校验与登出处理。 */
public class AuthModule extends BaseModule {
    public static String TAG = "f.f.a.f.g";

    public AuthModule(Context context, WebPageController bridgeManager) {
        super(context, bridgeManager);
    }

    /** 校验登录密码 */
    public void checkPwd(ParsedUrl msg, BridgeHost callback) {
        Map params = msg.queryParams;
        if (hasMissingParam(params, "pwd")) {
            callback.sendResponse(msg, false, wrapErrorResult("PARAM_ERR", "pwd不能为空"));
            return;
        }
        // The stored value is read from the same ConfigManager scope (false) that logout clears; a
        // missing stored password never equals a supplied one.
        String storedPwd = (String) ConfigManager.get(false, "pwd");
        if (((String) params.get("pwd")).equals(storedPwd)) {
            callback.sendResponse(msg, true, wrapResult(true));
        } else {
            // wrapErrorResult drops the empty message, so the page receives {code: -1, result:
            // false} with no msg key.
            callback.sendResponse(msg, false, wrapErrorResult(false, ""));
        }
    }

    @Override
    public void onDestroy() {
        // 认证模块无需释放资源
    }

    /** 退出登录并通知服务端 */
    public void logout(ParsedUrl msg, final BridgeHost callback) {
        Map params = msg.queryParams;
        ConfigManager.remove(false, "access_token");
        ConfigManager.save(false);
        // The token sent to the server comes from AppConfig.accessToken, which the removal above
        // does not touch; it is cleared only inside the callbacks.
        String token = AppConfig.accessToken;
        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onError(Response response, Exception exception) {
                if (response != null) {
                    String debugMsg = TAG;
                    int code = response.code();
                } else {
                    String debugMsg = TAG;
                    String msg = exception.getMessage();
                }
                AppConfig.accessToken = null;
                SkinBootstrap.gotoLogin(AuthModule.this.context);
            }

            @Override
            public void onSuccess(Object data, Response response) {
                Map result = (Map) data;
                String debugMsg = TAG;
                String jsonStr = JSON.toJSONString(result);
                AppConfig.accessToken = null;
                SkinBootstrap.gotoLogin(AuthModule.this.context);
            }
        };
        // The page gets no bridge response from this call; both callbacks end the session locally.
        HttpClient.get("/auth2/logout?access_token=" + token, null, respCallback, HashMap.class);
    }
}
