package com.norrano.skin.shell;

import android.Manifest;
import android.content.Context;

import com.norrano.skin.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import app.common.base.util.AppUtil;
import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.util.AppConfig;
import app.util.SkinBootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S6: the bundled web app is unpacked once and reused while the stored file count matches. */
@RunWith(RobolectricTestRunner.class)
public class WebBundleTest {

    private static String install(Context app) {
        AppConfig.defaultBaseUrl = "unset";
        SkinBootstrap.installWebAsync(app);
        Screens.waitFor(() -> AppConfig.defaultBaseUrl.startsWith("file:"), 10000);
        return AppConfig.defaultBaseUrl;
    }

    private static void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    @Test
    public void bundleIsUnpackedOnceAndReusedWhileTheCountMatches() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppConfig.useLocalWeb = true;
        File dir = new File(FileUtils.getRootPath(), AppUtil.getWebDirName(app));
        File index = new File(dir, "zmskinweb/index.html");

        assertEquals("file:" + dir.getAbsolutePath(), install(app));
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("<html"));
        assertEquals(1, ConfigManager.get(false, "h5_web"));

        write(index, "kept");
        install(app);
        assertEquals("kept", new String(Files.readAllBytes(index.toPath()), "UTF-8"));

        File extra = new File(dir, "zmskinweb/extra.js");
        write(extra, "x");
        install(app);
        assertFalse(extra.exists());
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("<html"));
    }
}
