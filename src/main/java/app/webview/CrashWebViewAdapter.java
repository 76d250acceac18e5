/*
 * Adapts owner.webView to the Bugly crash report library's WebViewInterface, forwarding content
 * description, URL loading, URL lookup and JavaScript interface registration to that view.
 */
package app.webview;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.crash.h5.H5JavaScriptInterface;

public class CrashWebViewAdapter implements CrashReport.WebViewInterface {

    public final WebPageController owner;

    public CrashWebViewAdapter(WebPageController owner) {
        this.owner = owner;
    }

    @Override
    public CharSequence getContentDescription() {
        return owner.webView.getContentDescription();
    }

    @Override
    public void loadUrl(String s) {
        owner.webView.loadUrl(s);
    }

    @Override
    public String getUrl() {
        return owner.webView.getUrl();
    }

    @Override
    public void addJavascriptInterface(H5JavaScriptInterface h5JavaScriptInterface, String s) {
        owner.webView.addJavascriptInterface(h5JavaScriptInterface, s);
    }

    /**
     * Left empty, so this interface never changes the view's JavaScript setting.
     */
    @Override
    public void setJavaScriptEnabled(boolean b) {
    }
}
