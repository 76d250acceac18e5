/*
 * Downloads a file over HTTP and reports percentage progress to one listener. An intent's action
 * serves as the config key, and its "url" and "localPath" extras serve as source and target.
 * onHandleIntent hands these to downloadFile, which copies the body to disk on its own thread,
 * stores the path via ConfigManager and reports 100. It reports -1 instead on a status other than
 * 200/206 or on any exception. Bound clients reach the service through DownloadBinder and set
 * listener, whose onProgress runs on the download thread.
 */
package com.norrano.skin.ui.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import app.fileutil.FileUtils;
import app.config.ConfigManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileService extends IntentService {
    /**
     * While this is null, every progress update is dropped.
     */
    public ProgressListener listener;
    public static  String TAG = DownloadFileService.class.getName();

    public DownloadFileService() {
        super(null);
    }

    /**
     * Reports 0–99 while reading, 100 after the path is saved, and -1 on failure.
     */
    public static void updateProgress(DownloadFileService service, int progress) {
        if (null != service.listener) {
            service.listener.onProgress(progress);
        }
    }

    /**
     * Returns at once, because the copy runs on a new Thread rather than the IntentService worker,
     * so onHandleIntent ends before the download does.
     */
    public void downloadFile(final String configKey, final String url, final String localPath) {
        new Thread() {
            @Override
            public void run() {
                URL netUrl = null;
                HttpURLConnection conn = null;
                InputStream is = null;
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                try {
                    netUrl = new URL(url);
                    conn = (HttpURLConnection) netUrl.openConnection();
                    conn.setConnectTimeout(8000);
                    // This is -1 when the server sends no length, which the progress formula
                    // checks for.
                    long fileByteLen = conn.getContentLength();
                    File file = new File(localPath);
                    FileUtils.createFile(file, true);
                    fos = new FileOutputStream(file);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
                            || conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //只区以下两种 200 206 普通响应与分段点传响应
                        is = conn.getInputStream();
                        bis = new BufferedInputStream(is);
                        byte[] b = new byte[1024 * 10];
                        int read = 0;
                        long total = 0;
                        int progress = 0;
                        while ((read = bis.read(b)) != -1) {
                            fos.write(b, 0, read);
                            total += read;
                            // an unknown length (-1) or 0 gives no percentage
                            progress = fileByteLen > 0 ? (int) (total * 100 / fileByteLen) : 0;
                            // Example: 25,000 of 50,000 bytes gives 25. A computed 100 is held
                            // back, so listeners see 100 only once, after the config is saved.
                            if (progress < 100) {
                                updateProgress(DownloadFileService.this, progress);
                            }
                        }
                        fos.close();
                        // The path is stored and saved before 100 is reported, so a listener can
                        // read it back at that point.
                        ConfigManager.put(false, configKey, localPath);
                        ConfigManager.save(false);
                        updateProgress(DownloadFileService.this, 100);
                    } else {
                        updateProgress(DownloadFileService.this, -1);
                    }
                } catch (Exception e) {
                    // Bad URLs, I/O errors and non-HTTP URLs, whose connection fails the cast, all
                    // end here.
                    updateProgress(DownloadFileService.this, -1);
                } finally {
                    try {
                        if (null != fos) {
                            fos.close();
                        }
                        if (null != bis) {
                            bis.close();
                        }
                        if (null != is) {
                            is.close();
                        }
                    } catch (Exception e) {
                        // failures while closing the streams are ignored
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String localPath = intent.getStringExtra("localPath");
        downloadFile(intent.getAction(), url, localPath);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public class DownloadBinder extends Binder {
        public DownloadFileService getService() {
            return DownloadFileService.this;
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
