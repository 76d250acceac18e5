/*
 * Holds shared state for measuring this app's network traffic: its uid, sample lists filled by
 * RxSampler and TxSampler, and totals. Speeds average the samples and scale them by intervalMillis
 * to bytes per second, and formatSpeed renders them in binary units. Callers set the timer, lists
 * and starting totals; the stop methods cancel the shared timer and turn each starting total into
 * a difference.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import java.util.List;
import java.util.Timer;

public class TrafficMonitor {

    public Context context;
    public Timer timer = null;
    public long lastRxBytes = 0;
    public long lastTxBytes = 0;
    public List<Long> rxSamples;
    public List<Long> txSamples;
    public int uid;
    public int intervalMillis = 1;
    public long rxTotal = 0;
    public long txTotal = 0;

    public TrafficMonitor(Context context, int intervalMillis) {
        this.context = context;
        int uid = -1;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(this.context.getPackageName(), 0x0001);
            uid = ai.uid;
        } catch (Exception e) {
            e.printStackTrace();
            // TrafficStats queries then receive -1 as the uid.
            uid = -1;
        }
        this.uid = uid;
        this.intervalMillis = intervalMillis;
    }

    public final String formatSpeed(long speed) {
        if (speed == 0) return "0B/s";
        String[] unit = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        float num = (float) speed;
        float value = num;
        int counter = 0;
        // Exactly 1024 stays "1024.00B/s" because the test is strict; 1536 ends with counter 1 and
        // prints "1.50KB/s".
        while (num > 1024) {
            num = num / 1024;
            counter++;
        }
        return String.format("%.2f", value / Math.pow(1024, counter)) + unit[counter] + "/s";
    }

    public long getRxSpeed() {
        if (rxSamples == null || rxSamples.size() == 0) return 0;
        long sum = 0;
        for (Long rx : rxSamples) {
            sum += rx;
        }
        // The average truncates before scaling: samples 1000 and 1001 average 1000, and with
        // intervalMillis 500 give 2000. intervalMillis 0 throws ArithmeticException.
        return (sum / rxSamples.size()) * 1000 / intervalMillis;
    }

    public long getTxSpeed() {
        if (txSamples == null || txSamples.size() == 0) return 0;
        long sum = 0;
        for (Long tx : txSamples) {
            sum += tx;
        }
        return (sum / txSamples.size()) * 1000 / intervalMillis;
    }

    public void stopRxMeasure(){
        if (timer != null) {
            // Rx and Tx stops share one timer, so whichever runs first cancels sampling for both.
            timer.cancel();
            timer = null;
        }
        // rxTotal must hold the starting byte count beforehand; afterwards it holds the bytes
        // received since.
        this.rxTotal = TrafficStats.getUidRxBytes(uid)-this.rxTotal;

    }
    public void stopTxMeasure(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        this.txTotal = TrafficStats.getUidTxBytes(uid) -this.txTotal;

    }
}
