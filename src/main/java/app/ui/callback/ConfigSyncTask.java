/*
 * Runs two network checks in sequence: it fetches a versioned JSON config and stores it, then
 * reads the Date header from a HEAD request and stores that time when it is later than a fixed
 * reference date. Errors in either part are swallowed, so the task only leaves stored values
 * unchanged when something fails.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import app.config.ConfigManager;
import app.net.http.HttpClient;
import app.util.AppConfig;
import okhttp3.Response;

public class ConfigSyncTask implements Runnable {

    /**
     * The activity argument is not kept.
     */
    public ConfigSyncTask(MainActivity activity) {
    }

    @Override
    public void run() {
        try {
            // The file name carries the app's version name, so each version reads its own config
            // file.
            String configUrl = AppConfig.baseUrl + "/android/" + AppConfig.appName + "/config_" + AppConfig.versionName + ".json";
            HttpClient.get(configUrl, null, new HttpClient.ResponseCallback() {
                @Override
                public void onError(Response httpResponse, Exception error) {
                    // The stored config stays as it is
                }

                @Override
                public void onSuccess(Object message, Response httpResponse) {
                    HashMap config = (HashMap) message;
                    if (config != null && config.size() > 0) {
                        ConfigManager.put(false, "app_conf", config);
                        ConfigManager.save(false);
                        // Only a remote value changes the flag, and only to false; any other value
                        // leaves it as it was.
                        if (config.containsKey("h5_mode") && "remote".equals(config.get("h5_mode"))) {
                            AppConfig.useLocalWeb = false;
                        }
                    }
                }
            }, HashMap.class);
        } catch (Exception e) {
            //ignore
        }

        // Store the server time when it is later than the reference date
        HttpURLConnection uc = null;
        try {
            URL url = new URL("http://api.service.example/index.html");
            uc = (HttpURLConnection) url.openConnection();
            uc.setRequestMethod("HEAD");
            uc.connect();
            // getDate returns 0 when the header is missing, which gives a 1970 date that fails the
            // check below and stores nothing.
            Date date = new Date(uc.getDate());
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date lastDate = sf.parse("2024-05-17 00:00:00");
                if (lastDate.getTime() < date.getTime()) {
                    ConfigManager.put(true, "last_sys_time", sf.format(date));
                    ConfigManager.save(true);
                }
            } catch (Exception e) {
                //ignore
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (uc != null) {
                try {
                    uc.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
