/*
 * Posted by MainActivity.checkUpdate to the background handler; it builds the update query from
 * version, app name, device code and channel, and sends a GET whose answer goes to UpdateCallback.
 */
package com.norrano.skin.ui.activity;

import app.net.http.HttpClient;
import app.util.AppConfig;

import java.util.HashMap;

public class UpdateChecker implements Runnable {
    public final MainActivity activity;

    public UpdateChecker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String url = AppConfig.baseUrl
                + "/skinSrv/app/checkUpdate?version="
                + AppConfig.versionName + "&system_model=android&app_type=" + AppConfig.appName +
                "&device=" + AppConfig.deviceCode + "&channel=" + AppConfig.channel;
        HttpClient.get(url, null, new UpdateCallback(this, url), HashMap.class);
    }
}
