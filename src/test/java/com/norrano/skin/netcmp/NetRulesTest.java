/*
 * Checks the rules behind NetworkActivity and TrafficMonitor without running a whole diagnosis.
 * Ping output is rated into mNetworkLevel and written to the ping views, and a transfer with no
 * speed samples is rated from its totals. A missing network shows the rating at once, and sample
 * lists become speeds and speed labels. The ping and level helpers build command output and reset
 * the level before each parse, and the After method drains background work so it does not run into
 * the next test.
 */
package com.norrano.skin.netcmp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.norrano.skin.R;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.NetworkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.net.http.HttpClient;
import app.util.TrafficMonitor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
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

    /**
     * Zeroing the level first makes the returned value come only from this parse.
     */
    static int level(NetworkActivity at, String[] lines) {
        at.mNetworkLevel = 0;
        NetworkActivity.parsePingResult(at, lines, null);
        return at.mNetworkLevel;
    }

    private NetworkActivity at;

    /** The screen's upload tests and its test-image export on the worker thread end with this test, not in the next. */
    @After
    public void settle() throws InterruptedException {
        // Cancels every queued and running call on the client of the HttpClient singleton.
        HttpClient.getInstance().client.dispatcher().cancelAll();
        if (at != null) {
            // The handler runs its messages in order, so the latch opens only after work already
            // posted to mWorkHandler has finished; the wait ends after at most 60 s.
            CountDownLatch exported = new CountDownLatch(1);
            at.mWorkHandler.post(exported::countDown);
            exported.await(60, TimeUnit.SECONDS);
        }
    }

    @Test
    public void parsePingResultRatesByLossAndAverage() {
        at = Robolectric.buildActivity(NetworkActivity.class).create().get();
        at.mPingStartTime = System.currentTimeMillis();
        // The expected level rises with loss and average time, from 1 for no loss at a 12.5 ms
        // average to 4. An exit code of 2 with no statistics also gives 4 and the failure text.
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

    // A transfer that ends before the first 100 ms sample is rated from the speed the screen shows for it.
    @Test
    public void transferEndingBeforeTheFirstSampleIsRatedFromTheShownSpeed() {
        at = Robolectric.buildActivity(NetworkActivity.class).create().get();
        Response ok = new Response.Builder().request(new Request.Builder().url("http://h/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, "")).build();
        // Empty sample lists mean no 100 ms sample was taken, while 30 KB went each way.
        at.mSpeedMonitor.rxSamples = new ArrayList<>();
        at.mSpeedMonitor.txSamples = new ArrayList<>();
        at.mSpeedMonitor.rxTotal = at.mSpeedMonitor.txTotal = 30 * 1024;
        at.mUploadStartTime = System.currentTimeMillis();
        at.mNetworkLevel = 0;
        // 30 KB in one 100 ms period is 300 KB/s, the download label shows it with two decimals,
        // and the rating is level 1.
        NetworkActivity.showUploadResult(at, ok, null, 50);
        assertEquals(1, at.mNetworkLevel);
        NetworkActivity.showDownloadResult(at, ok, null, 50);
        assertEquals(String.format("%.2f", 300f) + "KB/s", NetworkDiagnosisTest.text(at, R.id.download_speed_tv));
        assertEquals(at.getString(R.string.network_level_1), NetworkDiagnosisTest.text(at, R.id.rating_level_tv));
    }

    @Test
    public void withoutNetworkTheRatingSaysSoAtOnce() {
        // The active network is cleared before setup, so the screen already knows there is none
        // while it is created.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkActivity at = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        assertEquals(View.VISIBLE, at.findViewById(R.id.rating_layout).getVisibility());
        assertEquals(View.GONE, at.findViewById(R.id.net_info_layout).getVisibility());
        assertEquals(at.getString(R.string.net_level_none), NetworkDiagnosisTest.text(at, R.id.rating_level_tv));
    }

    @Test
    public void trafficMonitorSpeeds() {
        // Samples are 100 ms apart; with no samples the speed is 0.
        TrafficMonitor m = new TrafficMonitor(RuntimeEnvironment.getApplication(), 100);
        assertEquals(0, m.getRxSpeed());
        // Samples are cumulative byte counts: 3000 minus 1000 is 2000 bytes in one period, 20000
        // B/s, and a lone sample of 512 counts as 512 bytes in one period, 5120 B/s.
        m.rxSamples = Arrays.asList(1000L, 3000L);
        m.txSamples = Arrays.asList(512L);
        assertEquals(20000, m.getRxSpeed());  // 2000 bytes per 100 ms
        assertEquals(5120, m.getTxSpeed());
        // The expected texts are built with String.format so the decimal separator follows the
        // default locale. 20000 / 1024 gives 19.53 KB/s and 1536 * 1024 gives 1.50 MB/s, while 0
        // has no decimals.
        assertEquals("0B/s", m.formatSpeed(0));
        assertEquals(String.format("%.2f", 512f) + "B/s", m.formatSpeed(512));
        assertEquals(String.format("%.2f", 19.53f) + "KB/s", m.formatSpeed(20000));
        assertEquals(String.format("%.2f", 1.5f) + "MB/s", m.formatSpeed(1536 * 1024));
    }
}
