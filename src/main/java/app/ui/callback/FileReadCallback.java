/*
 * Finishes a download speed test: on either outcome it first stops the receive measurement, then
 * has the activity show the result, and on success it also shows the size of the saved file.
 */
package app.ui.callback;

import com.norrano.skin.R;
import com.norrano.skin.ui.activity.NetworkActivity;

import java.io.File;

import app.fileutil.FileUtils;
import app.net.http.HttpClient;
import okhttp3.Response;

public class FileReadCallback extends HttpClient.ResponseCallback {

    private final NetworkActivity activity;
    private final String fileName;

    public FileReadCallback(NetworkActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void onError(Response httpResponse, Exception error) {
        activity.mSpeedMonitor.stopRxMeasure();
        NetworkActivity.showDownloadResult(activity, httpResponse, error, elapsedMillis);
    }

    @Override
    public void onSuccess(Object message, Response httpResponse) {
        activity.mSpeedMonitor.stopRxMeasure();
        // The downloaded file is looked up by name inside the image folder and its size is read
        // from there.
        long size = FileUtils.getDirSize(new File(FileUtils.getImageDir() + File.separator + fileName));
        NetworkActivity.findTextViewOf(activity, R.id.network_detect_size_tv).setText(FileUtils.formatSize(size));
        NetworkActivity.showDownloadResult(activity, httpResponse, null, elapsedMillis);
    }
}
