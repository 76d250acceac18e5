/*
 * Base dialog that always inflates the QR-scan layout, centres the window, creates a
 * MessageHandler and binds views with ButterKnife. It then wires the QR scan dialog's click
 * listeners and requests its code. Because the constructor casts itself to QrScanDialog,
 * constructing any other subclass throws ClassCastException.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.LayoutRes;

import butterknife.ButterKnife;

import app.webview.MessageHandler;

import com.norrano.skin.R;
import com.norrano.skin.ui.dialog.QrScanDialog;

public abstract class BaseDialog extends Dialog {
    public Context context;
    public View contentView;
    public MessageHandler state;

    @SuppressLint("InflateParams")
    public BaseDialog(Context context) {
        super(context, R.style.base_dialog);
        this.context = context;

        @LayoutRes int layoutRes = R.layout.dialog_scan_qr;
        setContentView(contentView = View.inflate(context, layoutRes, null));
        getWindow().getAttributes().gravity = Gravity.CENTER;
        state = new MessageHandler();
        // Binding runs after setContentView and before the cast block, which reads the dialog's
        // view fields.
        ButterKnife.bind(this, getWindow().getDecorView());

        // set up the views of the QR scan dialog
        QrScanDialog dialog = (QrScanDialog) this;
        dialog.dismissIv.setOnClickListener(dialog);
        dialog.qrIv.setOnClickListener(dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestQrCode();
    }
}
