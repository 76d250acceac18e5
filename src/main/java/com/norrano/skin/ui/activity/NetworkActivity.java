/*
 * Runs a network diagnosis screen and shows each result as it arrives: connection type, local IP,
 * DNS server, Wi-Fi and cellular signal, a ping check, an upload test, a download test and a final
 * rating. onCreate fills in the static details and starts a DNS lookup request. showDetectResult
 * records the ping start time and posts DiagnoseTask to the worker handler. parsePingResult ends
 * by calling startUploadTest, whose upload callbacks call downloadImage. showDownloadResult closes
 * the chain with showNetworkLevel. Each stage merges its own rating into mNetworkLevel, and a
 * TrafficMonitor shared by both transfer tests samples traffic bytes on a Timer while a transfer
 * runs.
 */
package com.norrano.skin.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.norrano.skin.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.serenegiant.usb.HandlerThreadHandler;

import app.common.base.util.AppUtil;
import app.net.http.HttpClient;
import app.webview.MessageHandler;
import app.ui.callback.DiagnoseTask;
import app.ui.callback.DnsLookupCallback;
import app.ui.callback.FileReadCallback;
import app.ui.callback.ImageExportTask;
import app.ui.callback.NetworkCallback;
import app.ui.callback.NetworkStateCallback;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.Defaults;
import app.util.ResourceUtils;
import app.util.RxSampler;
import app.util.TrafficMonitor;
import app.util.TxSampler;
import app.fileutil.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import okhttp3.Response;

/**
 * Several static helpers take the activity as their first argument so that callback classes can
 * drive the screen through them.
 */
public class NetworkActivity extends BaseActivity implements View.OnClickListener{
    public static String TAG = NetworkActivity.class.getName();
    @BindView(R.id.logo_iv)
    public ImageView   logoIv;

    @BindView(R.id.back_btn)
    public ImageView mBackBtn;
    @BindView(R.id.home_btn)
    public ImageView    mHomeBtn;
    @BindView(R.id.tmp_iv)
    public ImageView    tmpIv;

    /**
     * Sensor callbacks post their view updates through this handler; it is created in onCreate.
     */
    public MessageHandler mMainHandler           = null;
    /**
     * onCreate may swap the host for another one and then appends the device code in brackets
     * before showing it.
     */
    public String mHostName              = "www.baidu.com";

    public IntentFilter                mWifiFilter;
    public TelephonyManager            mTelephonyManager;
    public SignalStrengthListener      mSignalListener;

    /**
     * The kk pattern gives hours from 1 to 24, so midnight prints as 24.
     */
    public DateFormat                  mDateFormat     = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    public Long                        mCreateTime;
    /**
     * A handler on its own thread; it runs ImageExportTask and DiagnoseTask, and onDestroy stops
     * its looper.
     */
    public Handler                  mWorkHandler = null;                  // 工作线程
    /**
     * These start times are boxed Longs with no default, so each must be set before the code that
     * subtracts from it runs, or unboxing throws.
     */
    public Long                        mPingStartTime;
    public Long                        mNetStartTime;
    public Long                        mUploadStartTime;
    public boolean                     mConnected      = false;
    /**
     * Rating from 1 (best) to 4 (worst); 0 means no stage has rated yet. setNetworkLevel only ever
     * raises it.
     */
    public int                         mNetworkLevel = 0;

    public String                      mUploadPath;
    public String                      mRemoteKey;
    public TrafficMonitor mSpeedMonitor;
    public NetworkStateCallback mNetworkCallback;

    public LinearLayout mNetworkInfoLayout; // 客户端网络信息
    public LinearLayout mUploadLayout;      // 用户网速测试
    public LinearLayout mTestingLayout;     // 网络评级结果
    public LinearLayout mPingLayout;        // web网络检测
    public LinearLayout mStartLayout;       // 测试中动画

    /**
     * Compares the clicked view's id against two fixed ids; a click from any other view, including
     * tmpIv, does nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == 2131296341){
            finish();
        }else if(v.getId() == 2131296463){
            // Opens MainActivity and then finishes, so this screen does not stay on the back
            // stack.
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause; on each Wi-Fi state broadcast it redraws
     * the signal rows.
     */
    public BroadcastReceiver  mWifiReceiver   = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            showWifiSignal();
        }
    };

    /**
     * The binding order matters: ButterKnife.bind must run after setContentView, and the handlers
     * must exist before any listener or task that posts to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492897);
        ButterKnife.bind(this);
        mMainHandler = new MessageHandler();
        // Each activity instance creates its own handler thread, which quitSafely in onDestroy
        // releases.
        mWorkHandler = HandlerThreadHandler.createHandler(NetworkActivity.class.getName());

        mWifiFilter = new IntentFilter();
        mWifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        mTelephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        mSignalListener = new SignalStrengthListener();
        // The monitor keeps the byte counters, sample lists and Timer that startUploadTest,
        // downloadImage and the two result methods share.
        mSpeedMonitor = new TrafficMonitor(this,100);
        mUploadPath = FileUtils.getAppDir() + File.separator + "network_upload.png";
        mRemoteKey = "prd-test0/20240806/6fc47aef6ae9ef1eb93cbf0c4895b3e4-1722937727U.png";

        // The logo comes from an APP_LOGO manifest meta-data entry, cast to an Integer resource
        // id.
        logoIv.setImageResource((Integer)(AppUtil.getMetaData(this,"APP_LOGO")));
        if (AppConfig.isOsSkin()) mHostName = "www.google.com";
        mHostName += "(" + AppConfig.deviceCode + ")";
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setBackgroundResource(2131099893);
        mHomeBtn.setVisibility(View.VISIBLE);
        mHomeBtn.setBackgroundResource(2131099893);
        mNetworkInfoLayout = findViewById(2131296497);
        mUploadLayout = findViewById(2131296631);
        mTestingLayout = findViewById(2131296638);
        mPingLayout = findViewById(2131296608);
        mStartLayout = findViewById(R.id.start);
        mBackBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        tmpIv.setOnClickListener(this);

        // mCreateTime is the start point for the total duration that showNetworkLevel reports.
        mCreateTime = System.currentTimeMillis();
        getTextView(2131296410).setText(mHostName);
        getTextView(2131296385).setText(mDateFormat.format(new Date(mCreateTime)));

        // The callback is registered only on Lollipop or later; when it stays null, onDestroy
        // skips unregistering it.
        if (AppUtil.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                mNetworkCallback = new NetworkStateCallback(this);
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), mNetworkCallback);
            }
        }

        if (AppConfig.isOsSkin()) mHostName = "www.google.com";
        mHostName += "(" + AppConfig.deviceCode + ")";

        // The image export runs on the worker thread so it does not block onCreate.
        mWorkHandler.post(new ImageExportTask(this));

        final ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or no connectivity service, nothing is probed and the result
        // panel shows at once with the not-connected text.
        if(null != connectivityManager && null != connectivityManager.getActiveNetworkInfo()) { // 有网络
            mNetStartTime = System.currentTimeMillis();
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            mNetworkInfoLayout.setVisibility(View.VISIBLE);
            getTextView(2131296506).setText(info.isAvailable() ? 2131689650 : 2131689651);
            ((View) getTextView(2131296506).getParent()).setVisibility(View.VISIBLE);

            String json3 = JSON.toJSONString(info);

            // A network can be active without being connected; that case also goes straight to the
            // rating panel, and mConnected stays false.
            if(!info.isConnected()){
                showNetworkLevel();  // 无网络
            }else{
                mConnected = true; // 有网络
                int netType = info.getType();

                getTextView(2131296507).setText(AppUtil.getNetworkTypeName(this));
                ((View) getTextView(2131296507).getParent()).setVisibility(View.VISIBLE);

                // On Wi-Fi the signal rows are filled now; later changes arrive through
                // mWifiReceiver.
                if (netType == ConnectivityManager.TYPE_WIFI) {  //WIFI联网
                    showWifiSignal();
                }
                String localIp = null;
                if(netType == ConnectivityManager.TYPE_WIFI){ //WIFI联网
                    // 获取wifi服务
                    WifiManager wifiManager= (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    // WifiInfo returns the IPv4 address with the first octet in the lowest byte,
                    // so the bytes are taken low to high; for example 0x0101A8C0 gives C0, A8, 01,
                    // 01, which is 192.168.1.1.
                    byte[] ipBytes = {(byte) (ipAddress & 0xff),(byte) (ipAddress >> 8 & 0xff),(byte) (ipAddress >> 16 & 0xff),(byte) (ipAddress >> 24 & 0xff)};
                    try {
                        InetAddress inetAddress = InetAddress.getByAddress(ipBytes);
                        localIp = inetAddress.getHostAddress();
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        // A failed conversion leaves localIp null, and the row then shows the text
                        // "null".
                        localIp = null;
                    }
                }else { //其他网络联网
                    try {
                        // The break leaves only the inner loop, so a later interface with a
                        // non-loopback IPv4 address replaces one found earlier.
                        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                            NetworkInterface nif = en.nextElement();
                            for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                                InetAddress ip = inet.nextElement();
                                if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                                    localIp = ip.getHostAddress();
                                    break;
                                }
                            }
                        }
                    } catch (SocketException ex) {
                        String msg = ex.getMessage();
                    }
                }
                getTextView(2131296501).setText(""+localIp);
                ((View) getTextView(2131296501).getParent()).setVisibility(View.VISIBLE);

                // 获取DNS
                String dns = "";
                Process pro = null;
                Runtime runtime = Runtime.getRuntime();
                BufferedReader dnsIn = null;
                try {
                    // Reads the first line printed by the getprop command; if there is no output,
                    // dns becomes null and the row shows "null".
                    String dnsCmd = "getprop net.dns1";
                    pro = runtime.exec(dnsCmd);
                    dnsIn=new BufferedReader(new InputStreamReader(pro.getInputStream()));
                    dns=dnsIn.readLine();
                } catch (IOException ex) {
                    String msg = ex.getMessage();
                }finally {
                    if (dnsIn != null) {
                        try {
                            dnsIn.close();
                        } catch (IOException e) { }
                    }
                    if (pro!=null) {
                        pro.destroy();
                    }
                }
                getTextView(2131296498).setText(""+dns);
                ((View) getTextView(2131296498).getParent()).setVisibility(View.VISIBLE);

                // DNS检测
                HttpClient.get("https://1c395200-0a6c-47f6-b79a-f4e9baddc613.dns-detect.alicdn.com/api/detect/DescribeDNSLookup",
                        null, new DnsLookupCallback(this, 0), String.class);

                // Roaming is shown as the literal text true or false.
                getTextView(2131296508).setText(info.isRoaming()?"true":"false");
                ((View) getTextView(2131296508).getParent()).setVisibility(View.VISIBLE);


            }
        }else {
            showNetworkLevel();
        }

    }

    /**
     * 显示WIFI信号值
     */
    public final void showWifiSignal(){
        // Reads the current connection info on each call, so a receiver broadcast always shows a
        // fresh RSSI.
        WifiManager wifiManager= (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        getTextView(2131296512).setText(""+wifiInfo.getRssi());
        ((View) getTextView(2131296512).getParent()).setVisibility(View.VISIBLE);

        // calculateSignalLevel maps the RSSI onto five buckets, 0 to 4. A level of 4 picks the
        // first text, 3 the second, and 0 to 2 the third.
        int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        getTextView(2131296510).setText(""+wifiLevel);
        ((View) getTextView(2131296510).getParent()).setVisibility(View.VISIBLE);

        ((View) getTextView(2131296511).getParent()).setVisibility(View.VISIBLE);
        if(wifiLevel >= 4)getTextView(2131296511).setText(2131689654);
        else if(wifiLevel >= 3)getTextView(2131296511).setText(2131689655);
        else getTextView(2131296511).setText(2131689656);
    }

    /**
     * 解析ping结果
     */
    public static void parsePingResult(NetworkActivity at, String[] source, String ipPort){
        // With no ping output the ping rows are skipped, but the chain still moves on to the
        // upload test.
        if(null == source || source.length == 0){
            at.startUploadTest();
            return;
        }
        // The ping time counts from mPingStartTime, set in showDetectResult just before
        // DiagnoseTask is posted.
        long elapsed = System.currentTimeMillis() - at.mPingStartTime;
        at.mPingLayout.setVisibility(View.VISIBLE);
        // The first element is a status code; 0 and 1 count as a reply, and any other value marks
        // the ping failed with rating 4. A non-numeric value throws here, before any try block.
        int ipCheck = Integer.valueOf(source[0]);
        if(0 == ipCheck || 1 == ipCheck) {
            at.getTextView(2131296616).setText(2131689692);

            String ipFormat = null;
            String msg = null;
            try{
                ipFormat = source[1].split(" ")[2].replace("(", "").replace(")", "");
                if(null!=ipPort)ipFormat = ipPort;

                // One host substring is replaced by another before display.
                if(ipFormat.contains("vendor-host.example"))ipFormat = ipFormat.replace("vendor-host.example", "public-host.example");
                at.getTextView(2131296610).setText(ipFormat);
                ((View) at.getTextView(2131296610).getParent()).setVisibility(View.VISIBLE);
            }catch (Exception ex){
                msg = ex.getMessage();
            }
            try{
                // Token 3 of the same header, "56(84)", is cut at the bracket to give "56".
                ipFormat = source[1].split(" ")[3].split("\\(")[0];
                at.getTextView(2131296611).setText(ipFormat);
                ((View) at.getTextView(2131296611).getParent()).setVisibility(View.VISIBLE);
            }catch (Exception ex){
                msg = ex.getMessage();
            }
            int len = source.length;
            int secondLastIndex = len-2;
            try{
                // 统计行可能在倒数第二行或最后一行
                String statLine = source[secondLastIndex].contains("packets transmitted") ? source[secondLastIndex] : source[len-1];

                // For "4 packets transmitted, 4 received, 0% packet loss, time 3004ms" this gives
                // transmitted 4, received 4 and loss 0%. The time part matches no branch.
                String[] itemValues = statLine.split(", ");
                for(String iv : itemValues){
                    if(iv.contains("packets transmitted")){
                        at.getTextView(2131296617).setText(iv.replace(" packets transmitted",""));
                        ((View) at.getTextView(2131296617).getParent()).setVisibility(View.VISIBLE);
                    }else if(iv.contains("received")){
                        at.getTextView(2131296615).setText(iv.replace(" received",""));
                        ((View) at.getTextView(2131296615).getParent()).setVisibility(View.VISIBLE);
                    }else if(iv.contains("packet loss")){
                        String loss = iv.replace(" packet loss","");
                        at.getTextView(2131296612).setText(loss);
                        ((View) at.getTextView(2131296612).getParent()).setVisibility(View.VISIBLE);
                        // Loss rating: 100% gives 4, 50% or more gives 3, 5% or more gives 2, and
                        // anything lower gives 1. For example, 20% gives 2.
                        int lossV = Integer.valueOf(loss.replace("%",""));
                        if(100==lossV) at.setNetworkLevel(4);
                        else if(lossV >= 50) at.setNetworkLevel(3);
                        else if(lossV >= 5) at.setNetworkLevel(2);
                        else at.setNetworkLevel(1);
                    }
                }
                int lastIndex = len-1;
                if(source[lastIndex].contains("rtt")) {
                    // For "rtt min/avg/max/mdev = 10.1/20.2/30.3/4.0 ms", token 3 splits into min
                    // 10.1, avg 20.2 and max 30.3.
                    String[] values = source[lastIndex].split(" ")[3].split("/");

                    if(values.length>2){
                        at.getTextView(2131296614).setText(values[0]);
                        ((View) at.getTextView(2131296614).getParent()).setVisibility(View.VISIBLE);
                        at.getTextView(2131296609).setText(values[1]);
                        ((View) at.getTextView(2131296609).getParent()).setVisibility(View.VISIBLE);
                        at.getTextView(2131296613).setText(values[2]);
                        ((View) at.getTextView(2131296613).getParent()).setVisibility(View.VISIBLE);

                        // The average sets a second rating: over 2000 gives 4, over 800 gives 3,
                        // over 200 gives 2, else 1. Because setNetworkLevel keeps the maximum, the
                        // worse of the loss rating and the time rating wins.
                        float agvDuration = Float.valueOf(values[1]);
                        if(agvDuration > 2000) at.setNetworkLevel(4);
                        else if(agvDuration > 800) at.setNetworkLevel(3);
                        else if(agvDuration > 200) at.setNetworkLevel(2);
                        else at.setNetworkLevel(1);
                    }
                }
            }catch (Exception ex){
                msg = ex.getMessage();
            }
        }else{
            at.getTextView(2131296616).setText(2131689636);
            // Assigns directly instead of through setNetworkLevel; since 4 is the highest rating,
            // the result is the same.
            at.mNetworkLevel = 4;
        }
        ((View) at.getTextView(2131296616).getParent()).setVisibility(View.VISIBLE);

        // Durations above one second show in seconds with two decimals, for example 1534 ms
        // becomes "1.53s"; otherwise they show as whole milliseconds, such as "850ms".
        if (elapsed > 1000) {
            double seconds = elapsed * 0.001;
            at.getTextView(2131296618).setText(String.format("%.2f", seconds)+"s");
        }else{
            at.getTextView(2131296618).setText(elapsed+"ms");
        }
        ((View) at.getTextView(2131296618).getParent()).setVisibility(View.VISIBLE);
        // Runs on both the success and the failure path, so the upload test always follows the
        // ping.
        at.startUploadTest();
    }

    /**
     * 文件上传测试
     */
    public final void startUploadTest(){
        // The app_name parameter is sent as key-value form fields along with the file.
        HashMap<String, String> params = new HashMap<>();
        params.put("app_name", "app_test");
        File file = new File(mUploadPath);
        // The size row shows the size of the file being uploaded.
        getTextView(2131296776).setText(FileUtils.formatSize(FileUtils.getDirSize(file)));

        // 开始统计上传流量
        TrafficMonitor monitor = mSpeedMonitor;
        // The baseline is the app's current transmit byte counter; the sampler measures against
        // lastTxBytes from this point.
        monitor.txTotal = 0L;
        monitor.txTotal = monitor.lastTxBytes = TrafficStats.getUidTxBytes(monitor.uid);
        monitor.txSamples = new ArrayList<>();
        // A timer left running from an earlier run is cancelled first, so only one sampler writes
        // to the monitor at a time.
        Timer oldTimer = monitor.timer;
        if (oldTimer != null) {
            oldTimer.cancel();
            monitor.timer = null;
        }
        Timer timer = monitor.timer = new Timer();
        timer.schedule(new TxSampler(monitor), monitor.intervalMillis, monitor.intervalMillis);

        // showDownloadResult later measures the upload duration from this start time.
        mUploadStartTime = System.currentTimeMillis();
        HttpClient.uploadFile("/fileSvr/put", new HttpClient.ResponseCallback() {
            @Override
            public void onError(Response response, Exception e) {
                // Sampling stops before the download starts; downloadImage then reuses
                // monitor.timer for the receive side.
                mSpeedMonitor.stopTxMeasure();
                downloadImage(NetworkActivity.this, null);
                showUploadResult(NetworkActivity.this, response, e, elapsedMillis);
            }

            @Override
            public void onSuccess(Object result, Response response) {
                Map map = (Map) result;
                mSpeedMonitor.stopTxMeasure();
                // The uploaded file's "img_path" becomes the key for the download test. On failure
                // null is passed, and downloadImage falls back to mRemoteKey.
                downloadImage(NetworkActivity.this, (String) map.get("img_path"));
                showUploadResult(NetworkActivity.this, response, null, elapsedMillis);
            }
        }, file, "name", HashMap.class, null, HttpClient.toKeyValues(params));
    }

    /**
     * 下载图片, 测试下载速度
     */
    public static void downloadImage(final NetworkActivity at, String remoteKey){
        // A non-blank remoteKey, such as the uploaded file's path, replaces the fixed key
        // mRemoteKey.
        String url = AppConfig.baseUrl + "/fileSvr/get/" + at.mRemoteKey;
        if(!AppUtils.isBlank(remoteKey))
            url = AppConfig.baseUrl + "/fileSvr/get/" + remoteKey;

        // The current time in the name keeps each run's download file separate.
        String fileName = "download-" + System.currentTimeMillis() + ".jpg";
        FileUtils.createFile(new File(FileUtils.getImageDir()
                + File.separator + fileName), false);

        // 开始统计下载流量
        TrafficMonitor monitor = at.mSpeedMonitor;
        // This mirrors the upload setup: it records the receive byte counter as a baseline, clears
        // the samples and replaces any running timer, including the upload one.
        monitor.rxTotal = 0L;
        monitor.rxTotal = monitor.lastRxBytes = TrafficStats.getUidRxBytes(monitor.uid);
        monitor.rxSamples = new ArrayList<>();
        Timer oldTimer = monitor.timer;
        if (oldTimer != null) {
            oldTimer.cancel();
            monitor.timer = null;
        }
        Timer timer = monitor.timer = new Timer();
        timer.schedule(new RxSampler(monitor), monitor.intervalMillis, monitor.intervalMillis);

        final long createTime = System.currentTimeMillis();
        // The target file name goes to the callback along with the activity.
        HttpClient.download(url, FileUtils.getImageDir(), fileName,
                new FileReadCallback(at, fileName));
    }


    /**
     * Keeps the worse of the two ratings, so a later good result cannot hide an earlier bad one;
     * for example, level 3 followed by 1 stays 3.
     */
    public final void setNetworkLevel(int level){
        mNetworkLevel = Math.max(level, mNetworkLevel);
    }
    /**
     * Shows the final panel: it hides the in-progress layout and shows the rating text and the
     * elapsed time since onCreate.
     */
    public final void showNetworkLevel() {
        long elapsedTime = System.currentTimeMillis() - mCreateTime;
        mTestingLayout.setVisibility(View.VISIBLE);
        mStartLayout.setVisibility(View.GONE);
        // A rating still at 0 becomes 1, so the lookup below always finds a valid string name.
        mNetworkLevel = (0 == mNetworkLevel) ? 1 : mNetworkLevel;
        ((View) getTextView(2131296639).getParent()).setVisibility(View.VISIBLE);
        // When not connected, only the not-connected text is shown and the duration is skipped.
        if (!mConnected) {
            getTextView(2131296639).setText(2131689684);
            return;
        }
        if (elapsedTime > 1000) {
            double seconds = elapsedTime * 0.001;
            getTextView(2131296640).setText(String.format("%.2f", seconds) + "s");
        } else {
            getTextView(2131296640).setText(elapsedTime + "ms");
        }
        // Finds the text by resource name, for example network_level_2 for level 2.
        getTextView(2131296639).setText(ResourceUtils.getStringByName(this, "network_level_" + mNetworkLevel));
    }

    /**
     * 用户上联网情况
     */
    public static void showDetectResult(final NetworkActivity at, int state, String ip,
                                        String city, String bandWidth, String sp) {
        // The time counts from mNetStartTime, which onCreate sets only when a network is active.
        long elapsedTime = System.currentTimeMillis() - at.mNetStartTime;
        // Only state 0 fills the address, city, bandwidth and provider rows; any other state still
        // shows the elapsed time and moves on.
        if (state == 0) {
            at.getTextView(2131296503).setText("" + ip);
            ((View) at.getTextView(2131296503).getParent()).setVisibility(View.VISIBLE);
            at.getTextView(2131296502).setText("" + city);
            ((View) at.getTextView(2131296502).getParent()).setVisibility(View.VISIBLE);
            at.getTextView(2131296500).setText("" + bandWidth);
            ((View) at.getTextView(2131296500).getParent()).setVisibility(View.VISIBLE);
            at.getTextView(2131296499).setText("" + sp);
            ((View) at.getTextView(2131296499).getParent()).setVisibility(View.VISIBLE);
        }
        if (elapsedTime > 1000) {
            double seconds = elapsedTime * 0.001;
            at.getTextView(2131296509).setText(String.format("%.2f", seconds) + "s");
        } else {
            at.getTextView(2131296509).setText(elapsedTime + "ms");
        }
        ((View) at.getTextView(2131296509).getParent()).setVisibility(View.VISIBLE);
        // Sets the ping start time before posting, so parsePingResult measures from this moment.
        at.mPingStartTime = System.currentTimeMillis();
        at.mWorkHandler.post(new DiagnoseTask(at));
    }

    /**
     * Lets the inner listener find views through the static path.
     */
    public static TextView findTextViewOf(NetworkActivity at, int id){
        return at.findViewById(id);
    }

    /**
     * Registered in onResume and removed in onPause through TelephonyManager.listen.
     */
    public class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // The signal callback does not update views itself; it posts the work through
            // mMainHandler.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int st = signalStrength.getGsmSignalStrength();
                    findTextViewOf(NetworkActivity.this, 2131296505).setText("" + st);
                    ((View) findTextViewOf(NetworkActivity.this, 2131296505).getParent()).setVisibility(View.VISIBLE);

                    // SignalStrength.getLevel gives a bucket from 0 to 4, while the row above
                    // shows the raw GSM value.
                    int lvl = signalStrength.getLevel();
                    findTextViewOf(NetworkActivity.this, 2131296504).setText("" + lvl);
                    ((View) findTextViewOf(NetworkActivity.this, 2131296504).getParent()).setVisibility(View.VISIBLE);

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The registrations here and in onPause must stay paired; unregisterReceiver throws if the
        // receiver was not registered.
        registerReceiver(mWifiReceiver, mWifiFilter);
        mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mWifiReceiver);
        mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onDestroy() {
        // Only set when the Lollipop branch in onCreate registered a callback.
        if (mNetworkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
        }
        // quitSafely lets messages already due finish, then stops the worker thread; later posts
        // to mWorkHandler are dropped.
        mWorkHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Returns null if the layout has no view with that id, and callers here do not check.
     */
    public final TextView getTextView(@IdRes int resId){
        return findViewById(resId);
    }

    public static void requestHttpCheck(final NetworkActivity at, String url,int code){
        // Each check uses its own NetworkCallback, which receives the code and the URL.
        HttpClient.get(url, null, new NetworkCallback(at,code, url), String.class);
    }

    public static String joinNonEmpty(NetworkActivity at, String ip, String city,String bandWidth){
        StringBuilder sb = new StringBuilder();
        if(null != ip && !ip.isEmpty()){
            sb.append(ip);
        }
        if(null != city && !city.isEmpty()){
            if(sb.length()>0) sb.append(" ");
            sb.append(city);
        }
        if(null != bandWidth && !bandWidth.isEmpty()){
            if(sb.length()>0) sb.append(" ");
            sb.append(bandWidth);
        }
        return sb.toString();
    }

    public static void showDownloadResult(NetworkActivity at, Response response, Exception ex, long elapsedTime){
        // With no response, ex must be non-null, because its message is read here and again below.
        int errorCode = Defaults.DEFAULT_CODE;
        if(null != response) {
            errorCode = response.code();
        }else{
            errorCode = Defaults.DEFAULT_CODE;
            String error = ex.getMessage();
        }
        int responseCode = 0;
        // Starts at the worst rating; only a response with a non-negative code resets it to 0, so
        // that the speed sets the rating below.
        int networkLevel = 4;
        if(null != response){
            responseCode = response.code();
            if(responseCode < 0){
                at.getTextView(2131296412).setText(2131689693);
            }else{
                if(responseCode == 200){
                    at.getTextView(2131296412).setText(2131689692);
                }else{
                    at.getTextView(2131296412).setText(2131689636);
                }
                networkLevel = 0;
            }
            ((View) at.getTextView(2131296412).getParent()).setVisibility(View.VISIBLE);

            at.getTextView(2131296414).setText(""+responseCode);
            ((View) at.getTextView(2131296414).getParent()).setVisibility(View.VISIBLE);
        }else {
            at.getTextView(2131296412).setText(2131689636);
            ((View) at.getTextView(2131296412).getParent()).setVisibility(View.VISIBLE);

            at.getTextView(2131296414).setText(ex.getMessage());
            ((View) at.getTextView(2131296414).getParent()).setVisibility(View.VISIBLE);
        }
        TrafficMonitor monitor = at.mSpeedMonitor;
        // With an empty sample list the speed is estimated as rxTotal times 1000 divided by
        // intervalMillis; otherwise the monitor's sampled speed is used.
        List<Long> rxSpeeds = monitor.rxSamples;
        // 尚无采样时按总量估算速度
        long shownSpeed = null != rxSpeeds && rxSpeeds.size() == 0
                ? monitor.rxTotal * 1000L / monitor.intervalMillis
                : monitor.getRxSpeed();
        at.getTextView(2131296411).setText(monitor.formatSpeed(shownSpeed));
        ((View) at.getTextView(2131296411).getParent()).setVisibility(View.VISIBLE);
        // Fills the size row only while it still shows the placeholder "-", so a value written
        // earlier is kept.
        if("-".equals(at.getTextView(2131296413).getText().toString())){
            at.getTextView(2131296413).setText(
                    FileUtils.formatSize(at.mSpeedMonitor.rxTotal));
        }
        ((View) at.getTextView(2131296413).getParent()).setVisibility(View.VISIBLE);
        if (elapsedTime > 1000) {
            double seconds = elapsedTime * 0.001;
            at.getTextView(2131296415).setText(String.format("%.2f", seconds)+"s");
        }else{
            at.getTextView(2131296415).setText(elapsedTime+"ms");
        }

        ((View) at.getTextView(2131296415).getParent()).setVisibility(View.VISIBLE);
        // Download rating: below 20480 gives 3, below 81920 gives 2, otherwise 1. For example,
        // 50000 gives 2.
        if (networkLevel == 0) {
            long speed = shownSpeed;
            if (speed < 20 * 1024) networkLevel = 3;
            else if (speed < 80 * 1024) networkLevel = 2;
            else networkLevel = 1;
        }
        // This row is measured from mUploadStartTime, so it covers both the upload and the
        // download.
        elapsedTime = System.currentTimeMillis() - at.mUploadStartTime;
        if (elapsedTime > 1000) {
            double seconds = elapsedTime * 0.001;
            at.getTextView(2131296632).setText(String.format("%.2f", seconds) + "s");
        } else {
            at.getTextView(2131296632).setText(elapsedTime + "ms");
        }
        ((View) at.getTextView(2131296632).getParent()).setVisibility(View.VISIBLE);

        // Merges this stage's rating with the earlier ones, then shows the final panel.
        at.setNetworkLevel(networkLevel);
        at.showNetworkLevel();
    }

    /**
     * Fills the upload rows and merges the upload rating, but does not show the final panel;
     * showDownloadResult later displays a level that includes this rating.
     */
    public static void showUploadResult(NetworkActivity at, Response response, Exception ex, long elapsedTime){
        int errorCode = Defaults.DEFAULT_CODE;
        try{
            if(null != response) {
                errorCode = response.code();
                // Reading the body consumes it; any failure here is ignored and the rows below are
                // still filled.
                String responseBody = response.body().string();
            }else {
                errorCode = Defaults.DEFAULT_CODE;
                String error = ex.getMessage();
            }
        }catch (Exception ex2){

        }

        int responseCode = 0;
        // Same rule as the download: rating 4 unless a response with a non-negative code arrives,
        // in which case the speed decides.
        int networkLevel = 4;
        at.mUploadLayout.setVisibility(View.VISIBLE);
        if(null != response){
            responseCode = response.code();
            if(responseCode < 0){
                at.getTextView(2131296775).setText(2131689693);
            }else{
                if(responseCode == 200){
                    at.getTextView(2131296775).setText(2131689692);
                }else{
                    at.getTextView(2131296775).setText(2131689636);
                }
                networkLevel = 0;
            }
            ((View) at.getTextView(2131296775).getParent()).setVisibility(View.VISIBLE);

            at.getTextView(2131296777).setText(""+responseCode);

            ((View) at.getTextView(2131296777).getParent()).setVisibility(View.VISIBLE);
        }else {
            at.getTextView(2131296775).setText(2131689636);
            ((View) at.getTextView(2131296775).getParent()).setVisibility(View.VISIBLE);

            at.getTextView(2131296777).setText(ex.getMessage());
            ((View) at.getTextView(2131296777).getParent()).setVisibility(View.VISIBLE);

        }

        // Uses the same fallback as the download side: with no samples, txTotal times 1000 divided
        // by intervalMillis.
        TrafficMonitor monitor = at.mSpeedMonitor;
        List<Long> txSpeeds = monitor.txSamples;
        // 尚无采样时按总量估算速度
        long shownSpeed = null != txSpeeds && txSpeeds.size() == 0
                ? monitor.txTotal * 1000L / monitor.intervalMillis
                : monitor.getTxSpeed();
        at.getTextView(2131296774).setText(monitor.formatSpeed(shownSpeed));
        ((View) at.getTextView(2131296774).getParent()).setVisibility(View.VISIBLE);

        ((View) at.getTextView(2131296776).getParent()).setVisibility(View.VISIBLE);

        if (elapsedTime > 1000) {
            double seconds = elapsedTime * 0.001;
            at.getTextView(2131296778).setText(String.format("%.2f", seconds)+"s");
        }else{
            at.getTextView(2131296778).setText(elapsedTime+"ms");
        }
        ((View) at.getTextView(2131296778).getParent()).setVisibility(View.VISIBLE);

        // Upload rating: below 51200 gives 3, below 153600 gives 2, otherwise 1. For example,
        // 100000 gives 2.
        if(networkLevel == 0){
            long speed = shownSpeed;
            if(speed < 50 * 1024) networkLevel = 3;
            else if(speed < 150 * 1024) networkLevel = 2;
            else networkLevel = 1;
        }

        at.setNetworkLevel(networkLevel);
    }

};
