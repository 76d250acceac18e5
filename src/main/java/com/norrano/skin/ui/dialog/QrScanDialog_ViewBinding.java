/*
 * ButterKnife binding for QrScanDialog: the constructor finds the close icon and the QR image in
 * the source view and assigns them to the dialog's fields, throwing if either view is missing.
 */
package com.norrano.skin.ui.dialog;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class QrScanDialog_ViewBinding implements Unbinder {
    @UiThread
    public QrScanDialog_ViewBinding(QrScanDialog target, View source) {
        target.dismissIv = Utils.findRequiredViewAsType(source, 2131296409, "field 'dismissIv'", ImageView.class);
        target.qrIv = Utils.findRequiredViewAsType(source, 2131296629, "field 'qrIv'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
