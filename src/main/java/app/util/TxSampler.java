package app.util;

import android.net.TrafficStats;

import java.util.TimerTask;

/**
 * Timer task that appends the app's bytes sent since its previous run to the monitor's txSamples
 * and advances lastTxBytes.
 */
public class TxSampler extends TimerTask {

    public final TrafficMonitor monitor;

    public TxSampler(TrafficMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        long txBytes = TrafficStats.getUidTxBytes(monitor.uid);
        // txSamples must be assigned before the first run.
        monitor.txSamples.add((txBytes - monitor.lastTxBytes));
        monitor.lastTxBytes = txBytes;
    }
}
