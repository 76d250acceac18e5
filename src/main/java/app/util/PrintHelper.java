package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;

/**
 * A helper class for printing {@link android.graphics.Bitmap}s.
 */
public class PrintHelper {

    /**
     * Callback notifying that the printing framework is done with printing the images.
     */
    public interface FinishListener {

        /**
         * Called when the printing framework is done with the printing data.
         */
        void onFinish();
    }

    /**
     * Adapter printing a list of bitmaps, one per page.
     */
    @RequiresApi(19)
    public class BitmapPrintAdapter extends PrintDocumentAdapter {

        public final String jobName;

        public final List<Bitmap> bitmaps;

        public final int fittingMode;

        public final FinishListener finishListener;

        public PrintAttributes attributes;

        public BitmapPrintAdapter(String jobName, int fittingMode, List<Bitmap> bitmaps,
                           FinishListener callback) {
            this.jobName = jobName;
            this.fittingMode = fittingMode;
            this.bitmaps = bitmaps;
            this.finishListener = callback;
        }

        @Override
        public void onFinish() {
            if (finishListener != null) {
                finishListener.onFinish();
            }
        }

        @Override
        public void onLayout(PrintAttributes oldPrintAttrs, PrintAttributes newPrintAttrs,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata) {
            attributes = newPrintAttrs;
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                    .setPageCount(bitmaps.size())
                    .build();

            callback.onLayoutFinished(info, !newPrintAttrs.equals(oldPrintAttrs));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            new ImagePrintTask(PrintHelper.this, cancellationSignal,
                    attributes, bitmaps, attributes, fittingMode, destination, callback).execute();
        }
    }

    public final Context context;

    // Handed to ImagePrintTask as its fitting mode; 2 scales to fill the page.
    public int scaleMode = 2;

    /**
     * Create a new PrintHelper.
     *
     * @param context A context for accessing system resources
     */
    public PrintHelper(@NonNull Context context) {
        this.context = context;
    }

    public static Bitmap applyColorMode(Bitmap bitmap, int colorMode) {
        if (colorMode != PrintAttributes.COLOR_MODE_MONOCHROME) {
            return bitmap;
        }

        Bitmap grayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(grayscale);

        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bitmap, 0, 0, p);
        c.setBitmap(null);

        return grayscale;
    }

    /**
     * Sends the bitmaps to the system print service, one per page.
     * The page orientation follows the first bitmap.
     *
     * @param jobName The print job name
     * @param bitmaps Bitmaps to print.
     */
    public void print(@NonNull String jobName, @NonNull List<Bitmap> bitmaps) {
        PrintManager printManager = (PrintManager) context.
                getSystemService(Context.PRINT_SERVICE);
        Bitmap any = bitmaps.get(0);
        boolean isPortrait = any.getWidth() <= any.getHeight();
        PrintAttributes.MediaSize mediaSize = isPortrait
                ? PrintAttributes.MediaSize.UNKNOWN_PORTRAIT :
                PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;

        PrintAttributes attr = new PrintAttributes.Builder()
                .setMediaSize(mediaSize)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();

        printManager.print(jobName, new BitmapPrintAdapter(jobName, scaleMode, bitmaps, null), attr);
    }

}
