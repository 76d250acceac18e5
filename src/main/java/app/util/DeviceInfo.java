/*
 * Gathers device identity and hardware details for the app. getDeviceCode and getDeviceId keep one
 * value in step across two ConfigManager stores, chosen by the boolean flag (false and true), and
 * write back to whichever store lacks the chosen value. getDeviceInfo builds a flat map of
 * identifiers and Build fields, plus an "ext" map that fastjson serializes to a JSON string.
 * formatBytes turns the memory and disk byte counts into readable sizes. Identifiers that need a
 * permission become null when that permission is not granted.
 */
package app.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.tensorflow.lite.SDK;

import app.config.ConfigManager;
import app.model.IntPair;
import app.brabevik.codec.Md5Hasher;
import app.fileutil.FileUtils;
import app.common.base.util.AppUtil;

public class DeviceInfo {
    /**
     * Divides by 1024 while the value exceeds 1024, stepping B, KB, MB, GB and stopping at GB,
     * then formats with two decimals in the default locale. For example, 1536 gives 1.50KB.
     * Exactly 1024 stays 1024.00B because each test is strictly greater-than.
     */
    public static String formatBytes(long bytes){
        float temp = bytes;
        String unit = "B";
        if(temp>1024){
            unit = "KB";
            temp = temp/1024f;
            if(temp>1024){
                unit = "MB";
                temp = temp/1024f;
                if(temp>1024){
                    unit = "GB";
                    temp = temp/1024f;
                }
            }
        }
        return String.format("%.2f",temp)+unit;
    }

    /**
     * The SDK device number wins, then the cached value from the false store, then the persisted
     * value from the true store. When the result is non-blank and differs from a store, that store
     * is overwritten and saved, so both stores end up holding the result. If all three are blank,
     * the blank result is returned and nothing is written.
     */
    public static String getDeviceCode(){
        String cached = (String) ConfigManager.get(false,"_device_code_");
        String persisted = (String) ConfigManager.get(true,"_device_code_");
        String sdkNo = SDK.getInstance().getDeviceNO();
        String code = sdkNo;
        if (AppUtils.isBlank(code) && !AppUtils.isBlank(cached)) code = cached;
        if (AppUtils.isBlank(code) && !AppUtils.isBlank(persisted)) code = persisted;
        if (!AppUtils.isBlank(code) && (AppUtils.isBlank(cached) || !code.equals(cached))) {
            ConfigManager.put(false,"_device_code_", code);
            ConfigManager.save(false);
        }
        if (!AppUtils.isBlank(code) && (AppUtils.isBlank(persisted) || !code.equals(persisted))) {
            ConfigManager.put(true,"_device_code_", code);
            ConfigManager.save(true);
        }
        return code;
    }
    
    /**
     * Mirrors Defaults.DEFAULT_CODE and is assigned 0 in the static block below.
     */
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }

    /**
     * Prefers the false store and copies its value to the true store only if that store is blank,
     * so two differing non-blank values stay as they are. Otherwise it restores the false store
     * from the true store. Only when both are blank does it generate a new id: the lowercased MD5
     * of a random UUID string, written to both stores and saved so later calls return the same id.
     */
    public static String getDeviceId(){
        String cached = (String) ConfigManager.get(false,"_deviceId_");
        String persisted = (String) ConfigManager.get(true,"_deviceId_");
        if (!AppUtils.isBlank(cached)) {
            if (AppUtils.isBlank(persisted)) {
                ConfigManager.put(true, "_deviceId_", cached);
                ConfigManager.save(true);
            }
            return cached;
        }
        if (!AppUtils.isBlank(persisted)) {
            ConfigManager.put(false,"_deviceId_", persisted);
            ConfigManager.save(false);
            return persisted;
        }

        String newDeviceId = Md5Hasher.md5(UUID.randomUUID().toString()).toLowerCase();
        ConfigManager.put(false,"_deviceId_",newDeviceId);
        ConfigManager.put(true,"_deviceId_",newDeviceId);
        ConfigManager.save(false);
        ConfigManager.save(true);
        return newDeviceId;
    } 
    
    /**
     * Keys are put even when their value is null, so consumers see null for missing identifiers
     * rather than a missing key.
     */
    public static Map getDeviceInfo(Context context) {
        Map device = new HashMap();

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String wifiMac = info != null ? info.getMacAddress() : null;
        // A blank address, or the fixed value 02:00:00:00:00:00, counts as unusable and sends
        // control into the network-interface fallback below.
        if (!AppUtils.isBlank(wifiMac) && !"02:00:00:00:00:00".equals(wifiMac)) {
            wifiMac = wifiMac.toLowerCase();
        } else {
            wifiMac = null;
            // 只有取到的硬件地址无效或出错时，才读取 /sys 文件
            boolean readFile = false;
            try {
                // Tries eth1 first, then wlan0. If neither interface exists, readFile stays false
                // and the sysfs file is not read.
                java.net.NetworkInterface netIf = java.net.NetworkInterface.getByName("eth1");
                if (netIf == null) netIf = java.net.NetworkInterface.getByName("wlan0");
                if (netIf != null) {
                    byte[] mac = netIf.getHardwareAddress();
                    if (mac != null) {
                        StringBuilder buf = new StringBuilder();
                        // Each byte becomes two uppercase hex digits followed by a colon. The
                        // trailing colon is then removed and the whole string is lowercased.
                        for (byte b : mac) buf.append(String.format("%02X:", b));
                        if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                        String m = buf.toString();
                        if (!AppUtils.isBlank(m) && !"02:00:00:00:00:00".equals(m)) {
                            wifiMac = m.toLowerCase();
                        } else {
                            readFile = true;
                        }
                    }
                }
            } catch (Exception ignored) {
                ignored.getMessage();
                readFile = true;
            }
            if (readFile) {
                try {
                    // Last fallback, reached only when the interface returned the fixed value or
                    // an exception was thrown.
                    String m = FileUtils.readFile("/sys/class/net/wlan0/address");
                    if (!AppUtils.isBlank(m) && !"02:00:00:00:00:00".equals(m)) {
                        wifiMac = m.trim().toLowerCase();
                    }
                } catch (Exception ignored) { ignored.getMessage(); }
            }
        }
        device.put("mac", wifiMac);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // The IMEI is queried only when READ_PHONE_STATE is granted; otherwise it is null.
        String imei = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED ? tm.getDeviceId() : null;
        device.put("imei", imei);

        String btMac = null;
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter, getDefaultAdapter returns null and the call throws; the catch
                // below then leaves btMac null.
                if (btAdapter.getAddress() != null && !"02:00:00:00:00:00".equals(btAdapter.getAddress())) {
                    btMac = btAdapter.getAddress().toLowerCase();
                }
            } catch (Exception ignored) { ignored.getMessage(); }
        }
        device.put("bt_mac", btMac);

        device.put("model", Build.MODEL);
        device.put("brand", Build.BRAND);
        device.put("channel_no", AppConfig.channel);
        device.put("system_model", "android");
        device.put("version", Build.VERSION.RELEASE);
        device.put("app_type", AppConfig.appName);
        device.put("app_version", AppConfig.versionName);
        device.put("package", AppConfig.packageName);
        device.put("manufacture", Build.MANUFACTURER);
        // device_type is 11 for a tablet and 10 otherwise, as decided by AppUtil.isTablet.
        device.put("device_type", AppUtil.isTablet(context) ? 11 : 10);

        String serial = null;
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            serial = Build.getSerial();
            // A serial equal to Build.UNKNOWN is stored as null.
            if (!AppUtils.isBlank(serial) && serial.equals(Build.UNKNOWN)) serial = null;
        } else {
        }
        device.put("serial", serial);

        Map ext = new HashMap();
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ext.put("android_id", deviceId);
        ext.put("board", Build.BOARD);

        Collection cpus = java.util.Arrays.asList(Build.SUPPORTED_ABIS);
        StringBuilder cpus_str = new StringBuilder();
        // Each ABI is prefixed with a comma and substring(1) drops the first one. For example,
        // [arm64-v8a, armeabi-v7a] becomes "arm64-v8a,armeabi-v7a".
        for (Object cpu : cpus) cpus_str.append(",").append(cpu.toString());
        ext.put("cpu_api", cpus_str.substring(1));
        ext.put("dpi", context.getResources().getDisplayMetrics().densityDpi);
        try {
            // If this block fails, only the keys put before the failure remain; for example,
            // display can be present without display_dp.
            IntPair displaySize = AppUtil.getScreenSize(context);
            ext.put("display", displaySize.first + "_" + displaySize.second);
            ext.put("display_dp", AppUtil.toDp(context, displaySize.first) + "_" + AppUtil.toDp(context, displaySize.second));
        }catch (Exception e){e.getMessage();}
        // camera_info is copied from the persistent (true) store only when that store holds one.
        Map camera_info = (Map) ConfigManager.get(true,"camera_info");
        if (camera_info != null) {
            ext.put("camera_info", camera_info);
        }

        // 内存
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(minfo);
        // Total RAM from MemoryInfo.totalMem, formatted by formatBytes and stored under the key
        // momory.
        ext.put("momory", formatBytes(minfo.totalMem));

        Map cpu_info = new HashMap();
        List cpu_keys = Arrays.asList("processor", "hardware", "serial");
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String line = br.readLine();
            // Reading stops at the first blank or missing line, so only the lines before it are
            // scanned.
            while (!AppUtils.isBlank(line)) {
                String[] ps = line.split("\\s+");
                // The next line is read before the key checks so that each continue still advances
                // the loop.
                line = br.readLine();
                String key = ps[0].trim().toLowerCase();
                if (!cpu_keys.contains(key)) continue;
                String value = "";
                // Splitting on whitespace leaves the colon at ps[1], so the value starts at index
                // 2. For example, "processor : 0" gives ["processor", ":", "0"], which maps
                // processor to "0".
                for (int i = 2; i < ps.length; i++) {
                    value += ps[i] + " ";
                }
                value = value.trim();
                if (value.equals("")) continue;
                // A later line with the same key overwrites the earlier value.
                cpu_info.put(key, value);
            }
            br.close();
        } catch (Exception e) {
            e.getMessage();
        }
        ext.put("cpu_info", cpu_info);


        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // The line-1 phone number is read only when READ_PHONE_STATE is granted.
        String PhoneNumber = context.checkCallingOrSelfPermission(
                android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ? null
                : telephonyManager.getLine1Number();
        ext.put("phone_no", PhoneNumber);

        String locale = AppUtil.getLanguageTag(AppUtil.getSystemLocale(context));
        ext.put("locale", locale);

        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getAbsolutePath());
            long blockSize = statFs.getBlockSizeLong();
            // Both totals are block count times block size for the external storage path. A
            // failure leaves out whichever keys were not yet put.
            ext.put("disk", formatBytes(statFs.getBlockCountLong() * blockSize));
            ext.put("free_disk", formatBytes(statFs.getAvailableBlocksLong() * blockSize));
        }catch (Exception e){e.getMessage();}
        // ext is nested as a JSON string, not as a map.
        device.put("ext", JSON.toJSONString(ext));

        return device;
    }

}
