/*
 * Streams a successful HTTP response body into a file and reports the outcome through HttpClient's
 * notify helpers, which hand it to the ResponseCallback either inline or through the client's
 * Handler. HttpClient.download enqueues it with the request start time, so elapsedMillis covers
 * the time from enqueue to response. On success the data is the file's absolute path. A transport
 * error, a non-2xx status or an IOException while copying each go to notifyFailure.
 */
package app.net.http;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadCallback implements Callback {
    public final HttpClient client;
    public final HttpClient.ResponseCallback callback;
    public final long startTime;
    public final String dir;
    public final String fileName;

    public DownloadCallback(HttpClient client, HttpClient.ResponseCallback callback, long startTime, String dir, String fileName) {
        this.client = client;
        this.callback = callback;
        this.startTime = startTime;
        this.dir = dir;
        this.fileName = fileName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (callback != null) {
            // Set before dispatch so the callback can read the duration in onError. A transport
            // failure passes a null response.
            callback.elapsedMillis = System.currentTimeMillis() - startTime;
        }
        HttpClient.notifyFailure(client, null, e, callback);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (callback != null) {
            callback.elapsedMillis = System.currentTimeMillis() - startTime;
        }
        response.code();
        // isSuccessful covers status 200 to 299. Any other status is reported as a failure with
        // the response and a null exception.
        if (response.isSuccessful()) {
            byte[] buf = new byte[2048];
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                File file = new File(dir, fileName);
                // Creates or truncates dir/fileName. The directory must already exist, otherwise
                // the FileNotFoundException lands in the catch below.
                fos = new FileOutputStream(file);
                while (true) {
                    int len = is.read(buf);
                    // read returns -1 only at end of stream, and only then is the file flushed and
                    // success reported, so an IOException mid-copy reports failure instead.
                    if (len == -1) {
                        fos.flush();
                        HttpClient.notifySuccess(client, file.getAbsolutePath(), response, callback);
                        break;
                    }
                    fos.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.getMessage();
                HttpClient.notifyFailure(client, response, e, callback);
            } finally {
                // Each close has its own try, so a failure closing one stream does not skip
                // closing the other stream or the response.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }

                try {
                    response.close();
                } catch (Exception e) {
                    e.getMessage();
                }

            }
        } else {
            HttpClient.notifyFailure(client, response, null, callback);
        }
    }
}
