/*
 * Receives the outcome of an ImageSaver download started by ImageModule.downloadImage and answers
 * the page. A null path is reported as a failure; otherwise a what=0 message asks ImageModule's
 * uiHandler to show its toast, and the saved path is sent back as the result.
 */
package app.bridge;

import android.os.Message;

import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.image.loader.LoadCallback;

public class DownloadListener implements LoadCallback {
    public final ImageModule module;
    public final ParsedUrl request;
    public final BridgeHost host;

    @Override
    public void onComplete(String savedPath) {
        if (savedPath == null) {
            host.sendResponse(request, false, BaseModule.wrapErrorResult(null, "下载失败"));
            return;
        }
        Message msg = new Message();
        msg.what = 0;
        this.module.uiHandler.sendMessage(msg);
        host.sendResponse(request, true, module.wrapResult(savedPath));
    }

    public DownloadListener(ImageModule module, ParsedUrl request, BridgeHost host) {
        this.module = module;
        this.request = request;
        this.host = host;
    }
}
