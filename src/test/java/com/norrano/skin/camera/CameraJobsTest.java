package com.norrano.skin.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;

import com.norrano.skin.R;
import com.norrano.skin.Screens;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.MainApplication;
import com.norrano.skin.ui.activity.CameraActivity;
import com.norrano.skin.ui.activity.MainActivity;
import com.norrano.skin.ui.activity.WebActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.image.loader.StringPair;
import app.skin.core.event.AnalysisEvent;
import app.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The capture screen as the kiosk runs it: Robolectric's camera shadow stands in for the camera and hands each
 * shot a real JPEG, the model comes from the device settings file, the lights are GPIO value files (models 1-5)
 * or a serial device file (model 6), and the stand-in server takes the uploads and the analysis.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class, shadows = CameraJobsTest.JpegCamera.class)
public class CameraJobsTest {

    /** The camera shadow, but a shot delivers a JPEG as a real camera does; it notes the lit pins at each shot. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] jpeg;
        static File gpio;
        static final List<String> lit = new CopyOnWriteArrayList<>();
        @RealObject
        Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
            String on = "";
            for (int pin = 0; pin < 8; pin++) {
                on += "0".equals(pin(pin)) ? pin : "";
            }
            lit.add(on);
            shutter.onShutter();
            jpg.onPictureTaken(jpeg, real);
        }
    }

    private CameraActivity screen;
    private org.robolectric.android.controller.ActivityController<CameraActivity> controller;
    private volatile AnalysisEvent event;
    private Object[] result;

    @Subscribe
    public void onEvent(AnalysisEvent e) {
        event = e;
    }

    @After
    public void reset() {
        CameraActivity.photoCount = 8;
        AppConfig.channel = "default";
        AppConfig.locale = Locale.CHINA;
        StandInApplication.server.config.put("reportcountdown", "false");
        System.clearProperty("serialport.dir");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Opens the screen on the given model, the camera's surface comes up and the first preview frame arrives. */
    private CameraActivity open(int model) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JpegCamera.jpeg = out.toByteArray();
        File settings = new File(FileUtils.getRootDir(), "device.properties");
        File gpio = JpegCamera.gpio = new File(settings.getParentFile(), "gpio");
        for (int pin = 0; pin < 8; pin++) {
            new File(gpio, "gpio" + pin).mkdirs();
        }
        JpegCamera.lit.clear();
        try (FileWriter w = new FileWriter(settings)) {
            w.write("model=" + model + "\ngpio_dir=" + gpio.getAbsolutePath() + "\n");
        }
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("customer_id", "c1");
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        screen = controller.get();
        screen.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        shadowOf(screen.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        screen.delayScale = 0.1f;
        Screens.waitFor(() -> false, 300);
        return screen;
    }

    private static String pin(int pin) {
        File value = new File(JpegCamera.gpio, "gpio" + pin + "/value");
        try {
            return value.exists() ? new String(Files.readAllBytes(value.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Screens.waitFor(() -> false, 300);
    }

    /** Registers for the screen's result the way the web bridge does (MainApplication's request tables). */
    private void waitForResult() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.activityResultCallbacks.put(7, (code, resultCode, data) -> result = new Object[]{resultCode, data});
        app.requestCodes.put(CameraActivity.class, 7);
    }

    // C1: title, voice switch stored, flash switch (torch and lights), Enter takes a shot, home leaves for the home
    // screen.
    @Test
    public void captureScreen() throws Exception {
        open(1);
        assertTrue(Screens.texts(screen).contains("Skin Analysis"));
        assertEquals("0", pin(3));
        click(R.id.voice_view);
        assertEquals("true", ConfigManager.get(false, "voice_off"));
        assertEquals("Voice off", ((android.widget.TextView) screen.findViewById(R.id.voice_view)).getText().toString());
        click(R.id.flash_view);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, screen.camera.getParameters().getFlashMode());
        assertEquals("1", pin(3));
        click(R.id.flash_view);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, screen.camera.getParameters().getFlashMode());
        assertEquals("0", pin(3));
        screen.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(Screens.waitFor(() -> screen.localPaths.containsKey("image"), 10000));
        click(R.id.home_btn);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // C2: one shot per light step, each saved turned by the camera's orientation and uploaded; the analysis is
    // submitted and polled, the result event posted, the report opened and the image handed back to the opener.
    @Test
    public void captureRound() throws Exception {
        EventBus.getDefault().register(this);
        waitForResult();
        open(1);
        click(R.id.take_view);
        assertTrue(Screens.waitFor(() -> screen.isFinishing(), 30000));
        assertEquals("[3, 2, 4, 7, 5, 6, 0, 3]", JpegCamera.lit.toString());
        for (int pin = 0; pin < 8; pin++) {
            assertEquals(pin == 1 ? "" : "1", pin(pin));
        }
        assertEquals(7, screen.resultPaths.size());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(screen.localPaths.get("image_uv"), bounds);
        boolean turned = (screen.sensorOrientation - screen.getDisplayRotation()) % 180 != 0;
        assertEquals(turned ? 48 : 64, bounds.outWidth);
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("/zmskinweb/#/yxcj?orderid=" + screen.orderId, report.getStringExtra("url"));
        assertEquals(10, event.type);
        assertEquals(screen.resultPaths, event.params);
        assertEquals(-1, result[0]);
        assertEquals(screen.localPaths.get("image"), ((StringPair) ((Map) result[1]).get("image")).first);
    }

    // C5: model 2 lights its own pin at each step and submits once its 6 distinct images (photoCount - 2) are in.
    @Test
    public void model2Round() throws Exception {
        open(2);
        click(R.id.take_view);
        assertTrue(Screens.waitFor(() -> screen.isFinishing(), 30000));
        assertEquals("[2, 0, 3, 1, 5, 4, 2, 0]", JpegCamera.lit.toString());
        assertEquals(6, screen.resultPaths.size());
    }

    // C3: on zmskin_leshen with reportcountdown "true" from the server, a finished analysis counts the report down
    // instead of opening it; skip leaves for the home screen.
    @Test
    public void reportCountdown() throws Exception {
        AppConfig.channel = "zmskin_leshen";
        StandInApplication.server.config.put("reportcountdown", "true");
        open(1);
        assertTrue(Screens.waitFor(() -> "true".equals(screen.autoRun), 10000));
        click(R.id.take_view);
        assertTrue(Screens.waitFor(() -> screen.reportProgressText.getVisibility() == View.VISIBLE, 30000));
        Screens.waitFor(() -> false, 3000);
        assertTrue(screen.reportProgressText.getText().toString().matches("Generating the report \\d+%"));
        assertTrue(screen.reportProgressBar.getProgress() > 0);
        assertEquals("Skip", screen.nextBtn.getText().toString());
        assertFalse(screen.isFinishing());
        click(R.id.next_btn);
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    // C4: the prompts play from the assets of the current language, and not at all once voice is off.
    @Test
    public void voicePrompts() throws Exception {
        AppConfig.locale = Locale.ENGLISH;
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(1);
        assertEquals("remind", screen.voicePlayer.source);
        long asset = screen.getAssets().openFd("audio/en/remind.mp3").getStartOffset();
        assertEquals(DataSource.toDataSource("asset@" + asset), shadowOf(screen.voicePlayer.mediaPlayer).getDataSource());
        click(R.id.take_view);
        assertTrue(Screens.waitFor(() -> "action".equals(screen.voicePlayer.source), 10000));
        click(R.id.voice_view);
        assertTrue(Screens.waitFor(() -> screen.processLayout.getVisibility() == View.VISIBLE, 30000));
        Screens.waitFor(() -> false, 300);
        assertEquals("action", screen.voicePlayer.source);
    }

    // C5: model 6 opens the serial light board, sends each step's light command (the code's token, undecoded),
    // keeps a heartbeat while open and switches the light off and closes the port on leaving (no handle left on it).
    @Test
    public void serialLights() throws Exception {
        File dir = Files.createTempDirectory("tty").toFile();
        File board = new File(dir, "ttyS4");
        board.createNewFile();
        System.setProperty("serialport.dir", dir.getAbsolutePath());
        open(6);
        click(R.id.take_view);
        assertTrue(Screens.waitFor(() -> screen.processLayout.getVisibility() == View.VISIBLE, 30000));
        String sent = new String(Files.readAllBytes(board.toPath()), StandardCharsets.US_ASCII);
        String[] steps = {"58382D30E5572A5FC1E4141E57102D6D", "A0596215F5C8170E7B2AB9863DCF8DE1",
                "3DB0FAB691F8470E52C4DE3CFA8BBCF7", "2F009D1C53D4BEB4BFC6D5276DB5D471", "A2FF176162F4499F81560410F7D7C0E0"};
        int at = 0;
        for (String step : steps) {
            at = sent.indexOf(step + "60%\n\r", at);
            assertTrue(step, at >= 0);
        }
        assertTrue(sent.contains("460C074180BDBF82745A92AEE95A7C29\n\r"));
        assertTrue(sent.contains("4729215C573B38FD3443AC9C020D39EA\n\r"));
        assertEquals(5, screen.resultPaths.size());
        assertEquals(2, handles(board));
        controller.pause().stop().destroy();
        long closed = board.length();
        assertTrue(new String(Files.readAllBytes(board.toPath()), StandardCharsets.US_ASCII)
                .endsWith("4729215C573B38FD3443AC9C020D39EA\n\r"));
        Screens.waitFor(() -> false, 5000);
        assertEquals(closed, board.length());
        assertEquals(0, handles(board));
    }

    /** The open handles this process holds on the file. */
    private static int handles(File file) throws java.io.IOException {
        int handles = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            handles += fd.getCanonicalPath().equals(file.getCanonicalPath()) ? 1 : 0;
        }
        return handles;
    }

    // An analysis the server fails with 21001 shows its message and the take-again button, which starts a fresh
    // round with a new order.
    @Test
    public void analysisErrorOffersAFreshRound() throws Exception {
        open(1);
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(
                StandInApplication.server.baseUrl() + "/skinSrv/analysis/detect/1159661595967").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("customer_id=c1".getBytes(StandardCharsets.UTF_8));
        String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        long order = com.alibaba.fastjson.JSON.parseObject(answer).getLongValue("orderid");
        screen.orderId = order;
        screen.queryOrderStatus(order);
        Screens.waitFor(() -> false, 500);
        screen.queryOrderStatus(order);
        assertTrue(Screens.waitFor(() -> screen.nextBtn.getVisibility() == View.VISIBLE, 10000));
        assertEquals(screen.getString(R.string.error_21001), screen.tipsTv.getText().toString());
        assertEquals(screen.getString(R.string.top_back_home), screen.nextBtn.getText().toString());
        assertEquals(-1, screen.orderId);
        click(R.id.next_btn);
        assertEquals(View.VISIBLE, screen.textureView.getVisibility());
        assertEquals(screen.getString(R.string.capture_prompt), screen.tipsTv.getText().toString());
        assertFalse(screen.isFinishing());
    }

    // BACK answers the opener with a cancel and closes the screen.
    @Test
    public void backCancels() throws Exception {
        waitForResult();
        open(1);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, result[0]);
        assertTrue(screen.isFinishing());
    }

    // Every language the app offers has its three prompts ("zh" serves every zh-* language).
    @Test
    public void everyLanguageHasItsPrompts() throws Exception {
        for (String language : AppConfig.supportedLanguages) {
            for (String script : new String[]{"remind", "action", "success"}) {
                RuntimeEnvironment.getApplication().getAssets()
                        .openFd("audio/" + (language.startsWith("zh") ? "zh" : language) + "/" + script + ".mp3");
            }
        }
    }
}
