/*
 * Counts down once per second on the activity's timerHandler, reposting itself until progressMax
 * reaches zero, and then calls backToMain.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.CameraActivity;

public class CameraCountdownTask implements Runnable {
    public final CameraActivity cameraActivity;

    public CameraCountdownTask(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        if (cameraActivity.progressMax > 0) {
            cameraActivity.progressMax--;
            // Progress rises as progressMax falls: 10 becomes 9, which gives a progress of 591.
            int progress = 600 - cameraActivity.progressMax;
            cameraActivity.reportProgressBar.setProgress(progress);
            cameraActivity.updateReportProgress(progress);
            cameraActivity.timerHandler.postDelayed(this, 1000L);
        } else {
            cameraActivity.backToMain();
        }
    }
}
