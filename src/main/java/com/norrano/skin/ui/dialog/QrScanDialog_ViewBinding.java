package com.norrano.skin.ui.dialog;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import d.b.a_2;

public class QrScanDialog_ViewBinding implements Unbinder {
    @UiThread
    public QrScanDialog_ViewBinding(QrScanDialog target, View source) {
        // These ids must match the @BindView ids, and each must resolve to an ImageView inside
        // source.
        target.dismissIv = a_2.a(source, 2131296409, "field 'dismissIv'", ImageView.class);
        target.qrIv = a_2.a(source, 2131296629, "field 'qrIv'", ImageView.class);
    }
}
