/*
 * Handles the server's reply to device registration. On code 0 it stores the returned device id
 * and device code in both ConfigManager stores, keeps the trimmed device code in AppConfig, and
 * sets or clears the "change_host" entry. On code -11 it shows an error toast and restarts the app
 * after three seconds. Malformed replies are ignored.
 */
package app.util;

import android.content.Context;

import androidx.annotation.Nullable;

import app.config.ConfigManager;
import app.net.http.HttpClient;
import app.webview.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class DeviceRegisterCallback extends HttpClient.ResponseCallback {
    public final String deviceKey;
    public final Map params;
    public final Context context;
    public final MessageHandler callback;

    public DeviceRegisterCallback(String dk, Map params, Context context, MessageHandler callback) {
        this.deviceKey = dk;
        this.params = params;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object obj, Response response) {
        HashMap resultMap = (HashMap) obj;
        // A missing or non-integer code throws here and lands in the catch, so the reply is
        // dropped.
        try {
            if (((Integer) resultMap.get("code")).intValue() == 0) {
                // Both stores are saved only if an id or device code arrived, so a change to
                // change_host alone is not followed by a save.
                boolean needSave = false;
                if (resultMap.containsKey("id")) {
                    needSave = true;
                    ConfigManager.put(false, "_deviceId_", resultMap.get("id"));
                    ConfigManager.put(true,  "_deviceId_", resultMap.get("id"));
                }

                if (resultMap.containsKey("device_code")) {
                    needSave = true;
                    ConfigManager.put(false, "_device_code_", resultMap.get("device_code"));
                    ConfigManager.put(true,  "_device_code_", resultMap.get("device_code"));
                    AppConfig.deviceCode = resultMap.get("device_code").toString().trim();
                }

                // A missing value or "0" removes the entry; for example, change_upload "0" clears
                // change_host.
                if (resultMap.containsKey("change_upload")
                        && !"0".equals(resultMap.get("change_upload").toString())) {
                    ConfigManager.put(false, "change_host", resultMap.get("change_upload").toString());
                } else {
                    ConfigManager.remove(false, "change_host");
                }

                if (needSave) {
                    ConfigManager.save(false);
                    ConfigManager.save(true);
                }
            } else if (-11 == ((Integer) resultMap.get("code")).intValue()) {
                SkinBootstrap.showToast(context, ResourceUtils.getStringByName(context, "device_regist_error"));
                // Posted with a 3000 ms delay on the MessageHandler, so the toast shows before
                // RestartAppRunnable ends the process.
                callback.postDelayed(new RestartAppRunnable(this), 3000);
            }
        } catch (Exception e) {
            // malformed response, registration result is ignored
        }
    }

    @Override
    public void onError(@Nullable Response response, Exception error) {
        // With no response, nothing happens; otherwise the params are passed back to
        // AppUtils.buildQuery with true.
        if (null != response) {
            AppUtils.buildQuery(params, true);
        }
    }
}
