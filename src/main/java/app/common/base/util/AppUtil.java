package app.common.base.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.norrano.skin.R;
import com.norrano.skin.ui.activity.camera.BaseCameraActivity;
import com.norrano.skin.ui.widget.MessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.image.ImageRequestManager;
import app.model.IntPair;
import app.util.DismissClickListener;
import app.util.ResourceUtils;
import app.util.WifiSettingsClickListener;

/**
 * The app's helper for device, display, network and package facts.
 *
 * The kiosk's own hardware settings are read from one plain properties file on the device,
 * {@code <FileUtils.getRootDir()>/device.properties}:
 * {@code model} (hardware model 1..6, see isDevice), {@code camera_id} (camera index to open,
 * see useSavedCamera) and {@code gpio_dir} (folder of the light GPIOs, default /sys/class/gpio).
 */
public class AppUtil {

    /** Reads one key of {@code <root>/device.properties}; null when the file or key is missing. */
    private static String getDeviceSetting(String key) {
        File file = new File(FileUtils.getRootDir(), "device.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        String value = props.getProperty(key);
        return value == null ? null : value.trim();
    }

    /** True when the kiosk's hardware model (setting {@code model}) is n. */
    public static boolean isDevice(int n) {
        return String.valueOf(n).equals(getDeviceSetting("model"));
    }

    /** Writes level to the GPIO value file of pin under the folder set by {@code gpio_dir}. */
    public static void setPinLevel(int pin, int level) {
        String dir = getDeviceSetting("gpio_dir");
        if (dir == null || dir.isEmpty()) {
            dir = "/sys/class/gpio";
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "gpio" + pin + "/value"))) {
            out.write(String.valueOf(level).getBytes());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /** True when a camera index is set ({@code camera_id}); it then becomes BaseCameraActivity.cameraId. */
    public static boolean useSavedCamera(Activity activity) {
        String saved = getDeviceSetting("camera_id");
        if (saved == null || saved.isEmpty()) {
            return false;
        }
        try {
            BaseCameraActivity.cameraId = Integer.parseInt(saved);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The size of the area the camera preview is scaled into: the full display in px. */
    public static IntPair getSensorSize(Activity activity) {
        return getScreenSize(activity);
    }

    public static boolean isActivated(Context context) {
        return Boolean.TRUE.equals(ConfigManager.get(false, "activated"));
    }

    public static void setActivated(Context context, boolean activated) {
        ConfigManager.put(false, "activated", activated);
        ConfigManager.save(false);
    }

    public static String getUserAgentBase(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The real display size in px (first = width, second = height). */
    public static IntPair getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        return new IntPair(dm.widthPixels, dm.heightPixels);
    }

    public static int toDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A manifest meta-data value: String, or Integer for android:resource; null when absent. */
    public static Object getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** True while the system may still ask the user for one of the denied permissions. */
    public static boolean canAskAgain(Activity activity, List<String> denied) {
        for (String permission : denied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** The device's own locale, not the one the app applied to its resources. */
    public static Locale getSystemLocale(Context context) {
        return Resources.getSystem().getConfiguration().locale;
    }

    /** Language, plus "-" and the country when there is one: "zh-TW", "en". */
    public static String getLanguageTag(Locale locale) {
        if (locale.getCountry().isEmpty()) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /** Folder name of the unpacked web bundle; a new app version unpacks its own bundle. */
    public static String getWebDirName(Context context) {
        return "web_" + getVersionName(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static CharSequence getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /** Shows the "no network" dialog: OK opens the Wi-Fi settings, cancel (when cancelable) closes it. */
    public static Dialog showNetworkDialog(Context context, boolean cancelable) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setCancelable(cancelable);
        dialog.msgTv.setText(ResourceUtils.getStringByName(context, "network_error"));
        dialog.okTv.setText(R.string.network_settings);
        dialog.okTv.setVisibility(View.VISIBLE);
        dialog.okTv.setOnClickListener(new WifiSettingsClickListener(context));
        if (cancelable) {
            dialog.cancelTv.setVisibility(View.VISIBLE);
            dialog.cancelTv.setOnClickListener(new DismissClickListener(dialog));
        }
        dialog.show();
        return dialog;
    }

    public static void installApk(Context context, String apkPath) {
        File apk = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.norrano.skin.fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /** The app's Glide request manager (ImageRequestManager, see GeneratedAppGlideModuleImpl). */
    public static ImageRequestManager with(Context context) {
        return (ImageRequestManager) Glide.with(context);
    }

    /**
     * False when the clock is behind the last server time ConfigSyncTask stored (store T
     * last_sys_time), or behind 2024-05-17 when none is stored.
     */
    public static boolean isSystemTimeValid() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String last = (String) ConfigManager.get(true, "last_sys_time");
        try {
            long min = sf.parse(last == null ? "2024-05-17 00:00:00" : last).getTime();
            return System.currentTimeMillis() >= min;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Runs {@code ping -c count host}. Returns the exit code, then each non-empty output line,
     * joined with "\n\t"; null when it could not run or printed nothing.
     */
    public static String ping(String host, int count) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(count), host});
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
            reader.close();
            int exit = process.waitFor();
            if (lines.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder(String.valueOf(exit));
            for (String l : lines) {
                sb.append("\n\t").append(l);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
