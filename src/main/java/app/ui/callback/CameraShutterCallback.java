/*
 * Camera shutter callback that asks the camera activity to play the "action" voice prompt at the
 * moment of capture, then measures the milliseconds since the stored start time.
 */
package app.ui.callback;

import android.hardware.Camera;

import com.norrano.skin.ui.activity.CameraActivity;

public class CameraShutterCallback implements Camera.ShutterCallback {
    public final CameraActivity cameraActivity;
    public final Long startTimeMillis;

    public CameraShutterCallback(CameraActivity cameraActivity, Long startTimeMillis) {
        this.cameraActivity = cameraActivity;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public void onShutter() {
        cameraActivity.playVoicePrompt("action", true);
        long nextTime = System.currentTimeMillis();
        // startTimeMillis must be non-null, since the subtraction unboxes it.
        long diff = nextTime - startTimeMillis;
    }
}
