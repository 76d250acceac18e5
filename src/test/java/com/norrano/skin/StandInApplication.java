package com.norrano.skin;

import android.Manifest;
import android.content.ComponentName;

import androidx.core.content.FileProvider;

import com.norrano.skin.ui.MainApplication;
import com.norrano.skin.ui.service.DownloadFileService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import app.config.ConfigManager;
import app.util.AppConfig;
import app.util.HeartbeatService;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests and the start command run it: the stand-in server runs once per JVM, and the app's own
 * stored setting app_conf.api_host points at it before MainApplication starts. As Android does, it grants the
 * manifest's install-time permissions and binds the app's own bound service.
 */
public class StandInApplication extends MainApplication {

    public static StandInServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = StandInServer.start(Integer.getInteger("standin.port", 0));
        }
        // Statics outlive one Robolectric test: each start begins with a fresh store and no token.
        ConfigManager.instance = null;
        new ConfigManager(this);
        AppConfig.accessToken = "";
        AppConfig.deviceCode = null;
        AppConfig.appInitialized = false;
        HeartbeatService.instance = null;
        try {
            // FileProvider remembers the previous start's storage folder.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> appConf = new HashMap<>();
        appConf.put("api_host", server.baseUrl());
        ConfigManager.put(false, "app_conf", appConf);
        ConfigManager.save(false);
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.REQUEST_INSTALL_PACKAGES);
        super.onCreate();
        DownloadFileService service = Robolectric.setupService(DownloadFileService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, DownloadFileService.class), service.onBind(null));
    }
}
