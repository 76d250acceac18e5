/*
 * Drives the water-meter path of the page's device bridge end to end under Robolectric. openMeter
 * starts WebActivity, sends the openDevice prompt and returns the shadowed adapter. The tests then
 * feed scan results, the connection and service discovery through Bluetooth shadows, and move the
 * main looper's clock with run to collect the onWater scripts the WebView is told to load. The
 * webView, page and chrome fields are set only by openMeter, so it must run before prompt or run.
 * The last test drives BluetoothService directly through its gattCallback and then watches its
 * nested-class threads end.
 */
package com.norrano.skin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norrano.skin.ui.activity.WebActivity;
import com.norrano.skin.ui.bluetooth.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.UUID;

import app.webview.ChromeClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's DeviceInterface.openDevice for the BLE moisture meter, with Robolectric's Bluetooth shadows as the
 * radio: scan, connect, readings every second to the page's function, closeDevice ends it all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class WaterMeterTest {

    /**
     * Filled by openMeter and read by prompt and run; a test that skips openMeter would hit nulls
     * there.
     */
    private WebView webView;
    private String page;
    private ChromeClient chrome;

    /** Opens the page and its meter as the page does; gives the radio. */
    private BluetoothAdapter openMeter() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares BLE support in the shadow package manager before the activity is built, so any
        // check of FEATURE_BLUETOOTH_LE made while it starts or opens the device sees it present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", "/zmskinweb/#/")).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // The loaded URL becomes the origin handed to onJsPrompt, so the bridge treats each prompt
        // as coming from its own page.
        page = webView.getUrl();
        chrome = (ChromeClient) shadowOf(webView).getWebChromeClient();

        // Request id 7 must come back in an onSuccess script for that same id; prompt idles the
        // looper once so the answer has been loaded.
        assertTrue(prompt("hybrid://DeviceInterface:7/openDevice?{\"type\":\"water\",\"event\":\"onWater\"}")
                .startsWith("javascript:yiyuan.nativeApi.onSuccess('7',"));
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void meterReadingsReachThePageUntilClosed() {
        // The meter advertises; the scanner connects to it.
        BluetoothAdapter adapter = openMeter();
        BluetoothDevice meter = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        shadowOf(meter).setName("MyService-W1");
        // Delivers the advertisement to the single scan callback openDevice registered; the device
        // name set just above is what that callback sees.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(meter, -40, new byte[0]);
        // Drains the tasks posted for the scan result without moving the clock, so the connection
        // attempt exists before its GATT is read below.
        run(0);
        // The first GATT opened on this device is the connection the scanner started.
        BluetoothGatt gatt = shadowOf(meter).getBluetoothGatts().get(0);
        // Reports the connected state to the GATT callback the app passed when connecting.
        shadowOf(gatt).notifyConnection(meter.getAddress());
        // On a device, discovery answers after the connection: the shadow delivers it when asked again.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00001600-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Readable only; the test changes its value later to stand for each new measurement the
        // meter would report.
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(
                UUID.fromString("00001601-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(value);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        // Connection plus discovery yields one event with action 1; event strips the onWater
        // wrapper before comparing.
        assertEquals("{\"action\":1}", event(run(0)).toJSONString());
        // Scanning must stop once a meter is connected, leaving no scan callback registered.
        assertTrue("scan stopped once connected", shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Read big-endian, 0x88B8 is 136 * 256 + 184 = 35000.
        value.setValue(new byte[]{0, 0, (byte) 0x88, (byte) 0xB8}); // 35000
        // One second of clock is one reading cycle; the last loaded script is that cycle's event.
        JSONObject reading = event(run(1000));
        assertEquals(3, reading.getIntValue("action"));
        assertEquals(1, reading.getIntValue("status"));
        assertEquals(35, reading.getIntValue("result"));
        assertEquals(45, reading.getIntValue("score"));

        // Only two bytes now: 0x012C is 1 * 256 + 44 = 300, which the code reports with status -1
        // and the raw value as code.
        value.setValue(new byte[]{0x01, 0x2C}); // 300: out of range
        reading = event(run(1000));
        assertEquals(-1, reading.getIntValue("status"));
        assertEquals(300, reading.getIntValue("code"));

        assertTrue(prompt("hybrid://DeviceInterface:8/closeDevice?{\"type\":\"water\"}")
                .startsWith("javascript:yiyuan.nativeApi.onSuccess('8',"));
        // closeDevice must close the GATT and leave no scan running.
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        value.setValue(new byte[]{0, 0, (byte) 0x9C, 0x40}); // 40000: no longer read
        // Three more seconds pass with a new value set, yet the last script is still the close
        // answer, so no reading was sent after closing.
        assertTrue(run(3000).startsWith("javascript:yiyuan.nativeApi.onSuccess('8'"));
    }

    // A second meter found while the first one is still connecting takes its place: the first attempt is closed.
    @Test
    public void aSecondMeterReplacesTheFirstAttempt() {
        BluetoothAdapter adapter = openMeter();
        BluetoothDevice first = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        BluetoothDevice second = adapter.getRemoteDevice("12:34:56:78:9A:BD");
        shadowOf(first).setName("MyService-W1");
        shadowOf(second).setName("MyService-W2");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(first, -40, new byte[0]);
        run(0);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(second, -40, new byte[0]);
        run(0);
        assertTrue(shadowOf(shadowOf(first).getBluetoothGatts().get(0)).isClosed());
        assertFalse(shadowOf(shadowOf(second).getBluetoothGatts().get(0)).isClosed());
    }

    // The bound meter service follows the GATT connection, and its polling thread ends when it is destroyed.
    @Test
    public void bluetoothServiceFollowsTheConnectionAndEndsItsThread() throws Exception {
        // Created but never bound; the test only uses its callback and its thread.
        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class).create();
        BluetoothService service = controller.get();
        // The GATT argument is null here, so the connected flag follows the new state argument
        // alone.
        service.gattCallback.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(service.connected);
        service.gattCallback.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(service.connected);
        controller.destroy();
        // Waits at most 100 * 20 ms = 2 s for the thread to notice the destroy and end.
        for (int wait = 0; wait < 100 && pollThreadAlive(); wait++) {
            Thread.sleep(20);
        }
        assertFalse(pollThreadAlive());
    }

    private static boolean pollThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Counts any live thread whose class is nested in BluetoothService, whatever its own
            // name.
            if (t.isAlive() && t.getClass().getName().startsWith(BluetoothService.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    private String prompt(String message) {
        // The result's listener ignores confirmation; run(0) then returns the answer script.
        chrome.onJsPrompt(webView, page, message, "", new JsPromptResult(result -> { }));
        return run(0);
    }

    /** Lets the main looper's clock run, then gives the last script the WebView was asked to load. */
    private String run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Only the last URL is seen, so a reading loaded earlier in the same span is replaced by
        // any later script.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static JSONObject event(String script) {
        // The answer must be exactly one onWater call wrapping a JSON string; the message shows
        // the script on failure.
        assertTrue(script, script.startsWith("javascript:onWater('") && script.endsWith("');"));
        // Drops the fixed prefix and the three trailing characters "');" to leave the JSON text.
        return JSON.parseObject(script.substring("javascript:onWater('".length(), script.length() - 3));
    }
}
