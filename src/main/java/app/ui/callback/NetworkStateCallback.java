/*
 * Keeps the network screen's status text in step with the connection: an available network shows
 * the connected text and a lost one shows the failed text.
 */
package app.ui.callback;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.norrano.skin.R;
import com.norrano.skin.ui.activity.NetworkActivity;

public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    private final NetworkActivity activity;

    public NetworkStateCallback(NetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // The text view is changed through the main handler because the connection callbacks can
        // arrive on another thread.
        activity.mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkActivity.findTextViewOf(activity, R.id.network_state_tv).setText(R.string.connect_succ);
            }
        });
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        activity.mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkActivity.findTextViewOf(activity, R.id.network_state_tv).setText(R.string.connect_failed);
            }
        });
    }

    /**
     * Link changes and an unavailable result leave the text as it is.
     */
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
    }
}
