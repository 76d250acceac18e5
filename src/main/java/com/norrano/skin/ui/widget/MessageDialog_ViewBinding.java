package com.norrano.skin.ui.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.R;
import butterknife.Unbinder;

import binding.internal.ViewFinder;

public class MessageDialog_ViewBinding implements Unbinder {

    @UiThread
    public MessageDialog_ViewBinding(MessageDialog target, View source) {
        target.cancelTv = ViewFinder.findRequiredViewAsType(source, com.norrano.skin.R.id.cancel, "field 'cancelTv'",TextView.class);
        target.okTv = ViewFinder.findRequiredViewAsType(source, com.norrano.skin.R.id.ok, "field 'okTv'",TextView.class);
        target.msgTv = ViewFinder.findRequiredViewAsType(source, com.norrano.skin.R.id.message, "field 'msgTv'",TextView.class);
        target.titleTv = ViewFinder.findRequiredViewAsType(source, R.id.title, "field 'titleTv'",TextView.class);
        target.dismissIv =  ViewFinder.findRequiredViewAsType(source, com.norrano.skin.R.id.dismiss_iv,"field 'dismissIv'",ImageView.class);
        target.lineIv = ViewFinder.findRequiredViewAsType(source, com.norrano.skin.R.id.line_iv, "field 'lineIv'",ImageView.class);
    }

}
