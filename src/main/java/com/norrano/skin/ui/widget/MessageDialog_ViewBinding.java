/*
 * Fills MessageDialog's six view fields by looking up each id under the given source view.
 * ButterKnife.bind in MessageDialog reaches this class by its name.
 */
package com.norrano.skin.ui.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import com.norrano.skin.R;
import butterknife.Unbinder;

import butterknife.internal.Utils;

public class MessageDialog_ViewBinding implements Unbinder {

    @UiThread
    public MessageDialog_ViewBinding(MessageDialog target, View source) {
        // Each lookup also checks the view type, and the string names the field in the error
        // raised when an id is missing or has the wrong type.
        target.cancelTv = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancelTv'",TextView.class);
        target.okTv = Utils.findRequiredViewAsType(source, R.id.ok, "field 'okTv'",TextView.class);
        target.msgTv = Utils.findRequiredViewAsType(source, R.id.message, "field 'msgTv'",TextView.class);
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTv'",TextView.class);
        target.dismissIv =  Utils.findRequiredViewAsType(source, R.id.dismiss_iv,"field 'dismissIv'",ImageView.class);
        target.lineIv = Utils.findRequiredViewAsType(source, R.id.line_iv, "field 'lineIv'",ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
