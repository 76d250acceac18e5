/*
 * Timer task that appends the app's bytes received since its previous run to the monitor's
 * rxSamples and advances lastRxBytes.
 */
package app.util;

import android.net.TrafficStats;

import java.util.TimerTask;

public class RxSampler extends TimerTask {

    public final TrafficMonitor monitor;

    public RxSampler(TrafficMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        long rxBytes = TrafficStats.getUidRxBytes(monitor.uid);
        // rxSamples must be assigned before the first run.
        monitor.rxSamples.add((rxBytes - monitor.lastRxBytes));
        monitor.lastRxBytes = rxBytes;
    }
}
