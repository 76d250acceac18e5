/*
 * Controls loading for the owning WebPageController. shouldInterceptRequest tries resourceCache
 * files, whitelisted assets, app-scheme launches, cached downloaded images and the plugin
 * interceptor in that order, returning null to let WebView fetch normally. Every navigation is
 * rerouted through owner.loadPage, load and certificate errors call showNetError, and finished
 * pages call fireReady.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.fileutil.FileUtils;
import app.image.UrlFetchLoader;
import app.cache.Plugins;
import app.cache.ResourceInterceptor;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.ResourceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * h5页面
 */
public class PageClient extends WebViewClient {

    public final WebPageController owner;

    public PageClient(WebPageController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // ChromeClient also calls fireReady on the ready handshake; shouldOverrideUrlLoading
        // clears owner.readyFired before each new load.
        WebPageController.fireReady(owner);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String description = "onReceivedError: " + request.getUrl() + " 错误 " + error.getErrorCode() + ": " + error.getDescription();
        try {
            Uri uri = request.getUrl();
            if (!owner.currentUrl.contains(uri.getPath())) {
                super.onReceivedError(view, request, error);
                return;
            }
        } catch (Exception e) {

        }
        WebPageController.showNetError(owner, null);
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load; the message formats the certificate_error string
        // resource with the failing host.
        handler.cancel();

        try {
            Uri uri = Uri.parse(error.getUrl());
            WebPageController.showNetError(owner, String.format(ResourceUtils.getStringByName(owner.activity, "certificate_error"), uri.getHost()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        try {
            String localPath = WebPageController.findWhitelistedPrefix(owner, url);
            File file = null;
            InputStream is = null;

            if (WebPageController.resourceCache.containsKey(url)) {
                file = new File(WebPageController.resourceCache.get(url).first);
                response = new WebResourceResponse(FileUtils.getMimeType(file.getName()), "UTF-8", new FileInputStream(file));
            } else if (!AppUtils.isBlank(localPath)) {//匹配到本地资源
                String mimeType = null;
                // Paths ending in js are served as JavaScript, every other asset as text/html.
                if (localPath.endsWith("js")) {
                    mimeType = "application/x-javascript";
                } else {
                    mimeType = "text/html";
                }

                // Outside debug mode, vconsole assets get an empty body.
                if (!AppConfig.debugMode) {
                    if (localPath.contains("vconsole")) {
                        is = new ByteArrayInputStream("".getBytes());
                        response = new WebResourceResponse(mimeType, "UTF-8", is);

                        return response;
                    }
                }

                is = owner.activity.getAssets().open(localPath);
                response = new WebResourceResponse(mimeType, "UTF-8", is);

                return response;
            } else if (url.startsWith("weixin://") || url.startsWith("tel://") || url.startsWith("sms://") || url.startsWith("mqq://")) {
                try {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    owner.activity.startActivity(intent);
                } catch (Exception e) {
                }
                return response;
            } else if (url.startsWith("alipay://")) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                owner.activity.startActivity(intent);
                return response;
            }

            // file is set only by the resourceCache branch, which falls through here keeping its
            // response; other URLs try the fallbacks below.
            if (file != null) {
                if (response != null) {
                    file.getAbsolutePath();
                }
            } else {
                //匹配到本地缓存文件
                try {
                    is = null;
                    File tempFile = UrlFetchLoader.findCachedFile(owner.activity, url);
                    // Cached downloads serve only http URLs, as image/png when the URL contains
                    // .png and image/jpeg otherwise.
                    if (url.startsWith("http") && tempFile != null) {
                        is = new FileInputStream(tempFile);
                        String mimeType = url.contains(".png") ? "image/png" : "image/jpeg";
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                        return response;
                    }
                } catch (Exception e) {

                }

                try {
                    ResourceInterceptor interceptor = Plugins.getInstance().interceptor;
                    // No interceptor, or a null result from it, lets WebView fetch the URL itself.
                    response = interceptor != null ? interceptor.intercept(url) : null;
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Plugins plugins = Plugins.getInstance();
        String currentUrl = view.getUrl();
        String userAgent = owner.webSettings.getUserAgentString();
        ResourceInterceptor interceptor = plugins.interceptor;
        if (interceptor != null) {
            interceptor.onUrlLoading(currentUrl, userAgent);
        }

        // owner.loadPage loads the URL and returning true stops WebView loading it directly;
        // readyFired and initData are cleared so the old page's data never reaches the new page's
        // ready handshake.
        owner.loadPage(url);
        owner.readyFired = false;
        owner.initData = null;

        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A failed app-scheme navigation closes the activity hosting the page.
        if (failingUrl.startsWith("weixin://") || failingUrl.startsWith("tel://") || failingUrl.startsWith("sms://") || failingUrl.startsWith("mqq://") || failingUrl.startsWith("alipay://")) {
            owner.activity.finish();
        }

    }
}
