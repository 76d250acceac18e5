/*
 * Builds a large PNG test image once: it decodes a bundled raw image, scales it to 4500 by 4500
 * pixels and writes it to the activity's upload path. All work is skipped when that file already
 * exists.
 */
package app.ui.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.norrano.skin.R;
import com.norrano.skin.ui.activity.NetworkActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.fileutil.FileUtils;

public class ImageExportTask implements Runnable {

    private final NetworkActivity activity;

    public ImageExportTask(NetworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        File mDetectFile = new File(activity.mUploadPath);
        if (mDetectFile.exists()) {
            return;
        }
        if (!mDetectFile.getParentFile().exists()) {
            FileUtils.createFile(mDetectFile, false);
        }

        Bitmap srcBitmap = null;
        if (activity != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            //可以避免OOM
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            //内存不足时允许系统回收像素数据
            options.inPurgeable = true;
            options.inInputShareable = true;
            InputStream raw = activity.getResources().openRawResource(R.raw.detect);
            srcBitmap = BitmapFactory.decodeStream(raw, null, options);
            try {
                raw.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
        if (srcBitmap == null) {
            return;
        }
        int maxSide = 4500;
        // Width and height scale apart, so the aspect ratio is not kept; a 900 by 600 source gives
        // sx 5 and sy 7.5, and both sides come out at 4500.
        float sx = (1.0f * maxSide) / srcBitmap.getWidth();
        float sy = (1.0f * maxSide) / srcBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        Bitmap destBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrix, true);
        // The source is freed once the scaled copy exists, and the copy is freed after it is
        // written, to keep peak memory down.
        srcBitmap.recycle();
        FileUtils.saveBitmap(destBitmap, 100, mDetectFile.getAbsolutePath(), Bitmap.CompressFormat.PNG);
        destBitmap.recycle();
    }
}
