/*
 * Shows page-supplied text as a short, centred Android toast and answers the bridge request; a
 * missing msg key is refused with a PARAM_ERR error before anything is shown.
 */
package app.bridge;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.webview.WebPageController;

import java.util.Map;

/** Toast 提示模块：在原生层显示吐司消息。 */
public class ToastModule extends BaseModule {
    public ToastModule(Context context, WebPageController bridgeManager) {
        super(context, bridgeManager);
    }

    /** 显示吐司消息（居中显示） */
    public void toast(ParsedUrl msg, BridgeHost callback) {
        Map params = msg.queryParams;
        if (hasMissingParam(params, "msg")) {
            callback.sendResponse(msg, false, wrapErrorResult("PARAM_ERR", "msg不能为空"));
            return;
        }
        Toast t = Toast.makeText(this.context, (String) params.get("msg"), Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
        // Success is sent right after show(), so the page is answered without waiting for the
        // toast to disappear.
        callback.sendResponse(msg, true, wrapResult(true));
    }

    @Override
    public void onDestroy() {
        // Toast 模块无需释放资源
    }
}
