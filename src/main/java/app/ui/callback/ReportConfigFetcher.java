/*
 * Fetches the reportcountdown config from the server for the camera activity. A non-empty result
 * map is stored under user_conf and saved, a non-blank reportcountdown value is copied into
 * autoRun, and initialized is set. On an I/O failure, or any failure whose message mentions a
 * broken pipe, a new fetcher carrying the next retry count is posted to cameraHandler after 3
 * seconds. Each fetcher runs one request.
 */
package app.ui.callback;

import android.os.Handler;
import android.os.Looper;

import com.norrano.skin.ui.activity.CameraActivity;

import app.config.ConfigManager;
import app.net.http.HttpClient;
import app.util.AppUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class ReportConfigFetcher implements Runnable {
    public final CameraActivity cameraActivity;
    public final int retryCount;

    public ReportConfigFetcher(CameraActivity cameraActivity, int retryCount) {
        this.cameraActivity = cameraActivity;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        try {
            HttpClient.getInstance().get("/skinSrv/config/get?code=reportcountdown", null, new HttpClient.ResponseCallback(){
                @Override
                public void onError(Response response, Exception error) {
                    if (response != null) {
                        response.code();
                        response.message();
                    }
                    // Starting at 0, fetchers with counts 0 through 4 can schedule another, so at
                    // most five retries follow; the one with count 5 stops.
                    if (retryCount < 5 && (error instanceof IOException || error instanceof SocketException || error instanceof UnknownHostException || error.getMessage() != null && error.getMessage().contains("Broken pipe"))) {
                        int nextRetryCount = retryCount + 1;
                        String errorType = error.getClass().getSimpleName();
                        // The delay is timed on the main looper, but the retry itself is posted to
                        // cameraHandler.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // An attempt that already succeeded cancels pending retries.
                                if (!cameraActivity.initialized) {
                                    cameraActivity.cameraHandler.post(new ReportConfigFetcher(cameraActivity, nextRetryCount));
                                }
                            }
                        }, 3000L);
                    }
                }

                @Override
                public void onSuccess(Object data, Response response) {
                    Map<String, String> map = (HashMap<String, String>)data;
                    // A null or empty map changes nothing and leaves initialized as it was.
                    if (map != null && map.size() > 0) {
                        ConfigManager.put(false, "user_conf", map);
                        ConfigManager.save(false);
                        if (map.containsKey("reportcountdown") && !AppUtils.isBlank(map.get("reportcountdown"))) {
                            cameraActivity.autoRun = map.get("reportcountdown");
                        }
                        cameraActivity.initialized = true;
                    }
                }
            }, HashMap.class);
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
