/*
 * Camera picture callback that hands the captured bytes to the camera activity's onPictureTaken on
 * its uploadHandler, then restarts the preview.
 */
package app.ui.callback;

import android.hardware.Camera;

import com.norrano.skin.ui.activity.CameraActivity;

public class PictureTakenCallback implements Camera.PictureCallback {
    public final CameraActivity cameraActivity;
    public final Long startTimeMillis;

    public PictureTakenCallback(CameraActivity cameraActivity, Long startTimeMillis) {
        this.cameraActivity = cameraActivity;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            long nextTime = System.currentTimeMillis();
            long diff = nextTime - startTimeMillis;
            // Posting moves the processing onto the uploadHandler; this callback returns without
            // waiting for it.
            cameraActivity.uploadHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraActivity.onPictureTaken(data);
                }
            });
            // Android stops the preview after a capture, so it is started again for the next
            // picture.
            camera.stopPreview();
            camera.startPreview();
        } catch (Exception e) {
            // Any failure, including unboxing a null startTimeMillis, is swallowed.
            e.getMessage();
        }
    }
}
