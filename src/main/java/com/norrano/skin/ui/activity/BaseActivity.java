/*
 * Supplies behaviour shared by the app's activities: orientation from AppConfig, immersive full
 * screen, a centred toast helper, a count of quick successive taps, and registration in
 * MainApplication's activity list. Opening MainActivity resets that list and all pending result
 * callbacks, and finishes every activity opened before it.
 */
package com.norrano.skin.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norrano.skin.ui.MainApplication;

import app.webview.MessageHandler;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity{
    public static String TAG = BaseActivity.class.getName();

    public MessageHandler helper = null;
    public Context appContext = null;

    /**
     * Together with lastClickTime, counts touch-downs that each follow the previous one within 500
     * ms.
     */
    public int clickCount = 0;
    public long lastClickTime = 0;

    public void showToast(String message){
        Toast toast = Toast.makeText(this,message,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        long currentTime = System.currentTimeMillis();
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            // Example: downs at 0, 300 and 700 ms give counts 1, 2, 3; a down at 1300 ms comes 600
            // ms after the last, so the count restarts at 1. The event is always passed on.
            if (currentTime - lastClickTime > 500) {
                clickCount = 0;
            }
            clickCount = clickCount+1;
            lastClickTime = currentTime;
        }
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void finish() {
        super.finish();
        String className = getClass().getName();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape only when orientation equals Integer 2; every other value gives portrait.
        setRequestedOrientation(AppConfig.orientation.equals(2)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        MainApplication app = (MainApplication) getApplication();

        boolean isMainActivity = (this instanceof MainActivity) ? true : false;
        // Earlier activities are copied out and the list cleared before this one is added, so the
        // list ends up holding only MainActivity and their later onDestroy finds nothing to
        // remove.
        List<Activity> earlierActivities = new ArrayList<Activity>();
        if (isMainActivity && app.activities.size() > 0) {
            earlierActivities.addAll(app.activities);
            app.activities.clear();
        }
        //MainActivity clears all pending result callbacks
        if (isMainActivity) {
            app.activityResultCallbacks.clear();
            app.requestCodes.clear();
        }

        app.activities.add(this);
        if (earlierActivities.size() > 0) {
            for (Activity activity : earlierActivities) {
                activity.finish();
            }
            earlierActivities.clear();
        }

        //隐藏状态栏和导航栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // helper and appContext stay null until onCreate reaches these lines.
        helper = new MessageHandler();
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        MainApplication context = (MainApplication) getApplication();
        // Activities dropped from the list when MainActivity opened are no longer present, hence
        // the check.
        if (context.activities.contains(this)) {
            context.activities.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        String baseUrl = AppConfig.baseUrl;
    }

    @Override
    public void onResume() {
        super.onResume();

        String baseUrl = AppConfig.baseUrl;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
