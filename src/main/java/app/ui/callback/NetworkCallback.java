/*
 * Handles the reply to a network-detection HTTP request for NetworkActivity. If the reply contains
 * a link, the check restarts at that link with the retry count reset to 0. A reply with the
 * Chinese IP-info marker is parsed into IP, country, province and city and shown on the main
 * thread. Any other reply, or an error, repeats the same URL with one more retry until the limit
 * is reached, then posts failure code -1 through the activity's main handler.
 */
package app.ui.callback;

import androidx.annotation.Nullable;

import app.net.http.HttpClient;

import com.norrano.skin.ui.activity.NetworkActivity;

import okhttp3.Response;

public class NetworkCallback extends HttpClient.ResponseCallback {
    public final NetworkActivity activity;
    public final int retryCount;
    public final String url;

    public NetworkCallback(NetworkActivity activity, int retryCount, String url) {
        this.activity = activity;
        this.retryCount = retryCount;
        this.url = url;
    }

    @Override
    public void onSuccess(Object obj, Response response) {
        String responseStr = (String) obj;
        String resultUrl;

        if (responseStr.contains("http")) {
            // The first quote-delimited token that starts with "http" is used; if no token does,
            // control falls through to the retry step below.
            String[] udStr = responseStr.split("'");
            String urlAddr;

            for (String s : udStr) {
                urlAddr = s;

                if (urlAddr.startsWith("http")) {
                    resultUrl = urlAddr;
                    NetworkActivity.requestHttpCheck(activity, resultUrl, 0);
                    return;
                }
            }
        } else if (responseStr.contains("您的IP地址信息")) {
            // Lines are split on <br>. The second line gives IP and country as its 2nd and 3rd
            // space-separated words, and the third line gives province and city, so "x a b" yields
            // a and b. A missing word yields null rather than an exception.
            String[] rLines = responseStr.split("<br>");
            activity.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String ip = rLines.length > 1 && rLines[1].split(" ").length > 1 ? rLines[1].split(" ")[1] : null;
                        String country = rLines.length > 1 && rLines[1].split(" ").length > 2 ? rLines[1].split(" ")[2] : null;
                        String province = rLines.length > 2 && rLines[2].split(" ").length > 1 ? rLines[2].split(" ")[1] : null;
                        String city = rLines.length > 2 && rLines[2].split(" ").length > 2 ? rLines[2].split(" ")[2] : null;
                        NetworkActivity.showDetectResult(activity, 0, ip, country, province, city);
                    } catch (Exception exception) {
                        // malformed response, no result is shown
                    }
                }
            });

            return;
        }

        // Counts run from 0 to 3, so one URL is requested at most four times before the failure
        // result is posted.
        if (retryCount < 3) {
            NetworkActivity.requestHttpCheck(activity, url, retryCount + 1);
        } else {
            activity.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkActivity.showDetectResult(activity, -1, null, null, null, null);
                }
            });
        }
    }

    @Override
    public void onError(@Nullable Response response, Exception error) {
        if (retryCount < 3) {
            NetworkActivity.requestHttpCheck(activity, url, retryCount + 1);
        } else {
            activity.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkActivity.showDetectResult(activity, -1, null, null, null, null);
                }
            });
        }
    }
}
