package com.norrano.skin.home;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.norrano.skin.R;
import com.norrano.skin.Screens;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.CameraActivity;
import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.activity.MainActivity;
import com.norrano.skin.ui.activity.WebActivity;
import com.norrano.skin.ui.dialog.QrScanDialog;


import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.skin.core.event.AnalysisEvent;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.HeartbeatService;
import app.util.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs, each as a user starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class HomeJobsTest {

    /**
     * Set only by startHome; tests that never call it leave it null, which tearDown checks before
     * destroying.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the screen to the end of its lifecycle so its handlers, dialogs and
            // registrations do not reach into the next test.
            controller.pause().stop().destroy();
        }
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The next started screen of the given class (others passed over), or null. */
    static Intent started(Class<?> cls) {
        Intent next;
        // Each getNextStartedActivity call removes the intent from the queue, so screens of other
        // classes passed over here are gone for later calls too; for example, with [Login, Web]
        // queued and cls Web, Login is consumed and Web returned.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Runs the main looper at about the pace of the real clock until the condition holds (at most 20 s). */
    static boolean await(BooleanSupplier condition) {
        // 400 rounds of 50 ms give the 20 s ceiling; the condition is checked first, so one that
        // already holds returns without moving the clock.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Both steps are needed: idleFor advances the paused looper so delayed posts run, and
            // the real sleep gives threads off the looper, such as network calls, time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling rather than giving up early.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    private MainActivity startHome() {
        // setup carries the screen through create, start and resume, so its start-up jobs begin
        // here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void homeLogsInRegistersDeviceShowsAdvertAndOpensPages() {
        grantAll();
        MainActivity home = startHome();
        // The device code and the user config come from separate requests, so both are awaited
        // before any check.
        assertTrue(await(() -> !AppUtils.isBlank(AppConfig.deviceCode)
                && ConfigManager.get(false, "user_conf") != null));
        // the stand-in only issues a code for a correctly signed registration
        assertTrue(AppConfig.deviceCode.startsWith("S1"));
        assertEquals(AppConfig.deviceCode, ConfigManager.get(true, "_device_code_"));
        assertNotNull(((Map) ConfigManager.get(false, "user_conf")).get("adv_pic"));
        assertEquals(View.VISIBLE, home.advIv.getVisibility());
        // No access token is set yet, so the home screen sends the user to the login screen.
        assertNotNull("no token: login", started(LoginActivity.class));

        home.findViewById(R.id.setting_iv).performClick();
        // started skips any other screen queued in between, such as the login screen above.
        assertEquals("/zmskinweb/#/user", started(WebActivity.class).getStringExtra("url"));
        home.findViewById(R.id.customer_iv).performClick();   // zmskin_hstation
        assertEquals("/zmskinweb/#/system", started(WebActivity.class).getStringExtra("url"));

        // With a token set, a click on the advert hides it as INVISIBLE, keeping its layout space.
        AppConfig.accessToken = "token";
        home.advIv.performClick();
        assertEquals(View.INVISIBLE, home.advIv.getVisibility());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        grantAll();
        startHome();
        // updateApk appears only once the download is stored, so its presence marks the end of the
        // download.
        assertTrue(await(() -> ConfigManager.get(false, "updateApk") != null));
        File apk = new File((String) ConfigManager.get(false, "updateApk"));
        assertEquals("1.0.1.apk", apk.getName());
        assertEquals("stand-in APK 1.0.1", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        // A one-element array lets the lambda below keep a count across calls.
        int[] installs = {0};
        BooleanSupplier installed = () -> {
            // Every call drains all queued starts and counts only those typed as a package
            // archive.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                installs[0] += "application/vnd.android.package-archive".equals(i.getType()) ? 1 : 0;
            }
            return installs[0] > 0;
        };
        assertTrue(await(installed));
        // The extra wait and one last drain confirm the installer is started exactly once, not
        // again by later looper work.
        Screens.waitFor(() -> false, 500);
        installed.getAsBoolean();
        assertEquals(1, installs[0]);
    }

    @Test
    public void qrDialogOpensCameraForTheScannedCustomerAndRenewsAnUnmatchedCode() {
        MainActivity home = startHome();
        home.findViewById(R.id.analysis_iv).performClick();   // zmskin_hstation uses the QR dialog
        QrScanDialog dialog = (QrScanDialog) home.qrScanDialog;
        assertTrue(dialog.isShowing());
        // Both the id and the drawn QR image must be in before the scan can be marked.
        assertTrue(await(() -> dialog.qrId != null && dialog.qrIv.getDrawable() != null));

        String firstId = dialog.qrId;
        // A scan answered with customer "-1" is treated as unmatched: the dialog fetches a new id
        // and toasts the customer error.
        StandInApplication.server.markScanned(firstId, "-1");
        assertTrue(await(() -> !firstId.equals(dialog.qrId)));
        assertEquals(ResourceUtils.getStringByName(home, "home_dialog_customer_error"), ShadowToast.getTextOfLatestToast());

        // Scanning the renewed id with a real customer starts the camera screen for that customer
        // and closes the dialog.
        StandInApplication.server.markScanned(dialog.qrId, "c-42");
        Intent[] camera = new Intent[1];
        assertTrue(await(() -> (camera[0] = started(CameraActivity.class)) != null));
        assertEquals("c-42", camera[0].getStringExtra("customer_id"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void heartbeatIsSentOnTheLeshenChannel() throws Exception {
        grantAll();
        AppConfig.channel = "zmskin_leshen";
        startHome();
        Field field = StandInApplication.server.getClass().getDeclaredField("heartbeats");
        field.setAccessible(true);
        // The map object is read once; await then watches that same object for entries.
        Map<?, ?> beats = (Map<?, ?>) field.get(StandInApplication.server);
        assertTrue(await(() -> !beats.isEmpty()));
        assertTrue(HeartbeatService.instance.running);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void analysisEventWritesTenfoldSmallerThumbnails() throws Exception {
        startHome();
        String path = "standin/thumb-test.png";
        String url = AppConfig.getFileServerUrl() + path;
        // CameraActivity keeps each uploaded photo at the web cache path of its server URL
        File photo = new File(FileUtils.getWebViewCachePath(url));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EventBus.getDefault().post(new AnalysisEvent(10, Collections.singletonMap("image", path)));
        // The thumbnail sits at the cache path of the photo's URL with "_10x10.jpg" appended.
        File thumb = new File(FileUtils.getWebViewCachePath(url + "_10x10.jpg"));
        assertTrue(await(thumb::exists));
        // The 400 px wide photo shrunk tenfold gives 400 / 10 = 40 px.
        assertEquals(40, BitmapFactory.decodeByteArray(Files.readAllBytes(thumb.toPath()), 0, (int) thumb.length()).getWidth());
    }
}
