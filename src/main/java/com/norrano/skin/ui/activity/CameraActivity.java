/*
 * Runs a timed multi-light skin capture on a camera preview, then uploads the shots and drives a
 * server analysis until a result screen appears. A tap or Enter calls startCapture, which lights
 * step 0 and schedules a picture. Each onPictureTaken switches on the next light, schedules the
 * next shot and saves the frame through SaveImageTask, whose path goes to uploadFile. After the
 * last shot, a one-second CaptureTask resends failed uploads, waits for enough server paths, calls
 * submitAnalysis once and then polls queryOrderStatus. Lights and shots run on cameraHandler, and
 * view changes go through mainHandler and ResultRunnable.
 */
package com.norrano.skin.ui.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.norrano.skin.R;
import com.garnetro.serialportlibrary.control.LightManager;
import com.garnetro.serialportlibrary.control.LightType;
import com.serenegiant.usb.HandlerThreadHandler;
import com.norrano.skin.ui.MainApplication;
import com.norrano.skin.ui.activity.camera.AutoFitTextureView;
import com.norrano.skin.ui.activity.camera.BaseCameraActivity;
import com.norrano.skin.ui.widget.CircleProgressView;

import app.common.base.util.AppUtil;
import app.config.ConfigManager;
import app.skin.core.event.AnalysisEvent;
import app.image.loader.StringPair;
import app.model.IntPair;
import app.net.http.HttpClient;
import app.webview.MessageHandler;
import app.ui.callback.CameraCancelTask;
import app.ui.callback.CameraCountdownTask;
import app.ui.callback.CameraProgressUpdater;
import app.ui.callback.CameraShutterCallback;
import app.ui.callback.PictureTakenCallback;
import app.ui.callback.ReportConfigFetcher;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.AudioPlayer;
import app.util.ResourceUtils;
import app.brabevik.codec.Md5Hasher;
import app.fileutil.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public class CameraActivity extends BaseCameraActivity implements View.OnClickListener {
    public static final String TAG = CameraActivity.class.getName();
    /**
     * Number of shots in one sequence and the upper bound of valid setLight steps. It is static,
     * so the value 5 that onCreate sets for device 6 stays for every later instance in the same
     * process.
     */
    public static Integer photoCount = 8;

    @BindView(R.id.camera_layout)
    public LinearLayout cameraLayout;
    @BindView(R.id.progress_tv)
    public TextView progressTv;
    @BindView(R.id.next_btn)
    public Button nextBtn;
    @BindView(R.id.progress_view)
    public CircleProgressView progressView;
    @BindView(R.id.report_progress_bar)
    public ProgressBar reportProgressBar;
    @BindView(R.id.report_progress_tv)
    public TextView reportProgressText;
    @BindView(R.id.tips_tv)
    public TextView tipsTv;
    @BindView(R.id.title_text)
    public TextView mTitleText;
    @BindView(R.id.flash_view)
    public TextView mFlashView;
    @BindView(R.id.voice_view)
    public TextView mVoiceView;
    @BindView(R.id.take_view)
    public TextView mTakeView;
    @BindView(R.id.home_btn)
    public ImageView mHomeBtn;
    @BindView(R.id.back_btn)
    public ImageView mBackBtn;
    @BindView(R.id.bottom_layout)
    public FrameLayout bottomLayout;
    @BindView(R.id.process_layout)
    public LinearLayout processLayout;
    @BindView(R.id.logo_iv)
    public ImageView logoIv;
    @BindView(R.id.tmp_iv)
    public ImageView tmpIv;

    @BindView(R.id.texture)
    public AutoFitTextureView textureView;

    /**
     * Preview rotation relative to the display, set in onPreviewSizeChosen as the given rotation
     * minus the display rotation.
     */
    public Integer cameraOrientation;
    /**
     * Counts preview frames handled by processImage.
     */
    public long tickCount = 0;
    //声音开关
    public Boolean voiceOff = false;
    /**
     * Toggled by the flash button; it picks the icon in updateFlashView and whether the step-0
     * light is switched back on.
     */
    public Boolean flashOff = false;

    /**
     * Only the exact string "true" makes onCreate, and a finished order on one channel, open the
     * report countdown directly.
     */
    public String autoRun = "false";
    /**
     * Maximum of reportProgressBar; updateReportProgress divides by the same 600.
     */
    public int progressMax = 600;
    /**
     * Built with the no-argument constructor while the activity is constructed, so timeoutRunnable
     * runs on the looper of the thread that created the activity.
     */
    public Handler timerHandler = new Handler();
    /**
     * The report countdown posted by startReport; backToMain and the skip path remove it before
     * leaving.
     */
    public Runnable timeoutRunnable;
    /**
     * Non-null while CaptureTask is scheduled. startCaptureTimer refuses to start while it is set,
     * so every path that stops the loop must also set it back to null.
     */
    public Timer captureTimer;
    public TimerTask captureTask;

    //结果图片
    public Map<String, String> resultPaths = new HashMap<>();
    //结果图片
    public Map<String, String> localPaths = new HashMap<>();

    /**
     * Set at the start of onPictureTaken so a duplicate picture callback is dropped;
     * scheduleCapture clears it just before the next takePicture.
     */
    public Boolean capturing = false;

    /**
     * Uploads sent but not yet answered; CaptureTask submits nothing while this is above zero.
     */
    public Integer pendingUploads = 0;
    Map<String, String> tagResult = new HashMap<>();
    /**
     * Failed uploads waiting for a resend; CaptureTask takes one per tick.
     */
    public ConcurrentLinkedQueue<PendingUpload> uploadQueue = new ConcurrentLinkedQueue<>();
    public Boolean busy = false;
    /**
     * Image type for each capture step, indexed by captureIndex; the same string is the upload tag
     * and the file-name suffix. A repeated type such as "image" at steps 0 and 7 writes to the
     * same file name, and its second upload is skipped because the tag is already in pendingKeys.
     */
    public String[] imageTypes = new String[]{"image", "image_uv", "image_positive", "image_woods", "image_negative", "image_blue", "image_red", "image"};
    /**
     * GPIO pin for each capture step, paired index by index with imageTypes; onCreate replaces
     * both tables per device.
     */
    public int[] lightPins = new int[]{3, 5, 2, 4, 7, 6, 0, 3};
    /**
     * When non-null (device 6 only), setLight drives these serial lights instead of lightPins.
     */
    public LightType[] lightTypes = null;
    /**
     * Step of the shot being taken next. 0 marks the first shot of a sequence, and the index wraps
     * back to 0 after the last shot.
     */
    public Integer captureIndex = 0;
    /**
     * Together with timeoutSeconds this sets the wait limit: 60 × 5 = 300 one-second ticks, about
     * five minutes.
     */
    public int maxWaitFactor = 5;
    public float timeoutSeconds = 60.0f;
    /**
     * Ticks counted by CaptureTask; cleared when the user retries or starts a new sequence.
     */
    public float elapsedSeconds = 0.0f;
    /**
     * Lets startCapture begin only one sequence even after repeated taps; cleared once the last
     * shot switches to the progress screen.
     */
    public boolean pictureStarted = false;
    /**
     * Tags already sent. uploadFile and uploadBytes ignore a second request for a tag in this set
     * until CaptureTask removes it for a resend.
     */
    public Set<String> pendingKeys = new HashSet<>();
    /**
     * Folder part of every file path in one sequence; replaced at the first shot with the pattern
     * yyyy-MM-dd/HHmmss.
     */
    public String saveDir = "2020-08-22/124429";
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.CHINA);
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Receives view updates posted from the camera, timer and network threads.
     */
    public MessageHandler mainHandler;
    /**
     * Runs on syncThread; light switching and takePicture calls are queued here so they run one
     * after another.
     */
    public Handler cameraHandler;
    public HandlerThread syncThread;
    /**
     * Only launches SaveImageTask; the decoding itself runs in the task's background step.
     */
    public Handler uploadHandler;


    /**
     * Each preview frame adds one to tickCount and then runs postInferenceCallback when the base
     * class has set one.
     */
    @Override
    public void processImage() {
        ++tickCount;
        if (postInferenceCallback != null) {
            postInferenceCallback.run();
        }
    }


    /**
     * Posts a ResultRunnable that shows the final message and the next button; type 2 offers the
     * way home, type 1 a new analysis.
     */
    public final void showResult(final int progressRes, final int tipsRes, final int type) {
        mainHandler.post(new ResultRunnable(this, progressRes, tipsRes, type));
    }

    /**
     * Static form of showResult for callbacks that hold only the activity.
     */
    public static void postResult(CameraActivity activity, int progressRes, int tipsRes, int type) {
        activity.mainHandler.post(new ResultRunnable(activity, progressRes, tipsRes, type));
    }


    /**
     * Stores the preview size, plays the reminder prompt and switches on the step-0 light on the
     * camera thread. On device 6 the same command is sent again after 1, 2 and 3 seconds.
     */
    @Override
    public void onPreviewSizeChosen(final IntPair size, final int rotation) {
        final float textSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        previewWidth = size.first;
        previewHeight = size.second;

        // E.g. a rotation of 90 on a display at rotation 0 gives 90.
        cameraOrientation = rotation - getDisplayRotation();

        String.format(" debug xxx: %d  %d", rotation, getDisplayRotation());

        String.format(" debug xxx sensorOrientation " + cameraOrientation);

        String.format("Camera orientation relative to screen canvas: %d", cameraOrientation);

        String.format("Initializing at size %dx%d", previewWidth, previewHeight);

        int var = cameraOrientation % 180;
        playVoicePrompt("remind", false);
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                setLight(0);
            }
        });

        if (AppUtil.isDevice(6)) {
            cameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLight(0);
                }
            }, 1000L);
            cameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLight(0);
                }
            }, 2000L);
            cameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLight(0);
                }
            }, 3000L);
        }
    }


    /**
     * Handles one JPEG frame: advances the sequence to its next step, then queues the frame for
     * saving and upload. It holds the activity lock, the same lock CaptureTask and onDestroy take.
     */
    public final synchronized void onPictureTaken(final byte[] bytes) {
        // A second callback for the same shot arrives while capturing is still true and is
        // dropped; the flag is cleared only right before the next takePicture.
        if (capturing) {
            return;
        }
        capturing = true;
        //第一张拍摄后记录时间
        if (captureIndex == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                }
            });
            // All shots of one sequence share this folder and differ only in their type suffix.
            Date date = new Date();
            saveDir = dateFormat.format(date) + File.separator + timeFormat.format(date);
        }
        // Read before captureIndex moves, so the saved file carries the type of the shot just
        // taken.
        final String imageType = imageTypes[captureIndex];

        // Last step: with photoCount 8 that is index 7, the eighth shot; with device 6's 5 it is
        // index 4.
        if (captureIndex >= photoCount - 1) {
            captureIndex = 0;
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    // photoCount lies outside the valid step range, so setLight switches every
                    // light off.
                    setLight(photoCount);
                    setFlash(true);
                }
            });
            // Starts the one-second loop that resends uploads and then submits the analysis.
            startCaptureTimer();
            // One second later the preview is hidden and the progress screen shown; pictureStarted
            // is cleared here so a later tap can begin a new sequence.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        playVoicePrompt("success", true);
                        cameraLayout.setVisibility(View.INVISIBLE);
                        textureView.setVisibility(View.INVISIBLE);
                        bottomLayout.setVisibility(View.INVISIBLE);
                        processLayout.setVisibility(View.VISIBLE);
                        progressTv.setText("0%");
                        pictureStarted = false;
                        cameraHandler.postDelayed(new CameraCancelTask(CameraActivity.this), 1000);
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        } else {
            // The next light goes on at once, so it has the whole delay below to settle before its
            // shot.
            captureIndex++;
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    setLight(captureIndex);
                }
            });

            final String nextType = imageTypes[captureIndex];
            // Delay before the next shot in ms, chosen by the type about to be shot: image_uv
            // first gets 1.4 and then 2.5, so 2500; image_positive and image_woods 1400;
            // image_negative 1300; others 1000; each times delayScale. Device 6 always uses 2000.
            float scale = 1f;
            if ("image_uv".equals(nextType) || "image_positive".equals(nextType) || "image_woods".equals(nextType)) {
                scale = 1.4f;
            }
            if ("image_uv".equals(nextType)) {
                scale = 2.5f;
            }
            if ("image_negative".equals(nextType)) {
                scale = 1.3f;
            }
            scheduleCapture((int) (1000 * (AppUtil.isDevice(6) ? 2.0f : scale) * delayScale), true);
        }

        // The upload thread only launches the task; decoding and JPEG writing run in AsyncTask's
        // background step, away from the camera thread.
        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                SaveImageTask saveImageTask = new SaveImageTask(imageType);
                saveImageTask.execute(bytes);
            }
        });
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.home_btn) {
            Intent intent = new Intent();
            intent.setClass(CameraActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.voice_view) {
            // Turning voice off also stops a prompt that is still playing.
            if (voiceOff) {
                voiceOff = false;
            } else {
                voiceOff = true;
                AudioPlayer player = voicePlayer;
                if (player.playing) {
                    player.mediaPlayer.stop();
                    player.mediaPlayer.reset();
                    player.playing = false;
                }
            }
            updateVoiceView();
            // Stored as "true" or "false"; onCreate reads it back with Boolean.parseBoolean.
            ConfigManager.put(false, "voice_off", voiceOff.toString());
            ConfigManager.save(false);
        } else if (v.getId() == R.id.flash_view) {
            if (flashOff) {
                flashOff = false;
                setFlash(false);
            } else {
                flashOff = true;
                setFlash(true);
            }
            updateFlashView();
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    // flashOff set (torch off): all capture lights are off too (-1 is out of
                    // range). Cleared (torch on): the step-0 light comes back.
                    setLight(flashOff ? -1 : 0);
                }
            });
        } else if (v.getId() == R.id.take_view) {
            // Same entry point as the Enter key in onKeyUp.
            startCapture();
        } else if (v.getId() == R.id.next_btn && !clickLocked) {
            clickLocked = true;
            Integer type = (Integer) v.getTag();
            // Type 2 (an analysis error): clear every result of the last sequence and return to
            // the live preview for a fresh capture.
            if (type != null && type == 2) {
                // Old entries would otherwise count toward CaptureTask's thresholds and be sent
                // with the next sequence's form.
                resultPaths.clear();
                localPaths.clear();
                elapsedSeconds = 0;
                pendingKeys.clear();
                uploadQueue.clear();
                pendingUploads = 0;
                processLayout.setVisibility(View.INVISIBLE);
                textureView.setVisibility(View.VISIBLE);
                cameraLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                tipsTv.setVisibility(View.VISIBLE);
                tipsTv.setText(R.string.capture_prompt);
                nextBtn.setVisibility(View.INVISIBLE);
                capturing = false;
                // -1 makes the next loop submit a new analysis instead of polling the old order.
                orderId = -1;

                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLight(0);
                    }
                });
                playVoicePrompt("remind", false);

                mTakeView.requestFocus();

            } else if (type != null && type == 1) {
                // Type 1 (timeout or failed analysis): keep the shots and restart the wait loop.
                // ResultRunnable already set captureTimer to null, so startCaptureTimer creates a
                // new timer.
                tipsTv.setText(R.string.capture_prompt);
                nextBtn.setVisibility(View.INVISIBLE);
                elapsedSeconds = 0;
                startCaptureTimer();
            } else {
                // A null tag (the skip button from startReport): stop the countdown and go back to
                // the main screen.
                if (null != timerHandler && null != timeoutRunnable) {
                    timerHandler.removeCallbacks(timeoutRunnable);
                }
                backToMain();
            }
            clickLocked = false;
        }
    }


    /**
     * Picks the per-device light and type tables, wires the buttons, restores the voice setting,
     * starts the camera thread and clears old images on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the saved state is not restored
        super.onCreate(null);
        // Each branch sets imageTypes with lightPins, or on device 6 with lightTypes and
        // photoCount, so step i always uses the light at index i.
        if (AppUtil.isDevice(2)) {
            lightPins = new int[]{2, 0, 3, 1, 5, 4, 2, 0};
            // Three "image" entries give six distinct tags, which matches the photoCount - 2
            // threshold CaptureTask uses for devices 2, 3 and 4.
            imageTypes = new String[]{"image", "image_positive", "image_woods", "image_negative", "image_uv", "image_blue", "image", "image",};
        } else if (AppUtil.isDevice(3) || AppUtil.isDevice(4)) {
            lightPins = new int[]{0, 4, 5, 2, 1, 3, 0, 0};
            imageTypes = new String[]{"image", "image_positive", "image_uv", "image_woods", "image_negative", "image_blue", "image", "image",};
        } else if (AppUtil.isDevice(5)) {
            // Seven distinct tags here, matching the photoCount - 1 threshold for device 5.
            lightPins = new int[]{1, 2, 4, 7, 5, 6, 0, 1};
            imageTypes = new String[]{"image", "image_positive", "image_woods", "image_negative", "image_uv", "image_blue", "image_red", "image",};
        } else if (AppUtil.isDevice(6)) {
            // Five shots with five distinct tags; CaptureTask waits for all five on this device.
            imageTypes = new String[]{"image", "image_negative", "image_positive", "image_uv", "image_woods",};
            lightTypes = new LightType[]{LightType.WHITE_LIGHT, LightType.NEGATIVE_BIAS, LightType.POSITIVE_BIAS, LightType.UV, LightType.WOODS_LAMP};
            photoCount = 5;
        } else {
            imageTypes = new String[]{"image", "image_positive", "image_uv", "image_woods", "image_negative", "image_blue", "image_red", "image",};
            lightPins = new int[]{3, 2, 4, 7, 5, 6, 0, 3};
        }
        Intent intent = getIntent();
        voicePlayer = new AudioPlayer(this);
        mTitleText.setText(R.string.app_title);
        Drawable[] takeDrawables = mTakeView.getCompoundDrawables();
        // setCompoundDrawables uses the drawable bounds as set, so the top icon needs an explicit
        // 37 dp size.
        takeDrawables[1].setBounds(0, 0, AppUtil.dpToPx(this, 37), AppUtil.dpToPx(this, 37));
        mTakeView.setCompoundDrawables(takeDrawables[0], takeDrawables[1], takeDrawables[2], takeDrawables[3]);
        mFlashView.setOnClickListener(this);
        mVoiceView.setOnClickListener(this);
        mTakeView.setOnClickListener(this);
        mBackBtn.setVisibility(View.VISIBLE);
        mHomeBtn.setVisibility(View.VISIBLE);
        mHomeBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        tmpIv.setOnClickListener(this);
        mTakeView.requestFocus();
        logoIv.setImageResource((Integer) AppUtil.getMetaData(this, "APP_LOGO"));
        String customerID = intent.getStringExtra("customer_id");
        //获取可用摄像头数
        int cameraCount = Camera.getNumberOfCameras();
        //初始化Handler
        mainHandler = new MessageHandler();
        //更新语音状态
        String voiceOffStr = (String) ConfigManager.get(false, "voice_off");

        // A blank stored value keeps the default, voice on.
        if (!AppUtils.isBlank(voiceOffStr)) {
            voiceOff = Boolean.parseBoolean(voiceOffStr);
        }
        updateVoiceView();
        updateFlashView();

        // The camera thread: posts to cameraHandler run one after another on it, so light commands
        // and takePicture calls do not overlap.
        syncThread = new HandlerThread("syncHandlerThread");
        syncThread.start();
        cameraHandler = new Handler(syncThread.getLooper());
        //在子线程中执行一些异步事件
        uploadHandler = HandlerThreadHandler.createHandler(MainActivity.class.getName());

        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // The serial light controller is set up only on device 6 and before any light
                // command on this thread; setLight(-1) then switches every light off.
                if (AppUtil.isDevice(6)) {
                    lightManager = LightManager.getInstance();
                    lightManager.registerListener(null);
                    lightManager.initSerialPort();
                }
                setLight(-1);

                try {
                    // Removes images left by an earlier session; a failure is ignored.
                    FileUtils.deleteFile(new File(FileUtils.getImageDir()));
                } catch (Exception e) {
                }
            }
        });
        // This channel hides the voice, flash and home buttons.
        if ("zmskin_rizap".equals(AppConfig.channel)) {
            mVoiceView.setVisibility(View.GONE);
            mFlashView.setVisibility(View.GONE);
            mHomeBtn.setVisibility(View.GONE);
        }
        if (!AppUtil.isActivated(this)) {
            AppUtil.setActivated(this, true);
        }
        // With autoRun "true" the screen skips capture and shows the report countdown at once.
        if ("true".equals(autoRun)) {
            this.captureTimer = null;
            processLayout.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.INVISIBLE);
            cameraLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            progressTv.setText("100%");
            progressView.setProgress(50);
            startReport();
        }
    }

    /**
     * Stops the wait loop, switches lights off and releases the audio player and serial port. It
     * takes the activity lock, so a CaptureTask tick in progress finishes first.
     */
    @Override
    public synchronized void onDestroy() {
        if (captureTimer != null) {
            captureTimer.cancel();
            captureTimer = null;
        }
        if (captureTask != null) {
            captureTask.cancel();
            captureTask = null;
        }
        // Runs on the calling thread here rather than through cameraHandler.
        setLight(-1);
        ((MainApplication) getApplicationContext()).removeRequestCode(getClass());
        setFlash(true);
        uploadHandler = null;
        voicePlayer.release();
        voicePlayer = null;
        try {
            if (lightManager != null) {
                lightManager.shutdown();
            }

        } catch (Exception e) {
        }
        super.onDestroy();

    }


    /**
     * Back is handled by proceedChain with RESULT_CANCELED and consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            proceedChain(RESULT_CANCELED, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Enter starts a capture, like the take button.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            long currentTs = System.currentTimeMillis();
            startCapture();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * quitSafely lets cameraHandler's looper finish messages already due and then stop; anything
     * posted to cameraHandler later is not run, and the thread is created again only in onCreate.
     */
    @Override
    public void onPause() {
        if (null != syncThread) {
            syncThread.quitSafely();
        }
        syncThread = null;
        if (null != uploadHandler) {
            uploadHandler.removeCallbacksAndMessages(null);
        }
        if (null != uploadHandler) {
            uploadHandler.removeCallbacksAndMessages(null);
        }

        // Drops pending shots and light commands.
        cameraHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * While initialized is false, each resume queues ReportConfigFetcher on the camera thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!this.initialized) {
            cameraHandler.post(new ReportConfigFetcher(this,0));
        }
    }

    /**
     * Turns one captured JPEG into an upright file under the image folder and returns its path, or
     * null when nothing usable was written; onPostExecute then hands the path to uploadFile under
     * imageType.
     */
    public class SaveImageTask extends AsyncTask<byte[], String, String> {
        public String imageType;

        public SaveImageTask(final String imageType) {
            this.imageType = imageType;
        }

        @Override
        public String doInBackground(final byte[]... dataCaptured) {
            byte[] data = dataCaptured[0];
            Bitmap bitmap = null;
            Bitmap resetBitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix m = new Matrix();
                // Rotation is sensor orientation minus display rotation, e.g. 90 - 0 turns the
                // frame by 90 degrees.
                m.setRotate(sensorOrientation - getDisplayRotation());
                resetBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            } catch (Exception e) {
                // resetBitmap stays null
            } finally {
                if (bitmap != null) {
                    // The decoded original is freed once the rotated copy exists, or after a
                    // decode failure.
                    bitmap.recycle();
                }
            }

            // E.g. <imageDir>/yyyy-MM-dd/HHmmss-image_uv.jpg.
            String imagePathO = FileUtils.getImageDir() + File.separator + saveDir;
            if (null != imageType) {
                imagePathO += "-" + imageType;
            }
            imagePathO += "." + "jpg";
            File imageO = new File(imagePathO);
            FileUtils.createFile(new File(imagePathO), true);

            // Default JPEG quality 93. An image_quality entry in app_conf replaces it; a value
            // that does not parse keeps the default.
            int quality = 93;
            Map appConf = (Map) ConfigManager.get(false, "app_conf");
            if (appConf != null) {
                try {
                    Object qualityO = appConf.get("image_quality");
                    if (null != appConf && appConf.containsKey("image_quality") && qualityO != null) {
                        quality = Integer.parseInt(qualityO.toString());
                    }
                } catch (Exception e) {
                }
            }
            boolean saved = false;
            if ("image_red".equals(imageType)) {
                // image_red is written two points lower, e.g. 91 with the default.
                quality = quality - 2;
                saved = FileUtils.saveBitmap(resetBitmap, quality, imageO.getAbsolutePath(), Bitmap.CompressFormat.JPEG);
            } else {
                saved = FileUtils.saveBitmap(resetBitmap, quality, imageO.getAbsolutePath(), Bitmap.CompressFormat.JPEG);
            }

            // A true result still counts as a failure when the file is missing or empty.
            if ((!saved) || (!imageO.isFile()) || imageO.length() == 0) {
                saved = false;
            }
            if (saved) {
                resetBitmap.recycle();
                // Clearing the array slot drops this task's reference to the large frame.
                dataCaptured[0] = null;
                return imageO.getAbsolutePath();
            }
            // null when the shot could not be decoded or turned
            if (resetBitmap != null) {
                resetBitmap.recycle();
            }
            return null;
        }

        @Override
        public void onPostExecute(String imagePath) {
            // A null path from a failed save is dropped, so that type is neither uploaded nor
            // recorded in localPaths.
            if (!AppUtils.isBlank(imagePath)) {
                File imageO = new File(imagePath);
                uploadFile(imageO, imageType);
                localPaths.put(imageType, imagePath);
            }
        }
    }

    /**
     * One resend entry holding either a saved file or raw bytes; CaptureTask calls uploadBytes
     * when data is set and uploadFile otherwise.
     */
    public class PendingUpload {
        public String key;
        public File file;
        public byte[] data;

        public PendingUpload(final String key, final File file) {
            this.key = key;
            this.file = file;
        }

        public PendingUpload(final String key, final byte[] data) {
            this.key = key;
            this.data = data;
        }
    }

    /**
     * Sends one saved image under its type tag. Success with code 10000 stores the server path in
     * resultPaths; an error, another code or an exception queues it in uploadQueue for CaptureTask
     * to resend.
     */
    public final void uploadFile(final File file, final String key) {
        try {
            // The tag stays in pendingKeys after success too, so a repeated tag in the same
            // sequence is not uploaded again.
            if (pendingKeys.contains(key)) {
                return;
            }
            pendingKeys.add(key);

            // pendingUploads rises for each attempt and falls in either callback; CaptureTask
            // submits only when it is back at zero.
            synchronized (pendingUploads) {
                pendingUploads++;
            }

            Map<String, String> metadata = new HashMap<>();
            metadata.put("app_name", "skin_app");
            HttpClient.uploadFile("/fileSvr/put?tag=" + key, new HttpClient.ResponseCallback() {
                @Override
                public void onError(final Response response, final Exception exception) {
                    // The file stays on disk and is queued; CaptureTask removes the tag from
                    // pendingKeys before resending.
                    uploadQueue.add(new PendingUpload(key, file));
                    synchronized (pendingUploads) {
                        pendingUploads--;
                    }
                    try {
                        if (response != null) {
                            // consume the error body
                            response.body().string();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSuccess(final Object result, final Response response) {
                    Map<String, Object> resultO = (Map<String, Object>) result;
                    synchronized (pendingUploads) {
                        pendingUploads--;
                    }
                    // img_path is the server path later sent in the analysis form under the same
                    // tag.
                    if (10000 == Integer.valueOf(resultO.get("code").toString()).intValue()) {
                        resultPaths.put(key, resultO.get("img_path").toString());
                    } else {
                        //重试
                        uploadQueue.add(new PendingUpload(key, file));
                    }
                }
            }, file, "name", HashMap.class, null, HttpClient.toKeyValues(metadata));
        } catch (Exception e) {
            uploadQueue.add(new PendingUpload(key, file));
        }
    }

    /**
     * Same flow as uploadFile for an in-memory image, sent as picType.jpeg; a resend keeps the
     * byte array.
     */
    public final void uploadBytes(final byte[] data, final String key) {
        try {
            if (pendingKeys.contains(key)) {
                return;
            }
            pendingKeys.add(key);

            synchronized (pendingUploads) {
                pendingUploads++;
            }
            Map<String, String> metadata = new HashMap<>();
            metadata.put("app_name", "skin_app");
            HttpClient.uploadBytes("/fileSvr/put?tag=" + key, new HttpClient.ResponseCallback() {
                        @Override
                        public void onError(final Response response, final Exception exception) {
                            uploadQueue.add(new PendingUpload(key, data));
                            synchronized (pendingUploads) {
                                pendingUploads--;
                            }
                            try {
                                if (response != null) {
                                    // consume the error body
                                    response.body().string();
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onSuccess(final Object result, final Response response) {
                            Map<String, Object> resultO = (Map<String, Object>) result;
                            synchronized (pendingUploads) {
                                pendingUploads--;
                            }
                            if (10000 == Integer.valueOf(resultO.get("code").toString()).intValue()) {
                                resultPaths.put(key, resultO.get("img_path").toString());
                            } else {
                                //重试
                                uploadQueue.add(new PendingUpload(key, data));
                            }
                        }
                    }, data, "picType.jpeg", "name", HashMap.class,
                    null, HttpClient.toKeyValues(metadata));

        } catch (Exception e) {
            uploadQueue.add(new PendingUpload(key, data));
        }
    }

    /**
     * Runs every second after the last shot: retries failed uploads, then submits the analysis
     * or polls its result until the wait time is over.
     */
    private class CaptureTask extends TimerTask {
        @Override
        public void run() {
            // Takes the activity lock, the same one onPictureTaken and onDestroy hold, so a tick
            // does not run during either.
            synchronized (CameraActivity.this) {
                try {
                    // After 300 ticks by default: uploads still open show the analyzing message,
                    // otherwise an error. Both offer type 1, and ResultRunnable stops this timer.
                    if (elapsedSeconds >= timeoutSeconds * maxWaitFactor) {
                        if (pendingUploads > 0 || uploadQueue.size() > 0) {
                            showResult(R.string.img_analyzing, R.string.prompt_img_upload, 1);
                        } else {
                            showResult(R.string.top_analyze_error, R.string.prompt_img_upload, 1);
                        }
                        return;
                    }

                    // Counted on every tick that passes the limit check, including ticks that do
                    // nothing else, so the limit is reached even while waiting.
                    elapsedSeconds++;
                    mainHandler.post(new CameraProgressUpdater(CameraActivity.this));
                    // uploadBusy lets only one tick do network work at a time; it stays set while
                    // submitAnalysis waits for its response.
                    if (uploadBusy.get()) {
                        return;
                    } else {
                        if (!uploadBusy.compareAndSet(false, true)) {
                            return;
                        }
                    }


                    // Resends at most one queued upload per tick, then ends the tick.
                    if (uploadQueue.size() > 0) {
                        PendingUpload upload = uploadQueue.poll();
                        if (upload != null) {
                            // Removing the tag first keeps uploadFile and uploadBytes from
                            // ignoring the resend.
                            pendingKeys.remove(upload.key);
                            if (upload.data != null) {
                                uploadBytes(upload.data, upload.key);
                            } else {
                                uploadFile(upload.file, upload.key);
                            }
                            uploadBusy.compareAndSet(true, false);
                            return;
                        }
                    }

                    // Waits until every sent upload has answered before checking the result count.
                    if (pendingUploads > 0) {
                        uploadBusy.compareAndSet(true, false);
                        return;
                    }

                    // Minimum server paths before submitting: devices 1 and 5 need photoCount - 1,
                    // e.g. 7 of 8; devices 2, 3 and 4 need photoCount - 2, e.g. 6, because their
                    // tables repeat "image" three times; device 6 needs all 5. Other devices have
                    // no minimum.
                    if ((AppUtil.isDevice(1) || AppUtil.isDevice(5))
                            && resultPaths.size() < photoCount - 1) {
                        uploadBusy.compareAndSet(true, false);
                        return;
                    }

                    if ((AppUtil.isDevice(2) || AppUtil.isDevice(3) || AppUtil.isDevice(4)) && resultPaths.size() < photoCount - 2) {
                        uploadBusy.compareAndSet(true, false);
                        return;
                    }

                    if (AppUtil.isDevice(6) && resultPaths.size() < photoCount) {
                        uploadBusy.compareAndSet(true, false);
                        return;
                    }

                    // An order id means the analysis is already submitted, so this tick polls it;
                    // the flag is released first because the poll does not clear it.
                    if (orderId > 0) {
                        uploadBusy.compareAndSet(true, false);
                        queryOrderStatus(orderId);
                    } else {
                        // Otherwise submits; uploadBusy stays set until the submit response clears
                        // it.
                        submitAnalysis();
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    ;

    /**
     * Multiplies every capture delay; 1.0 keeps the base values.
     */
    public float delayScale = 1.0f;

    /**
     * Queues one takePicture on the camera thread after delay ms. With force false (the first
     * shot) nothing is queued while a capture is in progress, and the check is repeated when the
     * delay ends; force true, used by onPictureTaken while capturing is still set, skips both
     * checks.
     */
    public final void scheduleCapture(int delay, final boolean force) {
        if (!force) {
            if (capturing) {
                return;
            }
        }
        // While busy is set, no shot is scheduled at all.
        if (busy) {
            return;
        }
        cameraHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!force) {
                    if (capturing) {
                        return;
                    }
                }
                synchronized (capturing) {
                    // Cleared just before the shot so its onPictureTaken is accepted; both
                    // callbacks receive the same start time.
                    capturing = false;
                    final Long startTimeMillis = System.currentTimeMillis();
                    camera.takePicture(new CameraShutterCallback(CameraActivity.this, startTimeMillis),
                            null, new PictureTakenCallback(CameraActivity.this, startTimeMillis));
                }
            }
        }, delay);
    }

    /**
     * Single-flight flag for CaptureTask's network step; released by CaptureTask itself or by
     * submitAnalysis's callbacks.
     */
    public AtomicBoolean uploadBusy = new AtomicBoolean(false);

    /**
     * Runs CaptureTask at once and then every 1000 ms on a Timer thread; a call while a timer
     * exists does nothing.
     */
    public final void startCaptureTimer() {
        if (captureTimer != null) {
            return;
        }
        captureTimer = new Timer();
        captureTask = new CaptureTask();
        captureTimer.schedule(captureTask, 0, 1000);
    }

    /**
     * Begins a capture sequence from the take button or Enter: the step-0 light goes on and the
     * first shot follows after 1000 ms × delayScale. Only a false pictureStarted lets a call
     * through.
     */
    public final void startCapture() {
        mTakeView.requestFocus();
        if (!AppUtil.isActivated(this)) {
            AppUtil.setActivated(this, true);
        }
        if (!pictureStarted) {
            pictureStarted=true;
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    setLight(0);
                }
            });
            scheduleCapture((int) (1000 * delayScale), false);
        }
    }

    /**
     * Swaps the top drawable (index 1) and the text to match voiceOff; the 17 dp bounds are needed
     * because setCompoundDrawables does not size the drawable.
     */
    public final void updateVoiceView() {
        Drawable[] drawables = mVoiceView.getCompoundDrawables();
        if (voiceOff) {
            drawables[1] = getResources().getDrawable(R.drawable.voice_off);
            mVoiceView.setText(R.string.text_voice_off);
        } else {
            drawables[1] = getResources().getDrawable(R.drawable.voice_on);
            mVoiceView.setText(R.string.text_voice_on);
        }
        drawables[1].setBounds(0, 0, AppUtil.dpToPx(this, 17), AppUtil.dpToPx(this, 17));
        mVoiceView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Same as updateVoiceView for flashOff.
     */
    public final void updateFlashView() {
        Drawable[] drawables = mFlashView.getCompoundDrawables();
        if (flashOff) {
            drawables[1] = getResources().getDrawable(R.drawable.flash_off);
            mFlashView.setText(R.string.text_flash_off);
        } else {
            drawables[1] = getResources().getDrawable(R.drawable.flash_open);
            mFlashView.setText(R.string.text_flash_open);
        }
        drawables[1].setBounds(0, 0, AppUtil.dpToPx(this, 17), AppUtil.dpToPx(this, 17));
        mFlashView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }



    /**
     * Order of the submitted analysis; -1 means none, and CaptureTask polls only while it is above
     * 0.
     */
    public long orderId = -1;





    /**
     * Set and cleared inside one next-button click.
     */
    public boolean clickLocked = false;

    /**
     * Shared by playVoicePrompt and the voice toggle; released and set to null in onDestroy.
     */
    public AudioPlayer voicePlayer;


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Removes the pending report countdown before leaving, then opens MainActivity and closes this
     * screen.
     */
    public final void backToMain() {
        if (null != timerHandler && null != timeoutRunnable) {
            timerHandler.removeCallbacks(timeoutRunnable);
        }

        Intent intent = new Intent(CameraActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Plays a named prompt or a URL through mainHandler unless voice is off. A different prompt,
     * or breakPlay, stops the current one; the same prompt is skipped while it plays or within one
     * second of the last change.
     */
    public final void playVoicePrompt(final String script, final Boolean breakPlay) {
        synchronized (this) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!voiceOff) {
                        AudioPlayer player = voicePlayer;
                        // Prompts use "zh" unless the app language starts with something else,
                        // e.g. "en" gives audio/en/success.mp3.
                        String language = "zh";
                        try {
                            String current = player.source;
                            if (current != null && current != script || breakPlay) {
                                player.mediaPlayer.stop();
                                player.mediaPlayer.reset();
                            } else {
                                if (player.playing && !player.mediaPlayer.isPlaying()) {
                                    player.playing = false;
                                }
                                // still playing, or the same prompt again within one second
                                if (player.playing || player.source == script
                                        && System.currentTimeMillis() - player.lastChangeTime < 1000L) {
                                    return;
                                }
                            }
                            player.source = script;
                            player.playing = true;
                            if (!script.startsWith("http")) {
                                String assetPath = "audio/"
                                        + (!AppConfig.getCurrentLanguage().startsWith("zh") ? AppConfig.getCurrentLanguage() : language)
                                        + "/" + script + ".mp3";
                                // A copy under the resource folder, e.g.
                                // <resDir>/.audio/en/success.mp3, is used before the bundled
                                // asset.
                                File file = new File(FileUtils.getResourceDir() + File.separator + "." + assetPath);
                                if (file.exists()) {
                                    player.mediaPlayer.setDataSource(player.context, Uri.fromFile(file));
                                } else {
                                    AssetFileDescriptor descriptor = player.context.getAssets().openFd(assetPath);
                                    // A negative declared length means the asset's length is
                                    // unknown, so the whole descriptor is used.
                                    if (descriptor.getDeclaredLength() < 0L) {
                                        player.mediaPlayer.setDataSource(descriptor.getFileDescriptor());
                                    } else {
                                        player.mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                                                descriptor.getStartOffset(), descriptor.getDeclaredLength());
                                    }
                                    descriptor.close();
                                }
                            } else {
                                // Remote prompts are cached in the download folder under the MD5
                                // of their URL.
                                String fileName = Md5Hasher.md5WithKey(script, null);
                                File file = new File(FileUtils.getDownloadDir() + File.separator + fileName);
                                if (file.exists()) {
                                    player.mediaPlayer.setDataSource(player.context, Uri.fromFile(file));
                                } else {
                                    // cache the file for later and stream it this time
                                    HttpClient.download(script, FileUtils.getDownloadDir(), fileName, null);
                                    player.mediaPlayer.setDataSource(player.context, Uri.parse(script));
                                }
                            }
                            // prepare blocks until the source is ready; any failure in this block
                            // leaves the prompt silent.
                            player.mediaPlayer.prepare();
                            player.mediaPlayer.start();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Switches on the light of the given capture step; other values switch the lights off.
     */
    public final void setLight(final int index) {
        // Only devices 1 to 6 have capture lights; on any other device every call does nothing.
        if (!AppUtil.isDevice(1) && !AppUtil.isDevice(2) && !AppUtil.isDevice(3) && !AppUtil.isDevice(4)
                && !AppUtil.isDevice(5) && !AppUtil.isDevice(6)) {
            return;
        }
        // A valid step is 0 to photoCount - 1; -1 and photoCount both fall to the off branches
        // below.
        if (index >= 0 && index < photoCount) {
            if (lightTypes != null) {
                if (lightManager != null) {
                    lightManager.openLight(lightTypes[index]);
                    // send the command again after 100 ms and 200 ms
                    cameraHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LightManager manager = lightManager;
                                if (manager != null) {
                                    manager.openLight(lightTypes[index]);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 100L);
                    cameraHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LightManager manager = lightManager;
                                if (manager != null) {
                                    manager.openLight(lightTypes[index]);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 200L);
                }
            } else {
                // The off branch drives every pin to 1, so level 1 is off and 0 is on. Moving to
                // step i turns off pin i - 1 and turns on pin i, e.g. step 2 with the default
                // table sets pin 5 to 1 and pin 2 to 0. Only the previous step's pin is turned
                // off.
                if (index > 0 && index <= lightPins.length) {
                    AppUtil.setPinLevel(lightPins[index - 1], 1);
                }
                if (index < lightPins.length) {
                    AppUtil.setPinLevel(lightPins[index], 0);
                }
            }
        } else if (lightTypes != null) {
            if (lightManager != null) {
                lightManager.closeLight();
            }
        } else {
            for (int pin : lightPins) {
                AppUtil.setPinLevel(pin, 1);
            }
        }
    }

    /**
     * Shows the share of 600 as a whole percent, e.g. 150 gives 25%.
     */
    public final void updateReportProgress(int progress) {
        float fraction = progress / 600.0f;
        float percent = fraction * 100.0f;
        String text = ResourceUtils.getStringByName(CameraActivity.this, "report_generating") + " " + (int) percent + "%";
        reportProgressText.setText(text);
    }

    /**
     * Serial light controller, set only on device 6 by onCreate's camera-thread task and shut down
     * in onDestroy.
     */
    public LightManager lightManager;

    /**
     * Switches the progress screen to report mode: shows the bar, a skip button and the text, then
     * starts CameraCountdownTask after one second.
     */
    public final void startReport() {
        tipsTv.setText(R.string.calculate_result);
        reportProgressBar.setVisibility(View.VISIBLE);
        reportProgressText.setVisibility(View.VISIBLE);
        // Posted so the text view has been measured; the bar then takes 80% of its width, e.g. 500
        // px gives 400 px. A width of 0 leaves the bar as laid out.
        tipsTv.post(new Runnable() {
            @Override
            public void run() {
                int screenWidth = tipsTv.getMeasuredWidth();
                if (screenWidth > 0) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) reportProgressBar.getLayoutParams();
                    params.width = (int) (screenWidth * 0.8);
                    reportProgressBar.setLayoutParams(params);
                }
            }
        });

        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setText(ResourceUtils.getStringByName(CameraActivity.this, "skip_button"));
        // A null tag sends the next button to backToMain.
        nextBtn.setTag(null);
        timeoutRunnable = new CameraCountdownTask(this);
        timerHandler.postDelayed(timeoutRunnable, 1000);

        progressMax = 600;
        reportProgressBar.setMax(progressMax);
        reportProgressBar.setProgress(0);
        updateReportProgress(0);
        nextBtn.setText(ResourceUtils.getStringByName(CameraActivity.this, "skip_button"));
    }

    /**
     * Polls one order. Code 0 with status 0 does nothing, so the next tick asks again; status 2
     * stops the loop and hands over the result; any other status shows an error and clears
     * orderId.
     */
    public final void queryOrderStatus(final long queriedOrderId) {
        HttpClient.get("/skinSrv/analysis/detail?orderid=" + queriedOrderId, null, new HttpClient.ResponseCallback() {
            @Override
            public void onError(final Response response, final Exception exception) {
                // nothing to do; the capture timer queries again
            }

            @Override
            public void onSuccess(final Object result, final Response response) {
                Map<String, Object> resultO = (Map<String, Object>) result;
                if (resultO.containsKey("code") && ((Integer) resultO.get("code")) == 0) {
                    if (((Integer) resultO.get("status")) != 0) {
                        if (((Integer) resultO.get("status")) == 2) {
                            if (null != captureTimer) {
                                captureTimer.cancel();
                                captureTimer = null;
                            }
                            if (captureTask != null) {
                                captureTask.cancel();
                                captureTask = null;
                            }
                            // A caller that opened this screen for a result gets the local image.
                            Map<String, Object> image = new HashMap<>();
                            image.put("image", new StringPair(localPaths.get("image"), localPaths.get("image")));
                            // The route depends on the channel: zmskin_tianli returns the image to
                            // the caller, zmskin_leshen with autoRun shows the report countdown,
                            // and every other channel opens the web report for this order and then
                            // returns the image.
                            if ("zmskin_tianli".equals(AppConfig.channel)) {
                                showToast(ResourceUtils.getStringByName(CameraActivity.this, "image_analysis_app"));
                                proceedChain(RESULT_OK, image);
                            } else if ("zmskin_leshen".equals(AppConfig.channel) && "true".equals(autoRun)) {
                                processLayout.setVisibility(View.VISIBLE);
                                textureView.setVisibility(View.INVISIBLE);
                                cameraLayout.setVisibility(View.INVISIBLE);
                                bottomLayout.setVisibility(View.INVISIBLE);
                                progressTv.setText("100%");
                                progressView.setProgress(50);
                                startReport();
                            } else {
                                Intent intent = new Intent(CameraActivity.this, WebActivity.class);
                                intent.putExtra("url", "/zmskinweb/#/yxcj?orderid=" + queriedOrderId);
                                startActivity(intent);
                                proceedChain(RESULT_OK, image);
                            }
                        } else {
                            // Analysis codes 21001 and 21003 have their own error_<code> text and
                            // offer the way home (type 2); other failures offer a new analysis
                            // (type 1).
                            if (((Integer) ((Map) resultO.get("analysis")).get("code")) == 21001
                                    || ((Integer) ((Map) resultO.get("analysis")).get("code")) == 21003) {
                                postResult(CameraActivity.this, R.string.top_analyze_error, ResourceUtils.getStringId("error_" + ((Map) resultO.get("analysis")).get("code")), 2);
                            } else {
                                postResult(CameraActivity.this, R.string.top_analyze_error, -1, 1);
                            }
                            // With orderId cleared, a restarted loop submits again instead of
                            // polling the failed order.
                            orderId = -1;
                        }
                    }
                }
            }
        }, HashMap.class);
    }

    /**
     * Publishes the uploaded images locally, then posts the analysis form and starts polling the
     * returned order. CaptureTask calls it with uploadBusy set, and both response callbacks clear
     * the flag.
     */
    public final void submitAnalysis() {
        if (resultPaths != null && localPaths != null) {
            try {
                // The event gets a copy, so later changes to resultPaths do not reach its
                // receivers.
                Map<String, String> result = new HashMap<>(resultPaths);
                // For each type with both a server path and a local file, the local file is copied
                // to the cache paths FileUtils derives for the server URL and for that URL with
                // _50x50.jpg appended.
                for (String key : resultPaths.keySet()) {
                    String path = resultPaths.get(key);
                    String imagePath = localPaths.get(key);
                    if (AppUtils.isBlank(path)) {
                        continue;
                    }
                    if (AppUtils.isBlank(imagePath)) {
                        continue;
                    }
                    String imageUrl = AppConfig.getFileServerUrl() + path;
                    File imageO = new File(imagePath);

                    File cacheFile = new File(FileUtils.getWebViewCachePath(imageUrl));
                    FileUtils.copyFile(imagePath, cacheFile.getAbsolutePath());

                    String thumbnailUrl = imageUrl + "_50x50.jpg";
                    File thumbnailCacheFile = new File(FileUtils.getWebViewCachePath(thumbnailUrl));
                    FileUtils.copyFile(imagePath, thumbnailCacheFile.getAbsolutePath());
                }

                EventBus.getDefault().post(new AnalysisEvent(10, result));

            } catch (Exception e) {
            }
        }
        // Form fields: one tag-to-server-path pair per image, api_version v2 (devices 3 and 5), v3
        // (device 4) or v4 (device 6), customer_id from the intent, sex and birthday when present,
        // and transparent=1.
        Map<String, String> metadata = new HashMap<>();
        metadata.putAll(resultPaths);
        if (AppUtil.isDevice(3) || AppUtil.isDevice(5)) {
            metadata.put("api_version", "v2");
        } else if (AppUtil.isDevice(4)) {
            metadata.put("api_version", "v3");
        } else if (AppUtil.isDevice(6)) {
            metadata.put("api_version", "v4");
        }
        metadata.put("customer_id", getIntent().getStringExtra("customer_id"));
        String sex = getIntent().getStringExtra("sex");
        if (!AppUtils.isBlank(sex)) {
            metadata.put("sex", sex);
        }

        String birthday = getIntent().getStringExtra("birthday");
        if (!AppUtils.isBlank(birthday)) {
            metadata.put("birthday", birthday);
        }
        metadata.put("transparent", "1");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tipsTv.setText(R.string.img_uploading);
            }
        });
        orderId = -1;
        HttpClient.postForm("/skinSrv/analysis/detect/1159661595967", new HttpClient.ResponseCallback() {
            @Override
            public void onError(final Response response, final Exception exception) {
                uploadBusy.compareAndSet(true, false);
            }

            @Override
            public void onSuccess(final Object result, final Response response) {
                Map<String, Object> resultO = (Map<String, Object>) result;
                // On code 0 the order id is stored, so later ticks poll it, and it is queried at
                // once; any other code leaves orderId at -1 and the next free tick submits again.
                if (resultO.containsKey("code") && ((Integer) resultO.get("code")) == 0) {
                    //根据订单号查询结果
                    orderId = Long.valueOf(resultO.get("orderid").toString()).longValue();
                    queryOrderStatus(orderId);
                }

                uploadBusy.compareAndSet(true, false);
            }
        }, metadata, HashMap.class);

    }

    /**
     * Checked by onResume before queuing ReportConfigFetcher.
     */
    public boolean initialized = false;



}
