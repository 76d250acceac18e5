/*
 * Forwards gestures to the compare screen's right image, sending touch events to handleTouch and
 * zoom changes to setZoom; each call is skipped while rightImgIv is null, and reset does nothing.
 */
package app.ui.callback;

import android.view.MotionEvent;

import com.norrano.skin.ui.activity.CompareActivity;
import com.norrano.skin.ui.widget.CompareImageView;

public class RightImageTouchListener implements CompareImageView.GestureListener {
    public final CompareActivity compareActivity;

    public RightImageTouchListener(CompareActivity compareActivity) {
        this.compareActivity = compareActivity;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // The field is read on every call, so a view that is replaced or cleared later is seen at
        // once.
        CompareImageView rightImgIv = compareActivity.rightImgIv;
        if (rightImgIv != null) {
            rightImgIv.handleTouch(event);
        }
    }

    @Override
    public void onZoomChanged(float newZoom) {
        CompareImageView rightImgIv = compareActivity.rightImgIv;
        if (rightImgIv != null) {
            rightImgIv.setZoom(newZoom);
        }
    }

    @Override
    public void onReset() {
    }
}
