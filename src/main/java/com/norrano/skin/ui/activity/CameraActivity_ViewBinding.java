/*
 * Fills CameraActivity's view fields from an inflated view tree: each assignment looks up a view
 * by resource id, checks its type and stores it on the target. All binding happens in the
 * constructor, so the fields are usable as soon as this object exists.
 */
package com.norrano.skin.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrano.skin.ui.activity.camera.AutoFitTextureView;
import com.norrano.skin.ui.widget.CircleProgressView;

public class CameraActivity_ViewBinding implements Unbinder {
    /**
     * Must run on the UI thread. Utils.findRequiredViewAsType throws when an id is absent or its
     * view has another type, quoting the field description in the message, so a layout that drops
     * or retypes one of these views fails here rather than later.
     */
    @UiThread
    public CameraActivity_ViewBinding(CameraActivity target, View source) {
        // The integer ids must match the layout the target inflates, and the assigned fields must
        // be accessible from this package.
        target.mTitleText = Utils.findRequiredViewAsType(source, 2131296516, "field 'mTitleText'", TextView.class);
        target.mVoiceView = Utils.findRequiredViewAsType(source, 2131296788, "field 'mVoiceView'", TextView.class);
        target.mFlashView = Utils.findRequiredViewAsType(source, 2131296443, "field 'mFlashView'", TextView.class);
        target.mTakeView = Utils.findRequiredViewAsType(source, 2131296726, "field 'mTakeView'", TextView.class);
        target.mBackBtn = Utils.findRequiredViewAsType(source, 2131296341, "field 'mBackBtn'", ImageView.class);
        target.mHomeBtn = Utils.findRequiredViewAsType(source, 2131296463, "field 'mHomeBtn'", ImageView.class);
        target.cameraLayout = Utils.findRequiredViewAsType(source, 2131296353, "field 'cameraLayout'", LinearLayout.class);
        target.tipsTv = Utils.findRequiredViewAsType(source, 2131296749, "field 'tipsTv'", TextView.class);
        target.nextBtn = Utils.findRequiredViewAsType(source, 2131296580, "field 'nextBtn'", Button.class);
        target.progressView = Utils.findRequiredViewAsType(source, 2131296370, "field 'progressView'", CircleProgressView.class);
        target.processLayout = Utils.findRequiredViewAsType(source, 2131296623, "field 'processLayout'", LinearLayout.class);
        target.progressTv = Utils.findRequiredViewAsType(source, 2131296768, "field 'progressTv'", TextView.class);
        target.textureView = Utils.findRequiredViewAsType(source, 2131296747, "field 'textureView'", AutoFitTextureView.class);
        target.bottomLayout = Utils.findRequiredViewAsType(source, 2131296349, "field 'bottomLayout'", FrameLayout.class);
        target.logoIv = Utils.findRequiredViewAsType(source, 2131296514, "field 'logoIv'", ImageView.class);
        target.tmpIv = Utils.findRequiredViewAsType(source, 2131296754, "field 'tmpIv'", ImageView.class);
        target.reportProgressBar = Utils.findRequiredViewAsType(source, 2131296636, "field 'reportProgressBar'", ProgressBar.class);
        target.reportProgressText = Utils.findRequiredViewAsType(source, 2131296637, "field 'reportProgressText'", TextView.class);
    }

    /**
     * unbind leaves the target's fields set.
     */
    @Override
    public void unbind() {
    }
}
