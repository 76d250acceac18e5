/*
 * Base for screens that show a camera preview on an AutoFitTextureView and pass each frame to a
 * subclass. onResume opens the camera once the texture is available, either directly or through
 * surfaceTextureListener. openCamera picks a camera, chooses 4:3 picture and preview sizes, sets
 * orientation and one preview callback buffer, stores camera details through ConfigManager and
 * starts the preview. onPreviewFrame skips frames while one is in progress, sizes rgbBytes on the
 * first frame and calls processImage. The subclass must run postInferenceCallback to return the
 * buffer and accept the next frame, and onPause releases the camera and stops the background
 * thread.
 */
package com.norrano.skin.ui.activity.camera;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.norrano.skin.R;
import com.norrano.skin.ui.MainApplication;
import com.norrano.skin.ui.activity.BaseChainActivity;

import app.config.ConfigManager;
import app.common.base.util.AppUtil;
import app.model.IntPair;
import app.util.AppConfig;
import app.util.Defaults;
import app.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.demo.env.ImageUtils;

public abstract class BaseCameraActivity extends BaseChainActivity implements Camera.PreviewCallback
{
    public static final String TAG = BaseCameraActivity.class.getName();

    /**
     * Static, so the choice carries over to later instances. It is first compared with
     * CameraInfo.facing and then overwritten with the camera index that was actually opened.
     */
    public static int cameraId = 0;

    public HandlerThread backgroundThread;
    /**
     * True from the moment a frame is handed to processImage until postInferenceCallback runs.
     * Frames arriving in between are skipped.
     */
    public boolean computingFrame = false;

    /**
     * Only index 0 is filled, with the raw preview buffer of the current frame.
     */
    public byte[][] yuvBytes = new byte[3][];
    public int[] rgbBytes = null;
    public int previewWidth = 0;
    public int previewHeight = 0;

    public Camera camera;
    public int sensorOrientation = 0;

    public Runnable postInferenceCallback;
    public float previewAspect = 0;

    public AutoFitTextureView textureView;

    public IntPair previewSize;
    public IntPair sensorSize;
    public IntPair layoutSize;
    /**
     * Remembered so openCamera can reapply the torch state to a newly opened camera.
     */
    public boolean torchOff = false;

    @Override
    public synchronized void onPause() {
        String tag = "onPause " + this;

        // Pausing ends the activity rather than keeping it around for a later resume.
        if(!this.isFinishing()) {
            this.finish();
        }

        if (this.camera != null) {
            this.camera.stopPreview();
            // The preview callback is cleared before release, so this activity stops receiving
            // frames from the camera being closed.
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }

        // quitSafely lets queued messages finish and join waits for the thread to end. If the wait
        // is interrupted, backgroundThread stays set.
        this.backgroundThread.quitSafely();
        try {
            this.backgroundThread.join();
            this.backgroundThread = null;
        } catch (final InterruptedException e) {
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String tag = "onCreate " + this;
        // Null is passed instead of the saved state, so nothing saved reaches the superclass.
        super.onCreate(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.setContentView(R.layout.camera_connection_fragment);
        ButterKnife.bind(this, this.getWindow().getDecorView());
        this.textureView = findViewById(R.id.texture);
    }

    @Override
    public synchronized void onDestroy() {
        String tag = "onDestroy " + this;
        super.onDestroy();
        if (rgbBytes != null) {
            rgbBytes = null;
        }
        if (yuvBytes != null) {
            yuvBytes = null;
        }
    }

    @Override
    public synchronized void onStart() {
        String tag = "onStart " + this;
        super.onStart();
    }

    @Override
    public synchronized void onResume() {
        String tag = "onResume " + this;
        super.onResume();

        // If the texture already exists, the camera is restarted or opened now. Otherwise opening
        // waits for onSurfaceTextureAvailable.
        if (this.textureView.isAvailable()) {
            if(this.camera != null) {
                this.camera.startPreview();
            }
            else {
                this.openCamera(null);
            }
        } else {
            this.textureView.setSurfaceTextureListener(surfaceTextureListener);
        }

        // A new thread is started on every resume; it is paired with the quit and join in onPause.
        this.backgroundThread = new HandlerThread("inference");
        this.backgroundThread.start();
        new Handler(this.backgroundThread.getLooper());
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume keys are consumed, so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 屏幕方向
    public int getDisplayRotation() {
        // Maps the Surface rotation constants to degrees. Any other value counts as 0.
        switch (this.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Returns the smaller of the two sensor-to-preview ratios. When orientation equals 1 the axes
     * are crossed. Example: sensor (1080,2160), preview (1920,1440) gives min(1080/1440,
     * 2160/1920) = 0.75.
     */
    public final float getPreviewAspectRatio() {
        if (AppConfig.orientation.equals(1)) {
            float p = (float) this.sensorSize.first / this.previewSize.second;
            float l = (float) this.sensorSize.second / this.previewSize.first;
            if(l < p) {
                return l;
            }
            else {
                return p;
            }
        }
        else {
            float p = (float) this.sensorSize.second / this.previewSize.second;
            float l = (float) this.sensorSize.first / this.previewSize.first;
            if(l < p) {
                return l;
            }
            else {
                return p;
            }
        }
    }

    /**
     * Sets the torch mode.
     * @param flash false turns the torch on; true turns it off.
     */
    public void setFlash(boolean flash) {
        // The state is stored even without a camera, so openCamera can apply it later.
        this.torchOff = flash;
        if (this.camera != null) {
            try {
                final Camera.Parameters params = this.camera.getParameters();
                if (params != null) {
                    String flashMode = params.getFlashMode();
                    // A camera reporting no flash mode is left unchanged, and driver errors are
                    // only printed.
                    if (flashMode != null) {
                        if (!flash)
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        else
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                        this.camera.setParameters(params);
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void openCamera(SurfaceTexture surfaceTexture) {
        AppUtil.useSavedCamera(this);
        Map<String, Object> info = new HashMap<>();
        final Camera.CameraInfo ci = new Camera.CameraInfo();
        int n = Camera.getNumberOfCameras();

        int tcid = 0;
        {
            // When AppUtil.useSavedCamera returns false, the first camera whose facing equals
            // cameraId is chosen. Otherwise cameraId is used directly as the index.
            if (!AppUtil.useSavedCamera(this)) {
                for (tcid = 0; tcid < n; ++tcid) {
                    Camera.getCameraInfo(tcid, ci);
                    if (ci.facing == cameraId) {
                        break;
                    }
                }
                // no camera faces the wanted way: take the other one
                if (tcid >= n) {
                    // For example, if no camera reports facing 1, index 0 is opened.
                    if (cameraId == 1)
                        tcid = 0;
                    else
                        tcid = 1;
                }
            }
            else {
                tcid = cameraId;
            }
        }

        cameraId = tcid;

        try {
            this.camera = Camera.open(cameraId);
        }
        catch(Exception e) {
            String m = e.getMessage();


            // After a failed open, the other of indices 0 and 1 is tried once. A second failure is
            // swallowed and handled by the null check below.
            if(this.camera == null) {
                {
                    if (cameraId == 0)
                        tcid = 1;
                    else
                        tcid = 0;
                }

                cameraId = tcid;

                try {
                    this.camera = Camera.open(cameraId);
                }
                catch(Exception e1) {

                }
            }
        }

        // With no camera, a toast is shown, RESULT_CANCELED is reported to the application and the
        // activity finishes.
        if(this.camera == null) {
            Toast.makeText(this, ResourceUtils.getStringByName(this, "cannot_find_camera"), Toast.LENGTH_SHORT).show();
            ((MainApplication)this.getApplication()).dispatchResult(this.getClass(), RESULT_CANCELED, null);
            this.finish();
            return;
        }

        info.put("camera_id", cameraId);

        // Sensor orientation is set here rather than read from CameraInfo. It is 90 for the back
        // camera and 270 for the front when AppConfig.orientation is 1, and 0 otherwise; any other
        // index keeps the previous value.
        if(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (AppConfig.orientation.equals(1)) {
                this.sensorOrientation = 90;
            }
            else {
                this.sensorOrientation = 0;
            }
        }
        else if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (AppConfig.orientation.equals(1)) {
                this.sensorOrientation = 270;
            }
            else {
                this.sensorOrientation = 0;
            }
        }

        // A negative difference is replaced by its absolute value. For example, a front camera at
        // 0 with display rotation 90 becomes 90, and the stored sensor_orientation is then 90 - 90
        // = 0.
        if(this.sensorOrientation - this.getDisplayRotation() < 0) {
            this.sensorOrientation = Math.abs(this.sensorOrientation - this.getDisplayRotation());
        }

        info.put("sensor_orientation", this.sensorOrientation - this.getDisplayRotation());
        info.put("screen_orientation", this.getDisplayRotation());
        int p = this.getDisplayRotation();
        p = Defaults.DEFAULT_CODE;

        this.camera.enableShutterSound(false);

        try {
            this.sensorSize = AppUtil.getSensorSize(this);

            final Camera.Parameters ps = this.camera.getParameters();
            if (ps.isZoomSupported()) {
                int maxZoom = ps.getMaxZoom();
                maxZoom = 0;
            }

            // Only sizes whose height/width lies within 0.1 of 0.75 are kept. A 4:3 size such as
            // 1440x1080 passes, while a 16:9 size such as 1920x1080 (0.5625) does not.
            final float targetAspect = 0.75f;
            List<IntPair> pictureSizes = filterSizesByAspect(ps.getSupportedPictureSizes(), targetAspect);
            List<IntPair> previewSizes = filterSizesByAspect(ps.getSupportedPreviewSizes(), targetAspect);
            // Preview height must fall in 600..1900 and picture height in 1900..2600. Because the
            // lists are sorted tallest first, the tallest size in range is taken.
            this.previewSize = chooseOptimalSize(previewSizes, 600, 1900);

            boolean forceSizes = AppUtil.isDevice(1) || AppUtil.isDevice(2)  || AppUtil.isDevice(3)
                    || AppUtil.isDevice(4) || AppUtil.isDevice(5);

            IntPair pictureSize = chooseOptimalSize(pictureSizes, 1900, 2600);

            // On the five listed devices, fixed sizes replace the chosen ones.
            if(forceSizes) {
                this.previewSize = new IntPair(2064, 1548);
                pictureSize = new IntPair(3264, 2448);
            }

            ps.setPictureSize(pictureSize.first, pictureSize.second);
            ps.setPreviewSize(this.previewSize.first, this.previewSize.second);

            int disOrientation = 0;
            {
                if (AppConfig.orientation.equals(1)) {
                    disOrientation = 90;
                }
                else {
                    disOrientation = 0;
                }
            }

            // AppUtil.isDevice(6) adds a further 180 degrees, so 90 becomes 270.
            if(AppUtil.isDevice(6)) {
                disOrientation += 180;
            }

            int flags = disOrientation;
            flags = this.previewSize.first;

            try {
                this.camera.setParameters(ps);
            }
            catch (Exception e) {
                String m = e.getMessage();

                {
                    this.previewSize = chooseOptimalSize(previewSizes, 600, 1900);
                    pictureSize = chooseOptimalSize(pictureSizes, 1900, 2500);
                }

                ps.setPictureSize(pictureSize.first, pictureSize.second);
                ps.setPreviewSize(this.previewSize.first, this.previewSize.second);
                this.camera.setParameters(ps);
            }

            info.put("display_orientation", disOrientation);
            this.camera.setDisplayOrientation(disOrientation);
            this.previewAspect = this.getPreviewAspectRatio();
            int i = this.sensorSize.first;
            i = this.previewSize.first;

            ViewGroup.LayoutParams lp = this.textureView.getLayoutParams();
            // Layout params may hold MATCH_PARENT or WRAP_CONTENT rather than pixel sizes.
            this.layoutSize = new IntPair(lp.width, lp.height);

            // The camera id and orientations collected in info are stored and saved through
            // ConfigManager.
            ConfigManager.put(true, "camera_info", info);
            ConfigManager.save(true);

            // On device 1 the preview is mirrored horizontally: x is scaled by -1, then shifted
            // right by the layout width to bring it back into view.
            if(AppUtil.isDevice(1)) {
                ps.flatten();
                Matrix mx = this.textureView.getTransform(new Matrix());
                mx.setScale(-1, 1);
                mx.postTranslate(this.layoutSize.first, 0);
                this.textureView.setTransform(mx);
            }

            // A texture passed in from the surface listener is used as given. Otherwise the view's
            // own texture is used, and rgbBytes is cleared so the next frame reallocates it.
            if(surfaceTexture != null) {
                this.camera.setPreviewTexture(surfaceTexture);
            }
            else {
                this.camera.setPreviewTexture(this.textureView.getSurfaceTexture());
                this.rgbBytes = null;
            }
        }
        catch(Exception e) {
            String m = e.getMessage();
            // a camera that could not be set up is released and no longer used
            this.camera.release();
            this.camera = null;
            return;
        }

        // With a buffered callback, frames arrive only while a buffer is queued. One buffer is
        // added here and postInferenceCallback gives it back after each frame.
        this.camera.setPreviewCallbackWithBuffer(this);
        Camera.Size s = this.camera.getParameters().getPreviewSize();
        int height = s.height;
        int width = s.width;
        // reading ImageUtils.a initializes the ImageUtils class
        Object imageUtilsField = ImageUtils.a;
        // YUV420 frame: full-size luma plane plus half-size chroma planes
        int halfHeight = (height + 1) / 2;
        // Example for 1440x1080: 1440*1080 + 720*540*2 = 1555200 + 777600 = 2332800 bytes.
        this.camera.addCallbackBuffer(new byte[(width + 1) / 2 * halfHeight * 2 + height * width]);

        // Zero ratios make the texture view fill its full measured size.
        this.textureView.ratioWidth = 0;
        this.textureView.ratioHeight = 0;
        this.textureView.requestLayout();
        // Reapplies the remembered torch state to the new camera before the preview starts.
        this.setFlash(this.torchOff);
        this.camera.startPreview();
    }

    public final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height) {
                    String tag = TAG;
                    tag = TAG;
                    // Opens the camera with the texture that has just become available.
                    openCamera(texture);
                }

                @Override
                public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
                    // Returning true lets the view release the texture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(final SurfaceTexture texture) {

                }
            };

    /**
     * Converts each Camera.Size to IntPair(width, height), keeps only sizes near the aspect ratio
     * and sorts them by height, tallest first.
     */
    public final List<IntPair> filterSizesByAspect(List<Camera.Size> sizes, final float aspectRatio) {
        final List<IntPair> out = new ArrayList<IntPair>();
        for (final Camera.Size s : sizes) {
            final int w = s.width;
            final int h = s.height;

            float ar = (float)h / w;
            if(Math.abs(ar - aspectRatio) > 0.1) {
                continue;
            }

            out.add(new IntPair(w, h));
        }

        Collections.sort(out, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                IntPair ps1 = (IntPair) o1;
                IntPair ps2 = (IntPair) o2;
                int s1 = ps1.second;
                int s2 = ps2.second;
                // Larger heights sort first. On equal heights, the narrower width is placed first.
                if (s1 >= s2) {
                    if (s1 == s2) {
                        float ar1 = (float) s1 / ps1.first;
                        float ar2 = (float) s2 / ps2.first;
                        if (ar1 < ar2) {
                            return 1;
                        }
                    }
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        return out;
    }

    /**
     * Returns the first size whose height lies in from..to inclusive. If none qualifies it returns
     * the first size overall, and it returns null when the list is empty.
     */
    public final IntPair chooseOptimalSize(List<IntPair> sizes, int from, int to) {
        final List<IntPair> l = new ArrayList<IntPair>();

        for (final IntPair ps : sizes) {
            int s = ps.second;
            if(s >= from && s <= to) {
                l.add(ps);
            }
        }

        IntPair ps = null;
        if(sizes.size() == 0) {
            return null;
        }
        else if(l.size() == 0) {
            ps = sizes.get(0);
        }
        else {
            ps = l.get(0);
        }

        int s = ps.second;
        return ps;
    }

    /** Callback for android.hardware.Camera API */
    @Override
    @SuppressLint("NewApi")
    public void onPreviewFrame(final byte[] bytes, final Camera camera) {
        // A frame arriving while another is still being processed is skipped.
        if (computingFrame) {
            return;
        }

        try {
            // Initialize the storage bitmaps once when the resolution is known.
            if (rgbBytes == null) {
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                previewHeight = previewSize.height;
                previewWidth = previewSize.width;
                rgbBytes = new int[previewWidth * previewHeight];

                // Called each time rgbBytes is allocated, before that frame's processImage call.
                onPreviewSizeChosen(new IntPair(previewWidth, previewHeight), sensorOrientation);
            }
        } catch (final Exception e) {
            // If the size cannot be read, the frame is skipped and computingFrame stays false.
            return;
        }

        computingFrame = true;

        yuvBytes[0] = bytes;

        // The buffer goes back to the camera only when the subclass runs this. Until then, no
        // further frames arrive.
        postInferenceCallback = new Runnable() {
            @Override
            public void run() {
                camera.addCallbackBuffer(bytes);
                computingFrame = false;
            }
        };

        processImage();
    }

    /**
     * Receives the preview width and height together with the sensorOrientation computed in
     * openCamera.
     */
    public abstract void onPreviewSizeChosen(IntPair previewSize, int rotation);

    public abstract void processImage();

}
