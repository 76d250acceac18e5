/*
 * Walks a map from keys to relative image paths. For each non-blank path, the main activity caches
 * a scaled copy of the file server URL plus that path, with 10 as the first argument.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.MainActivity;

import app.skin.core.event.AnalysisEvent;
import app.util.AppConfig;
import app.util.AppUtils;

import java.util.Map;
import java.util.Set;

public final class MainMessageTask implements Runnable {
    public final Map urlMap;
    public final AnalysisEvent bridge;
    public final MainActivity mainActivity;

    public MainMessageTask(MainActivity mainActivity, Map urlMap, AnalysisEvent bridge) {
        this.mainActivity = mainActivity;
        this.urlMap = urlMap;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // Any exception ends the loop silently, so entries after the failing one are not cached.
        try {
            for (String key : (Set<String>) urlMap.keySet()) {
                String url = (String) urlMap.get(key);
                if (!AppUtils.isBlank(url)) {
                    mainActivity.cacheScaledImage(10, AppConfig.getFileServerUrl() + url);
                }
            }
        } catch (Exception e) {
        }
    }
}
