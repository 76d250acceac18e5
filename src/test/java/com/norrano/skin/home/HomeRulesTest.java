/*
 * Checks single rules of the home screen and the helpers it uses, calling each method directly on
 * a screen built fresh in setUp: update version comparison, the wrong-clock dialog, the no-network
 * dialog and its recovery, the channel guard, the failed registration, query signing, address
 * encoding, download progress without a length and the QR dialog's scan-status polling.
 * holdScheduled replaces the screen's handler with one that records callbacks instead of running
 * them, so rules that end the process are checked by what they schedule. await and started come
 * from HomeJobsTest, with the same looper pacing and draining of the started-screen queue.
 */
package com.norrano.skin.home;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.norrano.skin.R;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.CameraActivity;
import com.norrano.skin.ui.activity.MainActivity;
import com.norrano.skin.ui.activity.WebActivity;
import com.norrano.skin.ui.dialog.QrScanDialog;
import com.norrano.skin.ui.service.DownloadFileService;
import com.norrano.skin.ui.widget.MessageDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.brabevik.codec.Md5Hasher;
import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.net.http.HttpClient;
import app.ui.dialog.ScanStatusCallback;
import app.ui.dialog.ScanStatusTask;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.RestartAppRunnable;
import app.util.ResourceUtils;
import app.webview.MessageHandler;

import static com.norrano.skin.home.HomeJobsTest.await;
import static com.norrano.skin.home.HomeJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the home jobs rest on. No permissions are granted, so the home screen does not start its jobs itself. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class HomeRulesTest {

    /**
     * A fresh screen for each test; the no-network test builds a second one of its own.
     */
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Both keys are written together and saved; the first case below expects checkUpdate to remove
     * the two as a pair.
     */
    private void storeUpdate(String version, String apk) {
        ConfigManager.put(false, "updateVersion", version);
        ConfigManager.put(false, "updateApk", apk);
        ConfigManager.save(false);
    }

    @Test
    public void storedUpdateIsDroppedUnlessNewerThanTheApp() {
        // Only the path is stored; no file is written at it.
        String apk = FileUtils.getUpdateDir() + File.separator + "1.0.10.apk";
        // An update equal to the running version is not newer, so checkUpdate drops both keys.
        storeUpdate(AppConfig.versionName, apk);
        home.checkUpdate();
        assertNull(ConfigManager.get(false, "updateVersion"));
        assertNull(ConfigManager.get(false, "updateApk"));
        storeUpdate("1.0.10", apk);   // 1.0.10 > 1.0.0 by number, not by text
        home.checkUpdate();
        // A newer stored version is kept and handed on as an ACTION_VIEW start, and checkingUpdate
        // is clear afterwards.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("1.0.10", ConfigManager.get(false, "updateVersion"));
        assertFalse(home.checkingUpdate);
    }

    @Test
    public void wrongClockShowsTheDateDialogInsteadOfThePage() {
        // A last known system time far in the future makes the current clock read as behind it.
        ConfigManager.put(true, "last_sys_time", "2999-01-01 00:00:00");
        home.findViewById(R.id.setting_iv).performClick();
        // The settings page is held back while the clock reads as wrong.
        assertNull(started(WebActivity.class));
        MessageDialog dialog = (MessageDialog) home.messageDialog;
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.clock_error_title), dialog.titleTv.getText().toString());

        ConfigManager.remove(true, "last_sys_time");   // the clock was set
        // onResume checks the clock again and closes the dialog once no later stored time remains.
        home.onResume();
        assertFalse(dialog.isShowing());
    }

    /** Keeps what the home screen schedules on its handler from running: the restart and the guard end the process. */
    private List<Runnable> holdScheduled() {
        List<Runnable> scheduled = new ArrayList<>();
        // Handler's post and send calls route through sendMessageAtTime, so overriding it catches
        // them; only the callback is kept, so a plain message would show as a null entry.
        home.uiHandler = new MessageHandler() {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                scheduled.add(msg.getCallback());
                // Returning true reports the message as queued, so the screen goes on as if it had
                // been scheduled.
                return true;
            }
        };
        return scheduled;
    }

    @Test
    public void noNetworkShowsTheDialogUntilTheNetworkComes() {
        HomeJobsTest.grantAll();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the network later in the test.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, the new screen starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            cm.unregisterNetworkCallback(callback);   // the setUp screen's: only the new screen hears the network
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.networkDialog.isShowing());
        // setupDone stays false while offline.
        assertFalse(home.setupDone.get());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Each registered callback is invoked here by hand, standing for the system's notice that
        // a network came up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        assertTrue(await(() -> home.setupDone.get()));
        // Passes whether the screen cleared networkDialog to null or only dismissed it.
        assertFalse(home.networkDialog != null && home.networkDialog.isShowing());
    }

    @Test
    public void channelGuardStopsAnS2DeviceOnTheZmskinApp() {
        List<Runnable> scheduled = holdScheduled();
        // An S1 code passes the guard and schedules nothing.
        AppConfig.deviceCode = "S10001";
        home.enforceSupportedChannel();
        assertTrue(scheduled.isEmpty());
        AppConfig.deviceCode = "S20001";   // S2 devices run zmskin_os
        home.enforceSupportedChannel();
        // The guard's single callback is held by holdScheduled rather than run, so the test
        // process survives.
        assertEquals(1, scheduled.size());
        assertEquals(ResourceUtils.getStringByName(home, "error_unsupport"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badlySignedRegistrationShowsTheErrorAndSchedulesTheRestart() {
        List<Runnable> scheduled = holdScheduled();
        home.networkReady = true;
        String salt = Md5Hasher.salt;
        Md5Hasher.salt = "not-the-server-salt";
        try {
            home.registerDevice();
            assertTrue(await(() -> !scheduled.isEmpty()));
        } finally {
            Md5Hasher.salt = salt;
        }
        // The first held callback is the restart, captured instead of run.
        assertTrue(scheduled.get(0) instanceof RestartAppRunnable);
        assertEquals(ResourceUtils.getStringByName(home, "device_regist_error"), ShadowToast.getTextOfLatestToast());
        // A refused registration stores no device code.
        assertNull(ConfigManager.get(false, "_device_code_"));
    }

    // The registration's sign is taken over the k=v pairs joined by '&': a last empty value leaves no separator.
    @Test
    public void signQueryLeavesNoSeparatorForALastEmptyValue() {
        Map<String, Object> info = new HashMap<>();
        info.put("a", "1");
        info.put("b", "2");
        info.put("z", null);
        // Pairs a=1, b=2 and z=null give "a=1&b=2", not "a=1&b=2&": the null value adds neither a
        // pair nor a separator.
        assertEquals("a=1&b=2", AppUtils.buildQuery(info, true));
    }

    // Request parameters go into the address encoded, for the app's paths and for full addresses alike.
    @Test
    public void requestParametersAreEncodedIntoTheAddress() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", "a&b c");
        // '&' becomes %26 and the space %20 rather than '+', and a relative path is prefixed with
        // AppConfig.baseUrl.
        assertEquals(AppConfig.baseUrl + "/skinSrv/qrcode/scanStatus?id=a%26b%20c",
                HttpClient.getInstance().buildUrl("/skinSrv/qrcode/scanStatus", params));
        // A full address keeps its own host and only gains the encoded query.
        assertEquals("http://h/p?id=a%26b%20c", HttpClient.getInstance().buildUrl("http://h/p", params));
    }

    // A download whose length the server does not say reports no negative progress and ends at 100.
    @Test
    public void downloadWithoutALengthEndsComplete() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.apk", ex -> {
            // Length 0 makes the JDK server send the body chunked, with no Content-Length header.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[30000]);
            // Closing the exchange ends the chunked body, which is what completes the download.
            ex.close();
        });
        server.start();
        try {
            DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
            List<Integer> progress = new CopyOnWriteArrayList<>();
            // Progress is reported from the download thread, hence a list that tolerates
            // concurrent reads.
            service.listener = progress::add;
            File apk = new File(FileUtils.getUpdateDir(), "chunked.apk");
            service.downloadFile("chunkedApk", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk", apk.getPath());
            // -1 also ends the wait, so a failed download shows up in the length and sign checks
            // instead of as a timeout.
            assertTrue(await(() -> progress.contains(100) || progress.contains(-1)));
            assertEquals(30000, apk.length());
            for (int p : progress) {
                assertTrue(String.valueOf(p), p >= 0);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void scanStatusOnlyActsOnAnAnsweredScan() {
        QrScanDialog dialog = new QrScanDialog(home, 0);
        dialog.show();
        assertTrue(await(() -> dialog.refreshTimer != null));
        ScanStatusCallback callback = new ScanStatusCallback(dialog);
        // None of these three answers may close the dialog or stop its refresh timer.
        for (Object[] answer : new Object[][]{{1, 11}, {0, 0}, {0, -1}}) {   // error code, not scanned, expired
            Map<String, Object> result = new HashMap<>();
            result.put("code", answer[0]);
            result.put("status", answer[1]);
            callback.onSuccess(result, null);
            assertTrue(dialog.isShowing());
            assertTrue(dialog.refreshTimer != null);
        }
        assertNull(started(CameraActivity.class));

        dialog.expireSeconds = 0;   // polls used up
        // Run directly once polls are used up, the task closes the dialog and clears its timer.
        new ScanStatusTask(dialog).run();
        // await's result is ignored; the two assertions below report the outcome.
        await(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertNull(dialog.refreshTimer);
    }
}
