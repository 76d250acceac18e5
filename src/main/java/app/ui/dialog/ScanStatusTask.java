/*
 * Timer task that, on each run, counts down the dialog's QR lifetime and polls the scan status of
 * its QR id.
 */
package app.ui.dialog;

import app.net.http.HttpClient;

import com.norrano.skin.ui.dialog.QrScanDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class ScanStatusTask extends TimerTask {
    public final QrScanDialog dialog;

    public ScanStatusTask(QrScanDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // expireSeconds drops by one per run, so with 2 left the task polls twice and the third
        // run dismisses the dialog.
        if (dialog.expireSeconds <= 0) {
            dialog.dismiss();
        } else {
            --dialog.expireSeconds;
            String qrUrl = "/skinSrv/qrcode/scanStatus";
            Map<String, Object> params = new HashMap<>();
            params.put("biz", "24");
            params.put("id", dialog.qrId);
            HttpClient.getInstance();
            HttpClient.get(qrUrl, params, new ScanStatusCallback(dialog), HashMap.class);
        }

    }
}
