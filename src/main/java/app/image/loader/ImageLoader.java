/*
 * Loads remote images into ImageView widgets through Glide, optionally showing a thumbnail first,
 * and reshapes bitmaps to a width-to-height ratio. Each load records a tag built from both URLs in
 * a shared weak map keyed by view. Every callback in this file and in BitmapTarget compares its
 * own tag with the view's current one before touching the view, so results of older requests on a
 * reused view are dropped. With a thumbnail, the main request starts only after the thumbnail
 * arrives, and BitmapTarget layers its result over it. centerCrop and splitBitmap are independent
 * helpers that pad or slice a bitmap to a ratio.
 */
package app.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norrano.skin.R;

import app.common.base.util.AppUtil;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

    /**
     * Holds the latest tag for each view. Weak keys let an entry vanish once its view is
     * garbage-collected, and every read and write is synchronized on the map itself.
     */
    public static final Map<android.widget.ImageView, String> tags =
            new WeakHashMap<android.widget.ImageView, String>();

    /**
     * True only when the view's latest recorded tag equals the given one; a view with no entry
     * yields null and so false. The tag argument must be non-null.
     */
    public static boolean matchesTag(final android.widget.ImageView view, final String tag) {
        synchronized (tags) {
            return tag.equals(tags.get(view));
        }
    }

    public static void loadImage(Context context, final android.widget.ImageView view, final String url, final String thumbnailUrl) {
        if (view == null) return;
        // Built as thumbnail URL, a bar, then main URL, with null parts as empty text; for example
        // url "b.jpg" with no thumbnail gives "|b.jpg". Two loads with the same URLs share a tag.
        final String tag = (thumbnailUrl == null ? "" : thumbnailUrl) + "|" + (url == null ? "" : url);
        synchronized (tags) {
            // Recorded before any request starts, so callbacks of earlier loads on this view,
            // which hold the old tag, stop matching.
            tags.put(view, tag);
        }

        // Clear any previous request on the view.
        AppUtil.with(context).clear(view);

        // Blank thumbnail: one request goes straight to the main URL, showing the placeholder
        // color while it loads.
        if (AppUtils.isBlank(thumbnailUrl)) {
            RequestBuilder<Bitmap> requestBuilder = AppUtil.with(context)
                                                   .asBitmap()
                                                   .load(url)
                                                   .placeholder(R.color.placeholder);
            // A custom target is used rather than the view itself, so the tag check can run before
            // the bitmap is set.
            requestBuilder.into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The bitmap is set only if no later loadImage call has re-tagged this
                            // view.
                            if (matchesTag(view, tag)) {
                                view.setImageBitmap(resource);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // NOOP
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeHolder) {
                            // NOOP
                        }
                    });
        } else {
            // Thumbnail path: the thumbnail is fetched first, and the main request is chained from
            // its result.
            RequestBuilder<Bitmap> thumbnailBuilder = AppUtil.with(context)
                                                         .asBitmap()
                                                         .load(thumbnailUrl)
                                                         .placeholder(R.color.placeholder);
            thumbnailBuilder.into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The main request starts from here once the thumbnail arrives while
                            // the view still carries this tag, or alone when the thumbnail fails.
                            if (matchesTag(view, tag)) {
                                // Hooray, the thumbnail is loaded, time to load the main image!
                                RequestBuilder<Bitmap> requestBuilder = AppUtil.with(context)
                                                                       .asBitmap()
                                                                       .load(url)
                                                                       .placeholder(R.color.placeholder);

                                // Load the main image. When done show a chimera of
                                // the just loaded bitmap and a new bitmap loaded from
                                // the url.
                                requestBuilder.into(new BitmapTarget(view, tag, resource));
                            }
                        }

                        // On thumbnail failure, and only while this load is still current, the
                        // method calls itself without a thumbnail. That re-tags the view as "|"
                        // plus the URL and clears the failed request.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            if (matchesTag(view, tag)) {
                                loadImage(context, view, url, null);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // NOOP
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeHolder) {
                            // NOOP
                        }
                    });
        }
    }

    /**
     * Extends the smaller dimension of a bitmap with empty space in order to
     * force a desired aspect ratio.
     *
     * @param ratio  The width to height ratio.
     */
    public static Bitmap centerCrop(Bitmap source, float ratio) {
        // Source is taller than the requested ratio: widen it.
        if ((int) (source.getWidth() / ratio) < source.getHeight()) {
            // Widening case, for example a 100x400 source at ratio 0.5: 100/0.5 = 200 < 400, so
            // the result is 200x400. The source is drawn at its own size from the top-left corner,
            // and the right-hand strip stays unpainted.
            Bitmap result;
            int outWidth;
            int outHeight;
            // Keeps the source height and derives the width from the ratio, truncated to int.
            outWidth = (int) (source.getHeight() * ratio);
            outHeight = source.getHeight();

            result = Bitmap.createBitmap(outWidth,
                    outHeight,
                    source.getConfig());
            Canvas canvas = new Canvas(result);
            Matrix scaleMatrix = new Matrix();
            float xScale = source.getWidth() / (source.getHeight() * ratio);
            scaleMatrix.setScale(xScale, 1f, outWidth / 2, source.getHeight() / 2);
            scaleMatrix.setTranslate((outWidth - (source.getWidth() * xScale)) / 2f, 0f);
            canvas.drawBitmap(source, new Matrix(), new Paint());
            return result;
        }

        // Otherwise increase the height.
        Bitmap result;
        // Height case, also taken on an exact match. A 400x100 source at ratio 2 gives 400/2 =
        // 200, so a 400x200 result with the source in the top 100 rows. A 200x100 source at ratio
        // 2 gives a same-size copy.
        result = Bitmap.createBitmap(source.getWidth(),
                (int) (source.getWidth() / ratio),
                source.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, new Matrix(), new Paint());
        return result;
    }

    /**
     * Cuts the source into full-width chunks of height width/ratio, from top to bottom. Each
     * branch adds at least one bitmap, so the list is never empty.
     */
    public static List<Bitmap> splitBitmap(Bitmap source, float ratio) {
        int outHeight = (int) (source.getWidth() / ratio);
        List<Bitmap> result = new ArrayList<>();
        if (source.getHeight() > outHeight) {
            int offset = 0;
            while (offset < source.getHeight()) {
                // With width 100 and ratio 1, chunks are 100 tall. A 250-tall source yields slices
                // at offsets 0 and 100, then its last 50 rows padded into a 100-tall bitmap, and
                // offset 300 ends the loop.
                if (source.getHeight() - offset < outHeight) {
                    // This is the last chunk of the image.
                    Bitmap sourceCropped = Bitmap.createBitmap(source,
                            0,
                            offset,
                            source.getWidth(),
                            source.getHeight() - offset);

                    Bitmap resultCropped = Bitmap.createBitmap(source.getWidth(),
                            outHeight,
                            sourceCropped.getConfig());
                    Canvas canvas = new Canvas(resultCropped);
                    canvas.drawBitmap(sourceCropped, new Matrix(), new Paint());
                    result.add(resultCropped);
                    // The intermediate crop is released once it has been drawn into the padded
                    // chunk.
                    sourceCropped.recycle();
                } else {
                    result.add(Bitmap.createBitmap(source,
                            0,
                            offset,
                            source.getWidth(),
                            outHeight));
                }

                offset += outHeight;
            }
        } else if (source.getHeight() < outHeight) {
            // Source shorter than one chunk: a single chunk, with blank space below the source
            // rows up to full height.
            Bitmap sourceCropped = Bitmap.createBitmap(source,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight());

            Bitmap resultCropped = Bitmap.createBitmap(source.getWidth(),
                    outHeight,
                    sourceCropped.getConfig());
            Canvas canvas = new Canvas(resultCropped);
            canvas.drawBitmap(sourceCropped, new Matrix(), new Paint());
            result.add(resultCropped);
            sourceCropped.recycle();
        } else {
            // Exact fit: one chunk covering the whole source.
            result.add(Bitmap.createBitmap(source,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight()));
        }

        return result;
    }
}
