/*
 * Drives the app from its launcher activity through each screen it opens, printing the screen's
 * class name and visible texts, until no new screen appears within ten seconds. Robolectric hosts
 * it through StandInApplication, so AppConfig.baseUrl is printed next to the address of the server
 * that class starts. Screens runs the main looper and builds each activity the app starts. When
 * the system property login holds "account:password", the first login screen gets both typed in
 * and its button pressed; at the end only whether a token was stored and the device code are
 * reported.
 */
package com.norrano.skin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.AppConfig;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric hosts the app, which starts from its launcher against the stand-in
 * server. Prints each screen it reaches and the texts on it. With -Dlogin=account:password it types them into the
 * login screen and presses the login button, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("Stand-in server: " + StandInApplication.server.baseUrl() + ", app baseUrl: " + AppConfig.baseUrl);
        // Grants these runtime permissions up front so the screens' permission checks find them
        // granted and no request holds a screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // setup() takes the activity through create, start and resume, as a launch from the home
        // screen would.
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The empty default never contains ":", so without the property the login screen is only
        // printed.
        String login = System.getProperty("login", "");
        while (screen != null) {
            // The condition is always false, so this just runs the clock and the network for 500
            // ms, letting the screen fill in before its texts are read.
            Screens.waitFor(() -> false, 500);
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + Screens.texts(screen));
            // The value is split at its first colon, so a password may contain colons: "ann:a:b"
            // gives account "ann" and password "a:b".
            if (screen instanceof LoginActivity && login.contains(":")) {
                ((EditText) screen.findViewById(R.id.useracct_et)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) screen.findViewById(R.id.pwd_et)).setText(login.substring(login.indexOf(':') + 1));
                System.out.println("Pressing login as " + login.substring(0, login.indexOf(':')));
                screen.findViewById(R.id.login_btn).performClick();
                // Cleared so that any later LoginActivity is only printed, not typed into again.
                login = "";
            }
            // The loop ends when follow returns null, meaning the app started no activity of its
            // own within 10 s.
            screen = Screens.follow(10000);
        }
        // AppConfig.accessToken must not be null here; StandInApplication starts it as an empty
        // string, so false means no token was stored.
        System.out.println("Token stored: " + !AppConfig.accessToken.isEmpty() + ", device code: " + AppConfig.deviceCode);
    }
}
