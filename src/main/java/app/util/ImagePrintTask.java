/*
 * Renders a list of bitmaps into a PDF, one page each, on a background thread and reports to a
 * print-framework write callback. doInBackground converts each bitmap for the color mode, then
 * scales and centers it within the page content rectangle. It writes the document to the
 * destination descriptor and returns any Throwable rather than throwing it. onPostExecute then
 * reports cancellation, success for all pages, or failure.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImagePrintTask extends AsyncTask<Void, Void, Throwable> {

    public final ParcelFileDescriptor descriptor;

    /**
     * The value 2 selects fill, using the larger scale and possibly cropping; any other value fits
     * the whole image on the page.
     */
    public final int fitMode;

    public final CancellationSignal signal;

    public final List<Bitmap> bitmaps;

    public final PrintAttributes attributes;

    public final PrintDocumentAdapter.WriteResultCallback callback;

    public final PrintHelper printer;

    public final PrintAttributes layoutAttributes;

    public ImagePrintTask(PrintHelper printer, CancellationSignal signal,
                   PrintAttributes attr, List<Bitmap> bitmaps,
                   PrintAttributes layoutAttributes,
                   int fittingMode, ParcelFileDescriptor descriptor,
                   PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
        this.printer = printer;
        this.signal = signal;
        this.attributes = attr;
        this.bitmaps = bitmaps;
        this.layoutAttributes = layoutAttributes;
        this.fitMode = fittingMode;
        this.descriptor = descriptor;
        this.callback = writeResultCallback;
    }

    @Override
    public Throwable doInBackground(Void... params) {
        try {
            // Cancellation is checked before and after the document is created. Returning null
            // here still ends as cancelled, because onPostExecute checks the signal before the
            // result.
            if (signal.isCanceled()) {
                return null;
            }

            // Page size and margins come from the attributes recorded during layout.
            PrintedPdfDocument pdfDocument = new PrintedPdfDocument(printer.context, attributes);
            if (signal.isCanceled()) {
                return null;
            }

            try {
                for (int i = 0; i < bitmaps.size(); i++) {
                    Bitmap bitmap = PrintHelper.applyColorMode(bitmaps.get(i),
                            attributes.getColorMode());
                    try {
                        PdfDocument.Page page = pdfDocument.startPage(i + 1);

                        RectF content = new RectF(page.getInfo().getContentRect());

                        int imageWidth = bitmap.getWidth();
                        int imageHeight = bitmap.getHeight();

                        android.graphics.Matrix matrix = new android.graphics.Matrix();

                        // Compute and apply scale: mode 2 fills the page, other modes fit it.
                        float scale = content.width() / imageWidth;
                        // Example: a 500x700 content area and a 1000x1000 image give a width ratio
                        // of 0.5 and a height ratio of 0.7. Mode 2 takes 0.7, drawing 700x700 and
                        // cropping the sides. Any other mode takes 0.5, drawing 500x500 with space
                        // above and below.
                        if (fitMode == 2) {
                            scale = Math.max(scale, content.height() / imageHeight);
                        } else {
                            scale = Math.min(scale, content.height() / imageHeight);
                        }
                        matrix.postScale(scale, scale);

                        // Center the content.
                        final float translateX = (content.width() - imageWidth * scale) / 2;
                        final float translateY = (content.height() - imageHeight * scale) / 2;
                        // The translation is applied after scaling, so the offsets are in page
                        // units. With scale 0.5, translateX = 0 and translateY = (700-500)/2 =
                        // 100. In fill mode, (500-700)/2 = -100 crops equally on both sides.
                        matrix.postTranslate(translateX, translateY);

                        // Draw the bitmap.
                        page.getCanvas().drawBitmap(bitmap, matrix, null);

                        // Finish the page.
                        pdfDocument.finishPage(page);
                    } finally {
                        // Recycle only the converted copy, never the caller's bitmap.
                        if (bitmap != bitmaps.get(i)) {
                            bitmap.recycle();
                        }
                    }
                }

                // Write the document.
                pdfDocument.writeTo(
                        new FileOutputStream(descriptor.getFileDescriptor()));

                return null;
            } finally {
                // The document is always closed, and the descriptor as well when it is non-null,
                // whether writing succeeded or threw. An error from descriptor.close is ignored.
                pdfDocument.close();

                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException ioe) {
                        // Ignore.
                    }
                }
            }
        } catch (Throwable t) {
            // Any error, including one from closing the document, becomes the result so that
            // onPostExecute can report it on the main thread.
            return t;
        }
    }

    @Override
    public void onPostExecute(Throwable throwable) {
        // Cancellation takes precedence over both success and error.
        if (signal.isCanceled()) {
            callback.onWriteCancelled();
        } else if (throwable == null) {
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } else {
            Log.e("ImagePrintHelper", "Error writing printed content", throwable);
            // The callback receives a null message; the cause appears only in the log.
            callback.onWriteFailed(null);
        }
    }
}
