/*
 * Sends a heartbeat GET request from a background handler thread. The constructor builds an OkHttp
 * client with 10-second connect, read and write timeouts and no retry on connection failure.
 * start() posts a task at once, and that task reposts itself for as long as running stays true.
 * Each run resolves the device code, first from AppConfig and then from DeviceInfo.getDeviceCode,
 * and enqueues the request with HeartbeatCallback. A run with no code skips sending but still
 * schedules the next one.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.serenegiant.usb.HandlerThreadHandler;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.net.http.AllowAllHostnameVerifier;
import app.net.http.TrustAllManager;

/**
 * 心跳上报服务
 * 只在指定 channel 激活，每 9 分钟发送一次 heartbeat 请求
 */
public class HeartbeatService {

    public Handler handler;
    public OkHttpClient client;
    /**
     * Blocks a second start(), and is checked by the task both before sending and before
     * reposting. Setting it to false ends the loop at the next run.
     */
    public boolean running = false;
    public Runnable heartbeatTask;

    public static HeartbeatService instance;

    public HeartbeatService(Context context) {
        context.getApplicationContext();
        // All heartbeat runs execute on this handler's own thread, not on the caller's thread.
        handler = HandlerThreadHandler.createHandler("HeartbeatService");
        try {
            TrustManager[] trustManagers = new TrustManager[]{new TrustAllManager()};
            HostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
            SecureRandom secureRandom = new SecureRandom();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            try {
                sslContext.init(null, trustManagers, secureRandom);
            } catch (KeyManagementException e) {
                e.getMessage();
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .hostnameVerifier(hostnameVerifier)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false);
            // The socket factory from sslContext is applied only below API level 29; from 29 on,
            // OkHttp keeps its default factory while the hostname verifier is still set.
            if (Build.VERSION.SDK_INT < 29) {
                builder.sslSocketFactory(sslContext.getSocketFactory());
            }
            client = builder.build();
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
    }

    /**
     * 启动心跳服务
     * 只有指定 channel 才会启动
     */
    public void start() {
        // 只在指定 channel 下启动
        if (!"zmskin_leshen".equals(AppConfig.channel)) {
            return;
        }

        if (running) {
            return;
        }

        // Set before posting, so any later start() returns early instead of creating a second
        // loop.
        running = true;

        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                try {
                    String deviceCode = AppConfig.deviceCode;
                    // A blank AppConfig.deviceCode falls back to DeviceInfo.getDeviceCode, which
                    // may also update both config stores.
                    if (AppUtils.isBlank(deviceCode)) {
                        deviceCode = DeviceInfo.getDeviceCode();
                    }
                    if (AppUtils.isBlank(deviceCode)) {
                        // 没有 device_code 时跳过本次上报
                    } else {
                        String url = AppConfig.baseUrl + "/skinSrv/app/heartbeat";
                        url = url + "?device_no=" + deviceCode;
                        Request request = new Request.Builder()
                                .url(url)
                                .get()
                                .build();
                        // enqueue is asynchronous, so the repost below does not wait for the
                        // response.
                        client.newCall(request).enqueue(new HeartbeatCallback(HeartbeatService.this, deviceCode));
                    }
                } catch (Exception e) {
                    e.getMessage();
                }

                // 9 分钟后再次执行
                if (handler != null && running) {
                    // 9 * 60 * 1000L is 540000 ms. The repost also happens after a skipped or
                    // failed send, which keeps the interval steady.
                    handler.postDelayed(this, 9 * 60 * 1000L);
                }
            }
        };

        // 立即执行一次
        handler.post(heartbeatTask);
    }

}
