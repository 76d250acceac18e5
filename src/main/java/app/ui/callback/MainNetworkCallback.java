/*
 * Watches for a network on the main screen and starts app setup once a usable connection appears.
 */
package app.ui.callback;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.norrano.skin.ui.activity.MainActivity;

import app.common.base.util.AppUtil;
import app.util.AppConfig;

public class MainNetworkCallback extends ConnectivityManager.NetworkCallback {

    private final MainActivity activity;

    public MainNetworkCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // Once networkReady is true this method does nothing more, and onLost does not reset it.
        if (!activity.networkReady) {
            activity.networkReady = AppUtil.isNetworkAvailable(activity);
            if (!AppConfig.appInitialized && activity.networkReady) {
                // Setup is posted to the UI handler rather than run here, since this callback may
                // run off the main thread.
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.initApp(activity);
                    }
                });
            }
        }
    }

    /**
     * The remaining overrides only pass the event on.
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
    }
}
