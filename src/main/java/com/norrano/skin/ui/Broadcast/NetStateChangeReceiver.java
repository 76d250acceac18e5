/*
 * Keeps one static instance of this receiver and a raw, untyped list meant for listeners.
 */
package com.norrano.skin.ui.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class NetStateChangeReceiver extends BroadcastReceiver {

    /**
     * Created eagerly when the class loads.
     */
    private static NetStateChangeReceiver instance = new NetStateChangeReceiver();

    private ArrayList listeners = new ArrayList();

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
