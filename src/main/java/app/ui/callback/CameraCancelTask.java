/*
 * Runnable that, when run, calls setLight on the camera activity with -1; the activity decides
 * what that value means.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.CameraActivity;

public final class CameraCancelTask implements Runnable {
    public final CameraActivity cameraActivity;

    public CameraCancelTask(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public final void run() {
        cameraActivity.setLight(-1);
    }
}
