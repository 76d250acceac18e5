/*
 * Checks start-up and store rules without driving screens. It covers what AppConfig holds after
 * the application starts, how change_host rewrites the API host, and that the store written with
 * the true flag does not hold its keys as plain text. It also covers which response codes drop the
 * token, and that unzip refuses entries leaving the target folder.
 */
package com.norrano.skin.shell;

import android.webkit.WebSettings;

import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.util.AppConfig;
import app.util.SkinBootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the start, login and bundle jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class ShellRulesTest {

    @Test
    public void appStartTakesTheStoredApiHostAndTheManifestSettings() {
        // The base URL is the server's, and the user agent is the default WebView one for the
        // application context.
        assertEquals(StandInApplication.server.baseUrl(), AppConfig.baseUrl);
        assertEquals("zmskin", AppConfig.appName);
        assertEquals("zmskin_hstation", AppConfig.channel);
        assertEquals("1.0.0", AppConfig.versionName);
        assertEquals(Locale.CHINA, AppConfig.locale);
        assertEquals(WebSettings.getDefaultUserAgent(RuntimeEnvironment.getApplication()), AppConfig.userAgent);
    }

    /**
     * MainApplication is used here so that its own onCreate reads app_conf and change_host.
     * Calling onCreate again reruns that step after each change.
     */
    @Test
    @Config(application = MainApplication.class)
    public void changeHostRewritesTheStoredApiHost() {
        Map<String, String> appConf = new HashMap<>();
        appConf.put("api_host", "https://m.brand-two.example");
        ConfigManager.put(false, "app_conf", appConf);
        // Each change_host value selects a different host derived from the stored api_host.
        String[][] cases = {{"1", "https://m1.brand-two.example"}, {"2", "https://cn.brand-two.example"}};
        for (String[] c : cases) {
            ConfigManager.put(false, "change_host", c[0]);
            RuntimeEnvironment.getApplication().onCreate();
            assertEquals(c[1], AppConfig.baseUrl);
        }
    }

    @Test
    public void theSecureStoreSurvivesARestartAndItsFileIsNotPlainText() throws Exception {
        Map<String, String> info = new HashMap<>();
        info.put("camera_id", "1");
        // The true flag selects the store kept in .conf/.config under FileUtils.getRootDir.
        ConfigManager.put(true, "camera_info", info);
        ConfigManager.save(true);
        String file = new String(Files.readAllBytes(new File(FileUtils.getRootDir(), ".conf/.config").toPath()), "UTF-8");
        // Only the key name is searched for; its absence shows the saved bytes are not the map
        // written out as text.
        assertFalse(file.contains("camera_id"));

        // Reading the value back after a reload from disk shows the saved form can be read again.
        LoginTest.reloadStores();
        assertEquals("1", ((Map<?, ?>) ConfigManager.get(true, "camera_info")).get("camera_id"));
    }

    @Test
    public void rejectedTokenCodesDropTheStoredToken() {
        // For each code isResponseValid returns false and clears the token in both the store and
        // AppConfig.
        for (int code : new int[]{10001, 810003}) {
            ConfigManager.put(false, "access_token", "a.b.c");
            AppConfig.accessToken = "a.b.c";
            Map<String, Object> response = new HashMap<>();
            response.put("code", code);
            assertFalse(SkinBootstrap.isResponseValid(response));
            assertNull(ConfigManager.get(false, "access_token"));
            assertNull(AppConfig.accessToken);
        }
        ConfigManager.put(false, "access_token", "a.b.c");
        Map<String, Object> ok = new HashMap<>();
        // 10002, the code whose message LoginTest expects after a wrong password, counts as valid
        // and leaves the token stored.
        ok.put("code", 10002);
        assertTrue(SkinBootstrap.isResponseValid(ok));
        assertEquals("a.b.c", ConfigManager.get(false, "access_token"));
    }

    @Test
    public void unzipRefusesEntriesLeavingTheTargetFolder() throws Exception {
        File base = RuntimeEnvironment.getApplication().getCacheDir();
        File zip = new File(base, "slip.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            out.write('a');
            // This entry's name climbs out of the target folder with "..".
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write('b');
        }
        File target = new File(base, "out");
        // The target path ends with a separator. unzip must return -1 for this archive, and
        // evil.txt must not appear beside the target folder.
        assertEquals(-1, FileUtils.unzip(target.getAbsolutePath() + File.separator, zip.getAbsolutePath()));
        assertFalse(new File(base, "evil.txt").exists());
    }
}
