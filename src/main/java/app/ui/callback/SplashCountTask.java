/*
 * Runnable that counts one more attempt in the splash activity's retryCount, then lets
 * proceedOrWait decide what happens next.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.SplashActivity;

public class SplashCountTask implements Runnable {
    public final SplashActivity splashActivity;

    public SplashCountTask(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void run() {
        splashActivity.retryCount++;
        SplashActivity.proceedOrWait(splashActivity);
    }
}
