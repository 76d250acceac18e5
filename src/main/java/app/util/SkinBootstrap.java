/*
 * Sets up app-wide state at launch and checks the user's session. init creates the ConfigManager
 * singleton, starts the SDK and picks a device code from manifest meta-data or the SDK. It stores
 * that code, attaches it to crash reports and then runs fetchUserInfo and installWebAsync.
 * fetchUserInfo depends on isResponseValid, which clears the saved token on rejected codes, so
 * later non-forced calls stop requesting. WebInstallTask copies a zipped web bundle from the
 * assets, unpacks it under FileUtils.getRootPath() and records unzip's result as h5_web, reusing
 * the folder on later runs when that value covers its file count.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.norrano.skin.ui.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.tensorflow.lite.SDK;

import app.config.ConfigManager;
import app.net.http.HttpClient;
import app.fileutil.FileUtils;
import common.text.StringBuilders;
import app.common.base.util.AppUtil;

public class SkinBootstrap {

   public static PackageInfo packageInfo;

   /**
    * Without force, this does nothing while accessToken is blank. It reacts only to responses that
    * isResponseValid rejects, and only a forced call opens the login screen.
    */
   public static void fetchUserInfo(final Context context, final boolean force) {
      if (!force && AppUtils.isBlank(AppConfig.accessToken)) {
         return;
      }
      // Requests baseUrl plus the user-get path and parses the body into a HashMap.
      String url = StringBuilders.concat(new StringBuilder(), AppConfig.baseUrl, "/skinSrv/user/get");
      HttpClient.get(url, null, new HttpClient.ResponseCallback() {
         @Override
         public void onError(Response response, Exception error) {
         }

         @Override
         public void onSuccess(Object result, Response response) {
            // A null result passes isResponseValid as valid, so nothing happens.
            HashMap map = (HashMap) result;
            if (!SkinBootstrap.isResponseValid(map)) {
               if (force) {
                  SkinBootstrap.gotoLogin(context);
               }
               // isResponseValid returns false only when an Integer code is present, so these
               // casts find one. The toast text is the string resource named error_ plus the code,
               // for example error_810004.
               if (((Integer) map.get("code")).intValue() == 810003 || ((Integer) map.get("code")).intValue() == 810004) {
                  SkinBootstrap.showToast(context, ResourceUtils.getStringByName(context,
                          StringBuilders.of("error_").append(map.get("code")).toString()));
               }
            }
         }
      }, HashMap.class);
   }

   /**
    * Stores the screen orientation and chooses AppConfig.locale, then applies it with setLocale
    * and finally calls AppConfig.apply.
    */
   public static void refreshConfig(Context context) {
      AppConfig.orientation = context.getResources().getConfiguration().orientation;
      if ("zmskin_os".equals(AppConfig.appName)) {
         Locale locale = AppUtil.getSystemLocale(context);
         StringBuilders.of("freshConfig - zmskin_os mode, locale:").append(locale != null ? locale.toString() : "null")
                 .append(" isSupport:").append(AppConfig.isLanguageSupported(locale)).toString();
         // An unsupported system locale is replaced by Locale.US.
         if (!AppConfig.isLanguageSupported(locale)) {
            locale = Locale.US;
         }

         if (locale != null) {
            AppConfig.locale = locale;
            locale.toString();
         }

         AppConfig.setLocale(context, AppConfig.locale);
      } else {
         // Other apps use Locale.CHINA unless the channel is one of the two listed. Those channels
         // take the system locale.
         if (!"zmskin_tianli".equals(AppConfig.channel) && !"zmskin_yy_os".equals(AppConfig.channel)) {
            AppConfig.locale = Locale.CHINA;
         } else {
            Locale locale = AppUtil.getSystemLocale(context);
            if (locale != null) {
               locale.toString();
            }

            // A null system locale leaves the previous AppConfig.locale in place.
            if (locale != null) {
               AppConfig.locale = locale;
               locale.toString();
            }
         }

         AppConfig.setLocale(context, AppConfig.locale);
      }

      Locale current = AppConfig.locale;
      if (current != null) {
         current.toString();
      }
      AppConfig.apply();
   }

   /**
    * Returns false only when the map holds "code" equal to 10001, 10003, 10004, 810003 or 810004.
    * In that case the stored token and accessToken are cleared and saved. A null map or a map
    * without "code" counts as valid. A "code" that is not an Integer throws ClassCastException.
    */
   public static boolean isResponseValid(Map map) {
      if (map != null && map.containsKey("code") && (((Integer) map.get("code")).intValue() == 10001
              || ((Integer) map.get("code")).intValue() == 10003 || ((Integer) map.get("code")).intValue() == 10004
              || ((Integer) map.get("code")).intValue() == 810003 || ((Integer) map.get("code")).intValue() == 810004)) {
         // the token is no longer accepted, forget it
         ConfigManager.remove(false, "access_token");
         // With accessToken cleared, later non-forced fetchUserInfo calls return early.
         AppConfig.accessToken = null;
         ConfigManager.save(false);
         return false;
      }
      return true;
   }

   public static void init(final Context context) {
      // The singleton is created only once, from the application context.
      if (ConfigManager.instance == null) {
         ConfigManager.instance = new ConfigManager(context.getApplicationContext());
      }

      // A failed SDK startup is logged and init carries on. The channel passed to the SDK depends
      // on appName.
      try {
         String sdkChannel = "zmskin_os".equals(AppConfig.appName) ? "yiyuan" : "yimei";
         SDK.getInstance().startup(context.getApplicationContext(), sdkChannel);
      } catch (Exception e) {
         Log.i("ApplicationUitl", StringBuilders.of("SDK初始化失败 ").append(e.getMessage()).toString(), e);
      }

      String deviceNo = SDK.getInstance().getDeviceNO();
      // A blank device number becomes "-".
      if (AppUtils.isBlank(deviceNo)) {
         deviceNo = "-";
      }

      // DEMO_DEVICE meta-data takes priority over the SDK number, and either value is trimmed; for
      // example " X " gives "X".
      String demoDevice = (String) AppUtil.getMetaData(context, "DEMO_DEVICE");
      if (AppUtils.isBlank(demoDevice)) {
         AppConfig.deviceCode = deviceNo.trim();
      } else {
         AppConfig.deviceCode = demoDevice.trim();
      }

      // A blank code removes the stored device_no. A non-blank code is stored and triggers a
      // non-forced user fetch, which does nothing without a token.
      if (AppUtils.isBlank(AppConfig.deviceCode)) {
         ConfigManager.remove(false, "device_no");
      } else {
         ConfigManager.put(false, "device_no", AppConfig.deviceCode);
         fetchUserInfo(context, false);
      }

      // Saves in both cases, so the change to device_no is persisted.
      ConfigManager.save(false);
      // Crash reports carry the device code and the device id from here on.
      CrashReport.putUserData(context, "device_no", AppConfig.deviceCode);
      CrashReport.putUserData(context, "device_id", DeviceInfo.getDeviceId());
      try {
         boolean blank = AppUtils.isBlank(AppConfig.accessToken);
         if (!blank) {
            // The user id is the third dot-separated part of accessToken, so "a.b.c" gives "c".
            // With fewer than three parts the index throws, the catch below swallows it, and no
            // user id is set.
            CrashReport.setUserId(AppConfig.accessToken.split("\\.")[2]);
         }
      } catch (Exception e) {
         e.getMessage();
      }

      installWebAsync(context);
   }

   /**
    * Starts WebInstallTask only when WRITE_EXTERNAL_STORAGE is granted. Otherwise nothing is
    * installed and defaultBaseUrl keeps its value.
    */
   public static void installWebAsync(final Context context) {
      String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
      boolean granted = AppUtil.hasPermission(context, permission);
      if (granted) {
         (new WebInstallTask(context)).execute(new String[]{""});
      }

   }

   public static void gotoLogin(Context context) {
      Intent intent = new Intent();
      Class activityClass = LoginActivity.class;
      intent.setClass(context, activityClass);
      context.startActivity(intent);
   }

   /**
    * A null context is ignored. The toast is built from the application context and centred on
    * screen.
    */
   public static void showToast(Context context, String text) {
      if (context == null) {
         return;
      }
      Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
   }

   /**
    * Does its work on an AsyncTask background thread. It returns true when the web folder is
    * ready, whether reused or freshly unpacked, and false for a null context or any exception.
    */
   public static class WebInstallTask extends AsyncTask<String, Void, Boolean> {

      public Context context;

      public WebInstallTask(Context context) {
         this.context = context;
      }

      @Override
      public Boolean doInBackground(String... args) {
         if (context == null) {
            return false;
         }

         try {
            long start = System.currentTimeMillis();

            String tag = AppUtil.getWebDirName(context);
            // fe is the copied bundle file and feDir the unpacked folder, both under the root path
            // and named from tag.
            String file = FileUtils.getRootPath() + File.separator + tag + "-web.20261023";
            File fe = new File(file);

            String e = FileUtils.getRootPath() + File.separator + tag;
            File feDir = new File(e);

            if (fe.exists() && feDir.exists()) {
               List files = FileUtils.listFiles(feDir, null);
               Integer h5version = (Integer) ConfigManager.get(false, "h5_web");
               // The folder is reused when the stored h5_web is at least the number of listed
               // files. For example, h5_web 120 with 118 files is reused, while 125 files forces a
               // reinstall.
               if (h5version != null && h5version >= files.size()) {

                  String message = "installWeb localcache:" + h5version +
                          " 耗时：" + (System.currentTimeMillis() - start);
                  if (AppConfig.useLocalWeb) {
                     // The web base URL points at the local folder only when useLocalWeb is
                     // set.
                     AppConfig.defaultBaseUrl = "file:" + feDir.getAbsolutePath();
                  }
                  return true;
               }
               String message = "installWeb localcache 不一致:" + h5version + "  files：" + files.size();
            } else {
            }

            // A reinstall deletes the whole root path, the old bundle file included, before
            // copying a fresh one.
            File dfdir = new File(FileUtils.getRootPath());
            if (dfdir.exists()) {
               FileUtils.deleteFile(dfdir);
            }

            File webfile = new File(file);
            try {
               AssetManager mm = context.getAssets();
               // The bundle asset is streamed into webfile in chunks of 1024 bytes.
               InputStream input_is = mm.open("web.20261023");
               FileUtils.createFile(webfile, true);
               FileOutputStream fos = new FileOutputStream(webfile);

               byte buffer[] = new byte[1024];
               int len = 0;
               while ((len = input_is.read(buffer)) > 0) {
                  fos.write(buffer, 0, len);
               }
               fos.flush();
               fos.close();
               input_is.close();
            } catch (Exception ee) {
               ee.getMessage();
               // A failed copy deletes the partial file, and the steps below still run.
               webfile.delete();
            }

            // unpack into a temporary folder, then move it over the web folder
            File tmpFf = new File(FileUtils.getRootPath() + File.separator + tag + ".tmp");
            if (tmpFf.exists()) {
               FileUtils.deleteFile(tmpFf);
            }
            // unzip's return value becomes h5_web, which the reuse check compares with the
            // folder's file count on later runs.
            int version = FileUtils.unzip(tmpFf.getAbsolutePath() + File.separator, webfile.getAbsolutePath());
            if (feDir.exists()) {
               FileUtils.deleteFile(feDir);
            }
            tmpFf.renameTo(feDir);

            long end = System.currentTimeMillis();


            // Switches the base URL to the local folder under the same condition as the reuse
            // path.
            if (AppConfig.useLocalWeb) {
               AppConfig.defaultBaseUrl = "file:" + feDir.getAbsolutePath();
            }

            ConfigManager.put(false, "h5_web", version);
            ConfigManager.save(false);

         } catch (Exception e) {
            e.getMessage();
            return false;
         }

         return true;
      }

   }
}
