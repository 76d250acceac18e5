package com.norrano.skin.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable ImageView of the picture viewer: the image is fitted and centred, pinch or double tap
 * zooms it (up to MAX_SCALE), one finger pans the zoomed image, a single tap is a click.
 * canScrollHorizontally tells ExtendedViewPager whether the zoomed image can still pan that way.
 */
public class TouchImageView extends ImageView {
    public static final float MAX_SCALE = 3f;

    public final Matrix matrix = new Matrix();
    public final float[] values = new float[9];
    public final PointF last = new PointF();
    /** Zoom over the fitted size; 1 is fitted. */
    public float scale = 1f;
    /** Size of the image when fitted to the view. */
    public float fitWidth;
    public float fitHeight;

    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom((scale > 1f ? 1f : MAX_SCALE) / scale, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Fits the whole image into the view, centred, and resets the zoom. */
    public void fitImage() {
        Drawable drawable = getDrawable();
        scale = 1f;
        matrix.reset();
        fitWidth = 0;
        fitHeight = 0;
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            float s = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            fitWidth = drawable.getIntrinsicWidth() * s;
            fitHeight = drawable.getIntrinsicHeight() * s;
            matrix.setScale(s, s);
            matrix.postTranslate((getWidth() - fitWidth) / 2f, (getHeight() - fitHeight) / 2f);
        }
        setImageMatrix(matrix);
    }

    /** Zooms by factor around (focusX, focusY), keeping the zoom within 1..MAX_SCALE. */
    public void zoom(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        matrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
    }

    /** Keeps the image edges on the view: centred when smaller than the view, else no gap. */
    public void fixTranslation() {
        matrix.getValues(values);
        float dx = correction(values[Matrix.MTRANS_X], getWidth(), fitWidth * scale);
        float dy = correction(values[Matrix.MTRANS_Y], getHeight(), fitHeight * scale);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    public static float correction(float trans, float viewSize, float contentSize) {
        float min;
        float max;
        if (contentSize <= viewSize) {
            min = (viewSize - contentSize) / 2f;
            max = min;
        } else {
            min = viewSize - contentSize;
            max = 0;
        }
        if (trans < min) return min - trans;
        if (trans > max) return max - trans;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down.
                int stay = index == 0 ? 1 : 0;
                last.set(event.getX(stay), event.getY(stay));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > 1f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                last.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        return true;
    }

    /** True while the zoomed image has a hidden part on that side (direction < 0: left). */
    @Override
    public boolean canScrollHorizontally(int direction) {
        float contentWidth = fitWidth * scale;
        if (contentWidth <= getWidth()) {
            return false;
        }
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        if (direction < 0) {
            return x < -1f;
        }
        return x + contentWidth > getWidth() + 1f;
    }
}
