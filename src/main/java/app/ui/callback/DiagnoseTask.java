/*
 * Gathers network diagnostics off the UI thread: one ping to the app's own server host yields a
 * short ISP text, and ten pings to a public site yield per-line results. Both are then handed to
 * the activity on its main handler, and any exception ends the task without posting.
 */
package app.ui.callback;

import android.net.Uri;

import com.norrano.skin.ui.activity.NetworkActivity;

import app.common.base.util.AppUtil;
import app.util.AppConfig;
import app.util.AppUtils;

public class DiagnoseTask implements Runnable {

    private final NetworkActivity activity;

    public DiagnoseTask(NetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            int count = 1;
            String ISPInfo = null;
            String traceResult = AppUtil.ping(Uri.parse(AppConfig.baseUrl).getHost(), count);
            String pingResult = AppUtil.ping("www.baidu.com", 10);
            if (!AppUtils.isBlank(traceResult)) {
                ISPInfo = "";
                String[] items = traceResult.split(" ");
                // Tokens 1 and 2 are joined with no space, so "a b c" gives "bc"; fewer than three
                // tokens leave the ISP text null.
                if (items.length > 2) {
                    ISPInfo += items[1] + items[2];
                } else {
                    ISPInfo = null;
                }
            }
            if (AppUtils.isBlank(pingResult)) {
                final String ISP = ISPInfo;
                activity.mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkActivity.parsePingResult(activity, null, ISP);
                    }
                });
            } else {
                String[] lines = pingResult.split("\n\t");
                String pingValue = ISPInfo;
                // Only the second line is read; for "x y (z)" the value becomes "z " followed by
                // the ISP text, and a shorter line keeps the ISP text alone.
                String[] line = lines.length > 1 ? lines[1].split(" ") : new String[0];
                if (line.length > 2) {
                    pingValue = line[2].replace("(", "").replace(")", "") + " ";
                    if (ISPInfo != null) {
                        pingValue += ISPInfo;
                    } else {
                        pingValue += "";
                    }
                }
                final String[] result = lines;
                final String ISP = pingValue;
                activity.mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkActivity.parsePingResult(activity, result, ISP);
                    }
                });
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
