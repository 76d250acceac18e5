/*
 * Clears the app's image folder and its media-store rows, then moves an older web view cache
 * folder into the new cache location. The three steps run in order, each in its own try block, so
 * a failure in one does not stop the later ones.
 */
package app.ui.callback;

import android.provider.MediaStore;

import com.norrano.skin.ui.activity.MainActivity;

import java.io.File;

import app.fileutil.FileUtils;

public class ClearCacheTask implements Runnable {

    private final MainActivity activity;

    public ClearCacheTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            FileUtils.deleteFile(new File(FileUtils.getImageDir()));
        } catch (Exception e) {
            //ignore
        }
        try {
            String whereClause = MediaStore.Images.ImageColumns.DATA + " like ?";
            // The trailing % makes the LIKE match every media row whose stored path starts with
            // the image folder path.
            String[] whereArgs = new String[]{FileUtils.getImageDir() + "%"};
            activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, whereClause, whereArgs);
        } catch (Exception e) {
            //ignore
        }

        try {
            File oldCacheDir = new File(activity.getCacheDir().toString(), "CacheWebViewCache");
            File cacheDir = new File(FileUtils.getCacheDir(), "webViewCache");
            FileUtils.createFile(cacheDir, false);
            // When no old folder exists, only the new folder is created.
            if (oldCacheDir.exists()) {
                //旧缓存转移到新的路径
                FileUtils.copyDir(oldCacheDir.getAbsolutePath(), cacheDir.getAbsolutePath());
                //清理旧缓存目录
                FileUtils.clearDir(oldCacheDir.getPath());
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
