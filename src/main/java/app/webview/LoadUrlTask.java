/*
 * Loads the builder's text as a URL into the controller's WebView, reading the view when the task
 * runs, and does nothing if release has already cleared it.
 */
package app.webview;

import android.webkit.WebView;

public class LoadUrlTask implements Runnable {
    public final StringBuilder builder;
    public final WebPageController page;

    public LoadUrlTask(WebPageController controller, StringBuilder builder) {
        this.page = controller;
        this.builder = builder;
    }

    @Override
    public void run() {
        WebView webView = page.webView;
        if (webView != null) {
            webView.loadUrl(builder.toString());
        }
    }
}
