/*
 * Checks where SplashActivity leads: without a token through MainActivity on to LoginActivity,
 * with a stored token to MainActivity and no further, and with location denied for good still
 * onward to login. Runtime permissions are granted before each test. A real token is obtained by
 * posting to the token endpoint of the server StandInApplication runs, so it is one that server
 * issued. deny answers the last permission request of a screen with the permissions' current
 * states.
 */
package com.norrano.skin;

import android.Manifest;
import android.app.Activity;

import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.activity.MainActivity;
import com.norrano.skin.ui.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import app.config.ConfigManager;
import app.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class SplashTest {

    /**
     * Runs before each test, so the denial test revokes its permission after this grant.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void withoutTokenTheSplashLeadsToLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Even without a token the splash opens MainActivity first; the login screen only follows
        // from there.
        Activity next = Screens.follow(5000);
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(LoginActivity.class, Screens.follow(5000).getClass());
    }

    @Test
    public void withStoredTokenTheSplashLeadsHome() throws Exception {
        String token = issuedToken();
        // The token is placed both in ConfigManager's store and in AppConfig.accessToken, which
        // StandInApplication had reset to empty.
        ConfigManager.put(false, "access_token", token);
        AppConfig.accessToken = token;
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class, Screens.follow(5000).getClass());
        // the home screen's checks have run (it registered the device) and the token kept it from the login
        assertTrue(Screens.waitFor(() -> AppConfig.deviceCode != null, 10000));
        // Null means no further screen within 2 s, so the login screen was not started.
        assertNull(Screens.follow(2000));
    }

    // A permission the user will not grant (denied for good: the system shows no rationale) does not hold the app
    // at the splash or the home screen.
    @Test
    public void aPermissionDeniedForGoodDoesNotHoldTheAppBack() {
        // Revoked after the grant in @Before, so it is the one permission the screens find
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The splash's own permission request is answered at once with location still denied.
        deny(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Activity home = Screens.follow(5000);
        assertEquals(MainActivity.class, home.getClass());
        // The home screen asks again and gets the same denial, yet must go on to the login screen.
        deny(home);
        assertEquals(LoginActivity.class, Screens.follow(5000).getClass());
    }

    /** Answers the screen's permission request as the user does who keeps denying: only the granted stay granted. */
    private static void deny(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Each result is the permission's current state, so the revoked permission answers
        // PERMISSION_DENIED and the rest PERMISSION_GRANTED.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
        }
        // as the system's answer does, it ends the pending request, so a new one is asked for real
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The callback is invoked as the system would deliver it, with the request's own code and
        // permission list.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private static String issuedToken() throws Exception {
        // Uses plain HttpURLConnection, outside the app, so the token comes from the server alone.
        HttpURLConnection c = (HttpURLConnection) new URL(StandInApplication.server.baseUrl() + "/auth2/token").openConnection();
        // Writing a request body turns the connection into a POST carrying the form fields.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("username=demo&password=demo123&client_id=YOUR_CLIENT_ID&app_type=zmskin".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes the whole response body a single token; an empty body would
            // throw NoSuchElementException.
            String body = s.useDelimiter("\\A").next();
            // Returns the body's access_token field, or null if the JSON lacks it.
            return com.alibaba.fastjson.JSON.parseObject(body).getString("access_token");
        }
    }
}
