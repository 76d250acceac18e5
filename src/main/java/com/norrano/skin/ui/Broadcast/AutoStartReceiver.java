/*
 * Opens the main screen when the device reports that boot has completed; every other broadcast
 * action is ignored.
 */
package com.norrano.skin.ui.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrano.skin.ui.activity.MainActivity;


public class AutoStartReceiver extends BroadcastReceiver {
    public static String TAG = AutoStartReceiver.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        //开机完成后启动主界面
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Intent activityIntent = new Intent(context, MainActivity.class);

            // A receiver's context is not an activity, so starting an activity from it needs a new
            // task.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(activityIntent);
        }
    }
}
