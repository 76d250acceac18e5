/*
 * Runs a whole diagnosis on NetworkActivity after a normal setup and reads the finished screen. It
 * checks the local info and the reaction to a lost network and a Wi-Fi broadcast. It also checks
 * the optional ping section, the upload and download results against the server of
 * StandInApplication, and the rating. The static text helper, also used by NetRulesTest, reads a
 * TextView by id.
 */
package com.norrano.skin.netcmp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norrano.skin.R;
import com.norrano.skin.Screens;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.NetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** N1: the diagnosis screen runs from the local info through the (failing) outside checks to upload, download and the rating. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class NetworkDiagnosisTest {

    @Test
    public void diagnosisReachesRatingThroughUploadAndDownload() {
        ActivityController<NetworkActivity> screen = Robolectric.buildActivity(NetworkActivity.class).setup();
        NetworkActivity at = screen.get();
        assertEquals(View.VISIBLE, at.findViewById(R.id.net_info_layout).getVisibility());
        assertEquals(at.getString(R.string.net_available_yes), text(at, R.id.net_available_tv));
        // live connection state and the Wi-Fi signal follow the system's callbacks
        ConnectivityManager cm = (ConnectivityManager) at.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is told that network 1 was lost. The broadcast and the looper
        // idle then let the queued UI updates run before the checks.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(ShadowNetwork.newInstance(1));
        }
        at.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at.getString(R.string.connect_failed), text(at, R.id.network_state_tv));
        assertEquals(View.VISIBLE, ((View) at.findViewById(R.id.net_rssi_tv).getParent()).getVisibility());

        // The diagnosis goes on by itself; the rating is its last stage, and the wait gives up
        // after 60 s.
        assertTrue("rating shown", Screens.waitFor(
                () -> at.findViewById(R.id.rating_layout).getVisibility() == View.VISIBLE, 60000));
        assertEquals(View.GONE, at.findViewById(R.id.start).getVisibility());
        // the ping stage: with ping output (ping binary and network) it writes the result; without, it leaves the section hidden
        boolean pinged = at.findViewById(R.id.ping_layout).getVisibility() == View.VISIBLE;
        assertEquals(pinged, Arrays.asList(at.getString(R.string.net_success), at.getString(R.string.net_fail))
                .contains(text(at, R.id.ping_result_tv)));
        // the stand-in stored the upload and served it back
        assertEquals("200", text(at, R.id.upload_code_tv));
        assertEquals(at.getString(R.string.net_success), text(at, R.id.upload_result_tv));
        assertEquals("200", text(at, R.id.download_code_tv));
        assertEquals(at.getString(R.string.net_success), text(at, R.id.download_result_tv));
        // The size reads like "512B", "1.5 KB" or "2 MB", and the time below like "850ms" or
        // "1.2s".
        assertTrue(text(at, R.id.network_detect_size_tv).matches("[0-9.]+\\s*[KMG]?B"));
        String level = text(at, R.id.rating_level_tv);
        assertTrue(level, Arrays.asList(at.getString(R.string.network_level_1), at.getString(R.string.network_level_2),
                at.getString(R.string.network_level_3), at.getString(R.string.network_level_4)).contains(level));
        assertTrue(text(at, R.id.rating_time_tv).matches("[0-9.]+m?s"));
        // closing the screen hands its network callback back
        screen.pause().stop().destroy();
        // After destroy no callback is left registered with the connectivity shadow.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    static String text(NetworkActivity at, int id) {
        // Throws ClassCastException when the view is not a TextView and NullPointerException when
        // the id is not in the layout.
        return ((TextView) at.findViewById(id)).getText().toString();
    }
}
