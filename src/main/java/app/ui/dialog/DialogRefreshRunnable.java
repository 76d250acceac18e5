/*
 * Runnable wrapper that lets a QR-code re-request on the dialog be scheduled to run later.
 */
package app.ui.dialog;

import com.norrano.skin.ui.dialog.QrScanDialog;

public class DialogRefreshRunnable implements Runnable {
    public final QrScanDialog dialog;

    public DialogRefreshRunnable(QrScanDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.requestQrCode();
    }
}
