package app.image.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

// Draws the loaded image over the thumbnail bitmap of a still tagged view.
public class BitmapTarget extends CustomTarget<Bitmap> {
    public final ImageView view;
    public final String tag;
    public final Bitmap bitmap;

    public BitmapTarget(ImageView view, String tag, Bitmap bitmap) {
        super();
        this.view = view;
        this.tag = tag;
        this.bitmap = bitmap;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        if (ImageLoader.matchesTag(view, tag)) {
            // The loaded image is drawn at the origin unscaled. Wherever it does not reach, the
            // thumbnail pixels remain.
            Bitmap merge = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(merge);

            if (resource != null) {
                canvas.drawBitmap(resource, 0, 0, null);
            }

            view.setImageBitmap(merge);
        }
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeHolder) {
        // Shows the thumbnail alone while the main image loads, but only while the view still
        // carries this tag.
        if (!ImageLoader.matchesTag(view, tag)) return;
        view.setImageBitmap(bitmap);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // NOOP
    }
}
