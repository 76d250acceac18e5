/*
 * Runnable that HttpClient.notifyFailure posts to its Handler so that onError runs on the
 * Handler's thread with the stored response and exception, either of which may be null. Exceptions
 * thrown by the callback are caught so they do not escape the posted run.
 */
package app.net.http;


import okhttp3.Response;

public class FailureDispatch implements Runnable {
    public final HttpClient.ResponseCallback callback;
    public final Response response;
    public final Exception error;

    public FailureDispatch(HttpClient client, HttpClient.ResponseCallback callback, Response response, Exception error) {
        this.callback = callback;
        this.response = response;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            if (this.callback != null) {
                this.callback.onError(this.response, this.error);
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }
}
