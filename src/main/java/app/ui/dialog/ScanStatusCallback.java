/*
 * Handles each scan-status poll reply for the QR scan dialog. Only a map with "code" 0 and
 * "status" 11 or 12 is passed to QrScanDialog.onCustomerResult. Every other reply, and every
 * failed request, leaves the dialog unchanged until the next poll.
 */
package app.ui.dialog;

import androidx.annotation.Nullable;

import app.net.http.HttpClient;

import com.norrano.skin.ui.dialog.QrScanDialog;

import java.util.Map;

import okhttp3.Response;

public class ScanStatusCallback extends HttpClient.ResponseCallback {
    public final QrScanDialog dialog;

    public ScanStatusCallback(QrScanDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Object obj, Response response) {
        Map resultMap = (Map) obj;

        if (resultMap.containsKey("code") && 0 == (int) resultMap.get("code")) {
            if (11 == (int) resultMap.get("status")
                    || 12 == (int) resultMap.get("status")) {
                QrScanDialog.onCustomerResult(dialog, resultMap);
            }
        }
    }

    @Override
    public void onError(@Nullable Response response, Exception error) {
        // failed polls are ignored
    }

}
