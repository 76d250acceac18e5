/*
 * Forwards gestures to the compare screen's left image, sending touch events to handleTouch and
 * zoom changes to setZoom; each call is skipped while leftImgIv is null, and reset does nothing.
 */
package app.ui.callback;

import android.view.MotionEvent;

import com.norrano.skin.ui.activity.CompareActivity;
import com.norrano.skin.ui.widget.CompareImageView;

public class LeftImageTouchListener implements CompareImageView.GestureListener {
    public final CompareActivity compareActivity;

    public LeftImageTouchListener(CompareActivity compareActivity) {
        this.compareActivity = compareActivity;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // The field is read on every call, so a view that is replaced or cleared later is seen at
        // once.
        CompareImageView leftImgIv = compareActivity.leftImgIv;
        if (leftImgIv != null) {
            leftImgIv.handleTouch(event);
        }
    }

    @Override
    public void onZoomChanged(float newZoom) {
        CompareImageView leftImgIv = compareActivity.leftImgIv;
        if (leftImgIv != null) {
            leftImgIv.setZoom(newZoom);
        }
    }

    @Override
    public void onReset() {
    }
}
