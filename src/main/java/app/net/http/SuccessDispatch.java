/*
 * Runnable that HttpClient.notifySuccess posts to its Handler so that onSuccess runs on the
 * Handler's thread with the stored data and response. Exceptions from the callback are caught so
 * they do not escape the posted run.
 */
package app.net.http;


import okhttp3.Response;

public class SuccessDispatch implements Runnable {
    public final HttpClient.ResponseCallback callback;
    public final Object data;
    public final Response response;

    public SuccessDispatch(HttpClient client, HttpClient.ResponseCallback callback, Object data, Response response) {
        this.callback = callback;
        this.data = data;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            if (this.callback != null) {
                this.callback.onSuccess(this.data, this.response);
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }
}
