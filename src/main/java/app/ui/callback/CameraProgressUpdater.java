/*
 * Refreshes the camera screen's percentage text and progress view from elapsedSeconds and
 * timeoutSeconds, and swaps in the second tip text at exactly 30.0 elapsed seconds.
 */
package app.ui.callback;

import com.norrano.skin.R;
import com.norrano.skin.ui.activity.CameraActivity;

public class CameraProgressUpdater implements Runnable {
    public final CameraActivity cameraActivity;

    public CameraProgressUpdater(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        if (cameraActivity.elapsedSeconds == 30.0F) {
            cameraActivity.tipsTv.setText(R.string.camera_report_tips2);
        }
        // Uses the position within the current timeout cycle: with a timeout of 60 and 90 elapsed,
        // 30/60 shows "50%" while the view gets 25.
        cameraActivity.progressTv.setText(Math.round(cameraActivity.elapsedSeconds%cameraActivity.timeoutSeconds / cameraActivity.timeoutSeconds * 100.0F) + "%");
        cameraActivity.progressView.setProgress(Math.round(cameraActivity.elapsedSeconds%cameraActivity.timeoutSeconds / cameraActivity.timeoutSeconds * 50.0F));
    }
}
