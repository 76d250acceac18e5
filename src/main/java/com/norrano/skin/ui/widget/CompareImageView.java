/*
 * Two matrices split the work. userMatrix keeps the zoom and drag across layout and image changes,
 * while applyMatrix rebuilds drawMatrix each time as a fit to the view followed by userMatrix.
 * zoom mirrors the scale held in userMatrix and stays within MIN_ZOOM..MAX_ZOOM, because zoomTo
 * applies only the ratio between the new and old values. applyMatrix also writes its edge
 * correction back into userMatrix, so the next drag starts from the clamped position.
 */
package com.norrano.skin.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable, draggable ImageView of the compare screen. Its own touches, zoom changes and resets
 * are reported to its GestureListener, so that the other pane can follow; handleTouch and
 * setZoom apply a mirrored gesture without reporting it back.
 */
public class CompareImageView extends ImageView {

    public interface GestureListener {
        void onTouchEvent(MotionEvent event);

        void onZoomChanged(float newZoom);

        void onReset();
    }

    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 5f;

    /** Zoom and drag on top of the fitted image; identity when reset. */
    public final Matrix userMatrix = new Matrix();
    /**
     * Reset to 1 only together with userMatrix; otherwise the ratio in zoomTo would no longer
     * match the matrix.
     */
    public float zoom = 1f;
    public GestureListener listener;

    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public CompareImageView(Context context) {
        this(context, null);
    }

    public CompareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last scale event, hence the
                // multiplication.
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Kept to tell whether this event zoomed, so that onZoomChanged fires only then.
        float before = zoom;
        handleTouch(event);
        if (listener != null) {
            listener.onTouchEvent(event);
            if (zoom != before) listener.onZoomChanged(zoom);
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    /** Applies a touch (pinch or drag) without calling the listener. */
    public void handleTouch(MotionEvent event) {
        // Fed first so that isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the drag, so a pinch does not also pan.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    applyMatrix();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
    }

    /** Zooms about the view's centre without calling the listener. */
    public void setZoom(float newZoom) {
        if (newZoom != zoom) zoomTo(newZoom, getWidth() / 2f, getHeight() / 2f);
    }

    /** Back to the fitted image; reported to the listener. */
    public void reset() {
        userMatrix.reset();
        zoom = 1f;
        applyMatrix();
        if (listener != null) listener.onReset();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private void zoomTo(float newZoom, float focusX, float focusY) {
        // Clamped before the ratio is taken. At zoom 4, a factor of 1.5 asks for 6 and gets 5, so
        // the matrix scales by 1.25.
        newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        float factor = newZoom / zoom;
        zoom = newZoom;
        userMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Fits the drawable into the view (centre inside), then applies the zoom and drag, keeping the image on screen. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        // Field initializers run after the ImageView constructor, which can already set a
        // drawable. scaleDetector is assigned last, so null means the view is not set up yet.
        if (d == null || scaleDetector == null) return;
        int vw = getWidth(), vh = getHeight();
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        drawMatrix.reset();
        if (vw > 0 && vh > 0 && dw > 0 && dh > 0) {
            // Centre-inside scale: a 500x500 image in a 1000x800 view gets s = 1.6, a size of
            // 800x800 and an offset of (100, 0).
            float s = Math.min((float) vw / dw, (float) vh / dh);
            drawMatrix.setScale(s, s);
            drawMatrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
            drawMatrix.postConcat(userMatrix);
            RectF r = new RectF(0, 0, dw, dh);
            drawMatrix.mapRect(r);
            // A side smaller than the view is centred, and a larger one may not leave a gap. For
            // example, a zoomed width of 1600 with its left edge at 50 gives dx = -50.
            float dx = r.width() <= vw ? (vw - r.width()) / 2f - r.left : Math.min(0, -r.left) + Math.max(0, vw - r.right);
            float dy = r.height() <= vh ? (vh - r.height()) / 2f - r.top : Math.min(0, -r.top) + Math.max(0, vh - r.bottom);
            if (dx != 0 || dy != 0) {
                userMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
    }
}
