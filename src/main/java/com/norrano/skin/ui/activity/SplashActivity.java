/*
 * Splash screen that requests camera, storage, phone, Wi-Fi, Bluetooth and location permissions,
 * then waits in one-second SplashCountTask steps posted to delayHandler. proceedOrWait fetches
 * user info on the first pass when an access token exists. It keeps scheduling steps while
 * retryCount is below 3, and otherwise opens MainActivity and finishes. A tap on the splash opens
 * login when no token is held and finishes the splash either way. onDestroy drops any pending
 * steps.
 */
package com.norrano.skin.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.common.base.util.AppUtil;
import app.webview.MessageHandler;
import app.ui.callback.SplashCountTask;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.SkinBootstrap;

import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.PermissionBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplashActivity extends BaseActivity implements View.OnClickListener {

    @BindView(2131296440)
    public FrameLayout first;

    @BindView(2131296514)
    public ImageView logoIv;

    public String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Holds the delayed countdown steps; onDestroy empties its queue.
     */
    public MessageHandler delayHandler;

    /**
     * Read by proceedOrWait: 0 marks the first pass, which fetches user info, and 3 or more ends
     * the wait.
     */
    public int retryCount = 0;
    public final static int DEFAULT_CODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492899);
        ButterKnife.bind(this, getWindow().getDecorView());
        first.setOnClickListener(this);
        delayHandler = new MessageHandler();

        logoIv.setImageResource((Integer) AppUtil.getMetaData(this, "APP_LOGO"));

        // Any language other than zh gets a different splash background.
        if (!"zh".equals(AppConfig.getCurrentLanguage())) {
            first.setBackgroundResource(2131230941);
        }
        requestPermissions();
    }

    public final void requestPermissions() {
        Set<String> allPermissions = new HashSet<>(Arrays.asList(permissions));
        PermissionBuilder request = new PermissionBuilder(this, null, allPermissions, new HashSet<String>());
        request.request(new RequestCallback() {
            @Override
            public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                // asked again while the user may still grant them, else the splash goes on without
                if (!allGranted && AppUtil.canAskAgain(SplashActivity.this, deniedList)) {
                    int result = DEFAULT_CODE;
                    requestPermissions();
                } else {
                    proceedOrWait(SplashActivity.this);
                }
            }
        });
    }

    public static void proceedOrWait(SplashActivity activity) {
        // Locking on the activity keeps the token check and the retryCount branch together if two
        // calls overlap.
        synchronized (activity) {
            if (activity.retryCount == 0 && !AppUtils.isBlank(AppConfig.accessToken)) {
                SkinBootstrap.fetchUserInfo(activity, false);
            }
            // For example, retryCount 2 posts another step one second later, while 3 starts
            // MainActivity and closes the splash.
            if (activity.retryCount < 3) {
                activity.delayHandler.postDelayed(new SplashCountTask(activity), 1000);
            } else {
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
    	// Without a token the tap opens login first; either way the splash finishes.
    	if (AppUtils.isBlank(AppConfig.accessToken)) {
    		SkinBootstrap.gotoLogin(this);
    	}
        finish();
    }

    @Override
    public void onDestroy() {
        // a tapped (finished) splash must not go on to MainActivity
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
