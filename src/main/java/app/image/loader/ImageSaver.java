/*
 * Downloads an image from a URL through Glide, writes it as a JPEG into the folder given by
 * FileUtils.getImageDir, and reports the saved path. run blocks on a Glide future, so it must run
 * off the main thread. It calls saveBitmap, which sets savedFile, and then reports through the
 * callback from a finally block, with the path or with null.
 */
package app.image.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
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
     * Set by saveBitmap and read by run to decide what to report; it stays null until a save is
     * attempted.
     */
    public File savedFile;

    public ImageSaver(Context context, String url, LoadCallback callback) {
        this.url = url;
        this.callback = callback;
        this.context = context;
    }

    public void saveBitmap(Context context, Bitmap bitmap) {
        String galleryPath = FileUtils.getImageDir();
        // The file name is the current time in milliseconds plus ".jpg".
        String name = System.currentTimeMillis() + ".jpg";
        savedFile = new File(galleryPath, name);
        FileOutputStream out = null;
        try {
            // The image folder may not exist yet on a fresh device.
            FileUtils.createFile(savedFile, true);
            out = new FileOutputStream(savedFile);
            // Quality 100. A false return from compress is turned into an IOException, so the same
            // cleanup deletes the file.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("compress failed");
            }
            out.flush();
        } catch (FileNotFoundException e) {
            e.getMessage();
            savedFile.delete();
        } catch (IOException e) {
            e.getMessage();
            // a partly written file is not a saved image
            savedFile.delete();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.getMessage();
            }
        }
        // The media scanner broadcast is also sent after a failed write.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(savedFile)));
    }

    @Override
    public void run() {
        Bitmap myBitmap = null;
        try {
            try {
                FutureTarget<Bitmap> futureTarget = Glide.with(context)
                                   .asBitmap()
                                   .load(url)
                                   .submit();
                // get blocks until Glide delivers the bitmap. Any failure leaves myBitmap null, so
                // no save is attempted.
                myBitmap = futureTarget.get();
            } catch (Exception e) {
                e.getMessage();
            }

            if (myBitmap != null) try {
                saveBitmap(context, myBitmap);
            } catch (Exception e) {
                e.getMessage();
            }
        } finally {
            // The result is reported even when loading or saving failed, then as a null path.
            if (myBitmap != null && savedFile.exists()) {
                // Success needs both a loaded bitmap and a file that still exists after
                // saveBitmap.
                callback.onComplete(savedFile.getPath());
            } else {
                Objects.requireNonNull(callback);
                new Message();
                // Null tells the caller that loading or saving failed.
                callback.onComplete(null);
            }
        }
    }
}
