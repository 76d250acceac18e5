package com.norrano.skin.netcmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norrano.skin.R;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.NetworkActivity;
import com.norrano.skin.ui.widget.CompareImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.util.TrafficMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the diagnosis and compare jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class NetRulesTest {

    static String[] ping(int exit, String stat, String rtt) {
        String out = exit + "\n\tPING www.baidu.com (110.242.68.66) 56(84) bytes of data.\n\t--- www.baidu.com ping statistics ---\n\t"
                + stat + (rtt == null ? "" : "\n\trtt min/avg/max/mdev = " + rtt + " ms");
        return out.split("\n\t");
    }

    static int level(NetworkActivity at, String[] lines) {
        at.mNetworkLevel = 0;
        NetworkActivity.parsePingResult(at, lines, null);
        return at.mNetworkLevel;
    }

    @Test
    public void parsePingResultRatesByLossAndAverage() {
        NetworkActivity at = Robolectric.buildActivity(NetworkActivity.class).create().get();
        at.mPingStartTime = System.currentTimeMillis();
        assertEquals(1, level(at, ping(0, "10 packets transmitted, 10 received, 0% packet loss, time 9011ms", "9.1/12.5/20.3/1.1")));
        assertEquals("110.242.68.66", NetworkDiagnosisTest.text(at, R.id.ping_ip_tv));
        assertEquals("56", NetworkDiagnosisTest.text(at, R.id.ping_size_tv));
        assertEquals("10", NetworkDiagnosisTest.text(at, R.id.ping_received_tv));
        assertEquals("12.5", NetworkDiagnosisTest.text(at, R.id.ping_avg_tv));
        assertEquals(2, level(at, ping(0, "10 packets transmitted, 10 received, 0% packet loss, time 9011ms", "100/250.0/400/1")));
        assertEquals(2, level(at, ping(0, "20 packets transmitted, 19 received, 5% packet loss, time 9011ms", "1/2/3/1")));
        assertEquals(3, level(at, ping(1, "10 packets transmitted, 5 received, 50% packet loss, time 9011ms", "1/801/900/1")));
        assertEquals(4, level(at, ping(0, "10 packets transmitted, 9 received, 10% packet loss, time 9011ms", "1/2001/3000/1")));
        assertEquals(4, level(at, ping(1, "10 packets transmitted, 0 received, 100% packet loss, time 9011ms", null)));
        assertEquals("100%", NetworkDiagnosisTest.text(at, R.id.ping_loss_tv));
        assertEquals(4, level(at, ping(2, "", null)));
        assertEquals(at.getString(R.string.net_fail), NetworkDiagnosisTest.text(at, R.id.ping_result_tv));
    }

    @Test
    public void withoutNetworkTheRatingSaysSoAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkActivity at = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        assertEquals(View.VISIBLE, at.findViewById(R.id.rating_layout).getVisibility());
        assertEquals(View.GONE, at.findViewById(R.id.net_info_layout).getVisibility());
        assertEquals(at.getString(R.string.net_level_none), NetworkDiagnosisTest.text(at, R.id.rating_level_tv));
    }

    @Test
    public void trafficMonitorSpeeds() {
        TrafficMonitor m = new TrafficMonitor(RuntimeEnvironment.getApplication(), 100);
        assertEquals(0, m.getRxSpeed());
        m.rxSamples = Arrays.asList(1000L, 3000L);
        m.txSamples = Arrays.asList(512L);
        assertEquals(20000, m.getRxSpeed());  // 2000 bytes per 100 ms
        assertEquals(5120, m.getTxSpeed());
        assertEquals("0B/s", m.formatSpeed(0));
        assertEquals(String.format("%.2f", 512f) + "B/s", m.formatSpeed(512));
        assertEquals(String.format("%.2f", 19.53f) + "KB/s", m.formatSpeed(20000));
        assertEquals(String.format("%.2f", 1.5f) + "MB/s", m.formatSpeed(1536 * 1024));
    }

    static class Counter implements CompareImageView.GestureListener {
        int touches, zooms, resets;
        CompareImageView mirror;
        public void onTouchEvent(MotionEvent e) { touches++; if (mirror != null) mirror.handleTouch(e); }
        public void onZoomChanged(float z) { zooms++; if (mirror != null) mirror.setZoom(z); }
        public void onReset() { resets++; }
    }

    static CompareImageView view(Counter c) {
        CompareImageView v = new CompareImageView(RuntimeEnvironment.getApplication());
        v.setImageDrawable(new BitmapDrawable(v.getResources(), Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        v.layout(0, 0, 400, 400);
        v.setOnTouchImageViewListener(c);
        return v;
    }

    static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    static float[] values(CompareImageView v) {
        float[] f = new float[9];
        v.getImageMatrix().getValues(f);
        return f;
    }

    /** Two fingers moving apart from distance 2*from to 2*to around (200, 200). */
    static void pinch(CompareImageView v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200 - from, 200));
        for (int step = 0; step <= 4; step++) {
            float d = from + (to - from) * step / 4;
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                pc[i] = new MotionEvent.PointerCoords();
                pc[i].x = i == 0 ? 200 - d : 200 + d;
                pc[i].y = 200;
                pc[i].pressure = 1;
                pc[i].size = 1;
            }
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200 - to, 200));
    }

    @Test
    public void compareImageViewMirrorsWithoutCallingBack() {
        Counter leftL = new Counter(), rightL = new Counter();
        CompareImageView left = view(leftL), right = view(rightL);
        leftL.mirror = right;
        rightL.mirror = left;

        right.setZoom(2f);  // applied, not reported
        left.setZoom(2f);
        assertEquals(0, leftL.zooms + rightL.zooms);

        float[] before = values(left);
        left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        left.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 180));
        left.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 180));
        assertEquals(3, leftL.touches);
        assertEquals(0, rightL.touches);
        assertFalse(Arrays.equals(before, values(left)));
        assertArrayEquals(values(left), values(right), 0.01f);

        pinch(left, 150, 250);  // the view's own zoom is reported and mirrored
        assertTrue(leftL.zooms > 0);
        assertEquals(0, rightL.zooms);
        assertTrue(left.zoom > 2f);
        assertEquals(left.zoom, right.zoom, 0.001f);

        left.reset();
        assertEquals(1, leftL.resets);
        assertEquals(1f, left.zoom, 0f);
        assertTrue(right.zoom > 2f);  // a reset is not mirrored
    }
}
