package com.norrano.skin.shell;

import com.norrano.skin.StandInApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.common.base.util.AppUtil;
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
        assertEquals(StandInApplication.server.baseUrl(), AppConfig.baseUrl);
        assertEquals("zmskin", AppConfig.appName);
        assertEquals("zmskin_hstation", AppConfig.channel);
        assertEquals("1.0.0", AppConfig.lastError);
        assertEquals(Locale.CHINA, AppConfig.locale);
        assertFalse(AppConfig.extraInfo.isEmpty());
    }

    @Test
    public void bothStoresSurviveARestartAndTheFileIsNotPlainText() throws Exception {
        Map<String, String> info = new HashMap<>();
        info.put("camera_id", "1");
        ConfigManager.put(true, "camera_info", info);
        ConfigManager.put(false, "access_token", "a.b.c");
        ConfigManager.save(true);
        ConfigManager.save(false);
        String file = new String(Files.readAllBytes(new File(FileUtils.getRootDir(), ".conf/.config").toPath()), "UTF-8");
        assertFalse(file.contains("camera_id"));

        LoginTest.reloadStores();
        assertEquals("1", ((Map<?, ?>) ConfigManager.get(true, "camera_info")).get("camera_id"));
        assertEquals("a.b.c", ConfigManager.get(false, "access_token"));
    }

    @Test
    public void rejectedTokenCodesDropTheStoredToken() {
        for (int code : new int[]{10001, 10003, 10004, 810003, 810004}) {
            ConfigManager.put(false, "access_token", "a.b.c");
            AppConfig.lastWarning = "a.b.c";
            Map<String, Object> response = new HashMap<>();
            response.put("code", code);
            assertFalse(SkinBootstrap.isResponseValid(response));
            assertNull(ConfigManager.get(false, "access_token"));
            assertNull(AppConfig.lastWarning);
        }
        ConfigManager.put(false, "access_token", "a.b.c");
        Map<String, Object> ok = new HashMap<>();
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
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write('b');
        }
        File target = new File(base, "out");
        assertEquals(-1, FileUtils.unzip(target.getAbsolutePath() + File.separator, zip.getAbsolutePath()));
        assertFalse(new File(base, "evil.txt").exists());
    }

    @Test
    public void theHardwareModelIsReadFromTheDeviceSettingsFile() throws Exception {
        assertFalse(AppUtil.isDevice(6));
        File settings = new File(FileUtils.getRootDir(), "device.properties");
        settings.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(settings)) {
            w.write("model=6\n");
        }
        assertTrue(AppUtil.isDevice(6));
        assertFalse(AppUtil.isDevice(1));
    }
}
