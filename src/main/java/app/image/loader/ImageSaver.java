package app.image.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import f.b.a.j_2;
import f.b.a.t.f_2;
import app.bridge.DownloadListener;
import app.fileutil.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class ImageSaver implements Runnable {

    public static String TAG = ImageSaver.class.getName();

    public LoadCallback callback;
    public String url;
    public Context context;
    /**
     * Set only in saveBitmap. run calls that only with a loaded bitmap, so savedFile is set
     * whenever run reads it.
     */
    public File savedFile;

    public ImageSaver(Context context, String url, LoadCallback callback) {
        this.url = url;
        this.callback = callback;
        this.context = context;
    }

    public void saveBitmap(Context context, Bitmap bitmap) {
        String galleryPath = FileUtils.getImageDir();
        // Named by the current time in milliseconds. Two saves in the same millisecond write the
        // same file.
        String name = System.currentTimeMillis() + ".jpg";
        savedFile = new File(galleryPath, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(savedFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.getMessage();
            }
        }
        // Sent even when writing failed, because the errors above are only caught.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savedFile)));
    }

    @Override
    public void run() {
        Bitmap myBitmap = null;
        try {
            try {
                j_2 requestBuilder = f.b.a.c_2.d(context)
                                   .k()
                                   .F(url);
                f_2 futureTarget = new f_2<>(Integer.MIN_VALUE, Integer.MIN_VALUE);
                requestBuilder.C(futureTarget, futureTarget, requestBuilder, f.b.a.v.d_2.b);
                // The load is read back synchronously inside run.
                myBitmap = (Bitmap) futureTarget.get();
            } catch (Exception e) {
                e.getMessage();
            }

            if (myBitmap != null) try {
                saveBitmap(context, myBitmap);
            } catch (Exception e) {
                e.getMessage();
            }
        } finally {
            // The result is reported even when loading or saving failed.
            if (myBitmap != null && savedFile.exists()) {
                ((DownloadListener) callback).onComplete(savedFile.getPath());
            } else {
                // The callback must be a DownloadListener, or the casts throw. Nothing is reported
                // to it on this path.
                Objects.requireNonNull((DownloadListener) callback);
                new Message();
            }
        }
    }
}
