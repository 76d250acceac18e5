package app.cache;

import android.webkit.WebResourceResponse;

import okhttp3.OkHttpClient;

/**
 * Answers WebView resource requests (null lets the WebView load the url itself) and lends its
 * HTTP client to Glide.
 */
public interface ResourceInterceptor {

    OkHttpClient getClient();

    WebResourceResponse intercept(String url);

    /** Called when the page moves on: url is the current page (sent as Referer), userAgent the WebView's. */
    void onUrlLoading(String url, String userAgent);
}
