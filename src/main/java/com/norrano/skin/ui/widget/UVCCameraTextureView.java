/*
 * TextureView for camera frames that can lock its measured size to a given aspect ratio. It
 * registers itself as its own SurfaceTextureListener and tracks whether the texture is available.
 * getSurface lazily wraps the current SurfaceTexture in a Surface, which is released when the
 * texture is destroyed. setAspectRatio stores the ratio and requests layout, so that onMeasure can
 * shrink one side to match.
 */
package com.norrano.skin.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * 这个TextureView是为了显示UVCCamera画面的傻瓜设备
 *
 */
public class UVCCameraTextureView extends TextureView
        implements TextureView.SurfaceTextureListener {

    /**
     * True between the available and destroyed callbacks.
     */
    public boolean surfaceAvailable;
    public double aspectRatio = -1;	// 如果为负或0则根据宽高比不调整纹理尺寸

    public final Object lock = new Object();
    public String TAG = UVCCameraTextureView.class.getSimpleName();
    public int defaultWidth = 1600;
    public int defaultHeight = 1200;
    /**
     * Cached Surface that persists until the texture is destroyed, so repeated getSurface calls
     * return the same object.
     */
    public Surface surface;
    public Bitmap bitmap;

    public UVCCameraTextureView(final Context context) {
        this(context, null, 0);
        setSurfaceTextureListener(this);

    }

    /**
     * Returns null before the SurfaceTexture exists; once built, the Surface is reused until the
     * texture is destroyed.
     */
    public Surface getSurface() {
        if (surface != null) {
            return surface;
        } else {
            SurfaceTexture surfaceTexture = getSurfaceTexture();
            if (surfaceTexture != null) {
                surface = new Surface(surfaceTexture);
                return surface;
            }
        }
        return null;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Padding is removed first, so the ratio applies to the content box only.
            final int horizontalPadding = getPaddingLeft() + getPaddingRight();
            final int verticalPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizontalPadding;
            initialHeight -= verticalPadding;

            final double viewAspectRatio = (double) initialWidth / initialHeight;
            final double aspectDifference = aspectRatio / viewAspectRatio - 1;

            // Within 1% the incoming specs are used as they are. Example: ratio 2.0 in a 1000×1000
            // content box gives a difference of 1.0, so height becomes 500; ratio 0.5 gives −0.5,
            // so width becomes 500.
            if (Math.abs(aspectDifference) > 0.01) {
                if (aspectDifference > 0) {
                    // width priority, decrease height
                    initialHeight = (int) (initialWidth / aspectRatio);
                } else {
                    // height priority, decrease width
                    initialWidth = (int) (initialHeight * aspectRatio);
                }
                // Padding is added back, and both sides are made EXACTLY so the parent cannot
                // stretch them.
                initialWidth += horizontalPadding;
                initialHeight += verticalPadding;
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY));
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        surfaceAvailable = true;

    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        surfaceAvailable = false;
        if (this.surface != null) {
            // Releasing and clearing the Surface lets a later getSurface build a fresh one for the
            // next SurfaceTexture.
            this.surface.release();
            this.surface = null;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        bitmap = null;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        synchronized (lock) {
        }
    }

    //================================================================================
    public void setAspectRatio(final double ratio) {
        // Zero is accepted and, like the initial -1, turns ratio fitting off; only negative values
        // throw. Layout is requested only when the value changes.
        if (ratio < 0)
            throw new IllegalArgumentException();
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    //================================================================================

    public UVCCameraTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        setSurfaceTextureListener(this);
    }

    public UVCCameraTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

}
