package com.norrano.skin.camera;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norrano.skin.R;
import com.norrano.skin.Screens;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import app.fileutil.FileUtils;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class, shadows = CameraTry.JpegCamera.class)
public class CameraTry {

    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] jpeg;
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCb) {
            if (shutter != null) shutter.onShutter();
            if (jpegCb != null) jpegCb.onPictureTaken(jpeg, real);
        }
    }

    @Test
    public void run() throws Exception {
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JpegCamera.jpeg = out.toByteArray();
        System.out.println("jpeg bytes " + JpegCamera.jpeg.length);
        File settings = new File(FileUtils.getRootDir(), "device.properties");
        settings.getParentFile().mkdirs();
        File gpio = new File(settings.getParentFile(), "gpio");
        for (int p = 0; p < 8; p++) new File(gpio, "gpio" + p).mkdirs();
        try (FileWriter w = new FileWriter(settings)) {
            w.write("model=1\ngpio_dir=" + gpio.getAbsolutePath() + "\n");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("customer_id", "c1");
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        System.out.println("texts " + Screens.texts(a));
        a.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        System.out.println("camera " + a.camera);
        shadowOf(a.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        Screens.waitFor(() -> false, 500);
        a.delayScale = 0.1f;
        a.findViewById(R.id.take_view).performClick();
        Screens.waitFor(() -> a.isFinishing(), 30000);
        System.out.println("finishing " + a.isFinishing() + " result " + a.resultPaths + " local " + a.localPaths + " order " + a.orderId);
        System.out.println("texts " + Screens.texts(a));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("next " + (next == null ? null : next.getComponent() + " " + next.getStringExtra("url")));
        for (int p = 0; p < 8; p++) { File v = new File(gpio, "gpio" + p + "/value"); System.out.println("pin " + p + " " + (v.exists() ? new String(java.nio.file.Files.readAllBytes(v.toPath())) : "-")); }
    }
}
