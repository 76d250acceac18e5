/*
 * Handles the login reply. On success it saves the token, its expiry and the password, keeps the
 * account list newest first when the user asked to be remembered or was already listed, tags crash
 * reports with part of the token, and opens the main screen. On any failure it shows a localized
 * message, and both outcomes clear the activity's loggingIn flag.
 */
package app.ui.callback;

import android.content.Intent;

import com.tencent.bugly.crashreport.CrashReport;
import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import app.net.http.HttpClient;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.ResourceUtils;
import app.config.ConfigManager;
import okhttp3.Response;

public class LoginCallback extends HttpClient.ResponseCallback {

    private final LoginActivity activity;

    public LoginCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Response httpResponse, Exception error) {
        // A response with a status code means the server answered, so a general error is shown;
        // with no response the network is blamed.
        if (httpResponse != null && httpResponse.code() > 0) {
            activity.showToast(ResourceUtils.getStringByName(activity, "error_19999"));
        } else {
            activity.showToast(ResourceUtils.getStringByName(activity, "network_error"));
        }
        activity.loggingIn = false;
    }

    @Override
    public void onSuccess(Object message, Response httpResponse) {
        Map response = (Map)message;
        activity.loggingIn = false;
        if (response.containsKey("code") && (Integer)response.get("code") == 0) {
            //保存token
            AppConfig.accessToken = (String)response.get("access_token");
            ConfigManager.put(false, "access_token", response.get("access_token"));
            // The expiry is the current time in milliseconds plus expires_in as given, so an
            // expires_in of 7200 puts it 7200 after now.
            ConfigManager.put(false, "token_expires", System.currentTimeMillis() + (Integer)response.get("expires_in"));
            //保存密码
            ConfigManager.put(false, "pwd", activity.mPwdEt.getText().toString().trim());
            ConfigManager.save(false);
            //保存用户名密码
            String username = activity.mUseracctEt.getText().toString().trim();
            if (activity.mPwdRemember.isChecked() || activity.usernames.contains(username)) {
                HashMap<String, String> data = new HashMap<>();
                data.put("username", username);
                data.put("password", activity.mPwdEt.getText().toString().trim());
                // Replace an existing entry for the same user
                if (activity.usernames.contains(data.get("username"))) {
                    // This relies on usernames and acctList keeping the same order, so an index in
                    // one names the same account in the other.
                    activity.acctList.remove(activity.usernames.indexOf(data.get("username")));
                }
                // newest first, the order the account popup shows
                activity.acctList.add(0, data);
                ConfigManager.put(false, "acct_list", activity.acctList);
                ConfigManager.save(false);
            }
            try {
                if (!AppUtils.isBlank(AppConfig.accessToken)) {
                    // The third dot-separated part of the token is used; a token with fewer parts
                    // throws and is skipped by the catch.
                    CrashReport.setUserId(AppConfig.accessToken.split("\\.")[2]);
                }
            } catch (Exception e) {
                // The crash report user id is optional
            }
            Intent i = new Intent(activity, MainActivity.class);
            i.putExtra("src", "login");
            activity.startActivity(i);
            activity.finish();
        } else {
            // The message key is error_ plus the reply code, for example error_1002 for code 1002,
            // with error_19999 used when no such text exists.
            String msg = ResourceUtils.getStringByName(activity, "error_" + response.get("code"));
            if (AppUtils.isBlank(msg)) {
                msg = ResourceUtils.getStringByName(activity, "error_19999");
            }
            activity.showToast(msg);
        }
    }
}
