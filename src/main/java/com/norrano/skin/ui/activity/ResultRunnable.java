/*
 * Shows the end state of an analysis on CameraActivity's screen and stops its one-second wait
 * loop.
 */
package com.norrano.skin.ui.activity;

import android.view.View;

import com.norrano.skin.R;

public class ResultRunnable implements Runnable {
    private final CameraActivity owner;
    private final int progressRes;
    private final int tipsRes;
    private final int buttonType;

    public ResultRunnable(
            final CameraActivity owner,
            final int progressRes,
            final int tipsRes,
            final int buttonType) {
        this.owner = owner;
        this.progressRes = progressRes;
        this.tipsRes = tipsRes;
        this.buttonType = buttonType;
    }

    @Override
    public void run() {
        //终止
        owner.progressTv.setText(progressRes);
        // -1 hides the tips line instead of setting a text.
        if (tipsRes == -1) {
            owner.tipsTv.setVisibility(View.INVISIBLE);
        } else {
            owner.tipsTv.setText(tipsRes);
        }
        owner.nextBtn.setVisibility(View.VISIBLE);
        // The tag tells onClick what the next button does: 2 starts a fresh capture, 1 restarts
        // the wait loop.
        owner.nextBtn.setTag(buttonType);
        if (buttonType == 2) {
            owner.nextBtn.setText(R.string.top_back_home);
        } else {
            owner.nextBtn.setText(R.string.top_reanalyze);
        }
        owner.nextBtn.requestFocus();
        // Setting captureTimer to null lets startCaptureTimer create a new timer after a retry.
        if (owner.captureTimer != null) {
            owner.captureTimer.cancel();
            owner.captureTimer = null;
        }
        if (owner.captureTask != null) {
            owner.captureTask.cancel();
            owner.captureTask = null;
        }
    }
}
