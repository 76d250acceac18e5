/*
 * Handler on the constructing thread's Looper; handleMessage adds nothing to the base behavior.
 */
package app.webview;

import android.os.Handler;
import android.os.Message;

/**
 * 监听调用
 */
public class MessageHandler extends Handler {

    public MessageHandler() {

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

}
