package app.bridge;

import android.os.Message;

import app.image.loader.LoadCallback;

public class DownloadListener implements LoadCallback {
    public final ImageModule module;

    @Override
    public void onComplete(String savedPath) {
        Message msg = new Message();
        msg.what = 0;
        this.module.uiHandler.sendMessage(msg);
    }

    public DownloadListener(ImageModule module) {
        this.module = module;
    }
}
