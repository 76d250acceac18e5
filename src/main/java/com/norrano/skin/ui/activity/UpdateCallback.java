/*
 * Handles the server's answer to an update check started by UpdateChecker. An answer counts only
 * when code is 0 and status is 1. For zmskin_leshen it shows an update dialog on the UI thread
 * unless the version matches the stored ignoreVersion. Other channels store updateVersion, pick an
 * apk path in the update directory and bind DownloadFileService. Each path clears checkingUpdate
 * except the dialog path.
 */
package com.norrano.skin.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.norrano.skin.ui.service.DownloadFileService;

import app.config.ConfigManager;
import app.net.http.HttpClient;
import app.fileutil.FileUtils;
import app.ui.callback.UpdateDialogTask;
import app.util.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

public class UpdateCallback extends HttpClient.ResponseCallback {
    public final UpdateChecker checker;
    public final String url;

    public UpdateCallback(UpdateChecker checker, String url) {
        this.checker = checker;
        this.url = url;
    }

    @Override
    public void onError(Response response, Exception e) {
        checker.activity.checkingUpdate = false;
    }

    @Override
    public void onSuccess(Object result, Response response) {
        HashMap data = (HashMap) result;

        try {
            // A code or status that is not an Integer throws ClassCastException, which the catch
            // below handles by clearing the flag.
            if (data != null
                    && data.containsKey("code")
                    && data.containsKey("status")
                    && (Integer) data.get("code") == 0
                    && 1 == (Integer) data.get("status")) {

                if ("zmskin_leshen".equals(AppConfig.channel)) {

                    String newVersion = (String) data.get("version");
                    String ignoreVersion = (String) ConfigManager.get(false, "ignoreVersion");
                    if (newVersion != null && newVersion.equals(ignoreVersion)) {
                        checker.activity.checkingUpdate = false;
                    } else {
                        //提示框更新
                        String content = (String) data.get("desc");
                        String url = data.get("url").toString();
                        checker.activity.runOnUiThread(new UpdateDialogTask(this, newVersion, content, url));
                    }
                } else {
                    // The file is named after the version, so version 2.3.1 gives
                    // <updateDir>/2.3.1.apk; a version that leads outside the update directory
                    // stops the update.
                    String apkPath = FileUtils.getUpdateDir() + File.separator + data.get("version") + ".apk";
                    if (!isInsideDir(new File(String.valueOf(FileUtils.getUpdateDir())), new File(apkPath))) {
                        checker.activity.checkingUpdate = false;
                        return;
                    }
                    // updateVersion is saved before the download, so onProgress and later
                    // checkUpdate calls compare against it.
                    ConfigManager.put(false, "updateVersion", data.get("version"));
                    ConfigManager.save(false);
                    checker.activity.apkUrl = data.get("url").toString();
                    checker.activity.apkPath = apkPath;
                    //开启服务来下载更新的安装包
                    Intent intent = new Intent(checker.activity, DownloadFileService.class);
                    // Binding runs downloadConnection.onServiceConnected, which starts the
                    // download that installs when it ends.
                    checker.activity.bindService(intent, checker.activity.downloadConnection, Context.BIND_AUTO_CREATE); //绑定服务
                    checker.activity.checkingUpdate = false;
                }
            } else {
                checker.activity.checkingUpdate = false;
            }
        } catch (Exception e) {
            e.getMessage();
            checker.activity.checkingUpdate = false;
        }
    }

    /**
     * Compares canonical paths, so ".." parts are resolved first. The added separator keeps a
     * sibling from matching: /data/upd does not hold /data/update2/a.apk.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }
}
