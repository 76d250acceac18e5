/*
 * Handles page JavaScript for the owning WebPageController: prompt() messages carrying a hybrid
 * link are dispatched by reflection to a bridge module, and progress and titles go to
 * owner.pageListener. The link's host selects a module from owner.bridges and its path names the
 * method. Errors are answered through owner.jsCallbackRegistry with wrapResult(-1, code, message).
 */
package app.webview;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.bridge.BaseModule;
import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.util.AppConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * 内联调用
 */
public class ChromeClient extends WebChromeClient {

    public final WebPageController owner;

    public ChromeClient(WebPageController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks each console message as handled by this client.
        consoleMessage.message();
        consoleMessage.sourceId();
        consoleMessage.lineNumber();
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

        // The prompt text itself carries the hybrid link.
        ParsedUrl pu = new ParsedUrl(message);
        // Only the app's own pages reach the native bridge: its local files (assets, installed web
        // bundle) and its servers' hosts.
        String host = Uri.parse(url).getHost();
        // By precedence this reads file: OR (host non-null AND host equals baseUrl's or
        // defaultBaseUrl's host), so a file: page passes whatever its host.
        boolean ownPage = url.startsWith("file:") || host != null
                && (host.equals(Uri.parse(AppConfig.baseUrl).getHost()) || host.equals(Uri.parse(AppConfig.defaultBaseUrl).getHost()));
        if ("hybrid".equals(pu.scheme) && ownPage) {
            BaseModule module = owner.bridges.get(pu.host);

            // An unknown module name is answered as NO_HANDLER before any reflection.
            if (module == null) {
                owner.jsCallbackRegistry.sendResponse(pu, false, BaseModule.wrapResult(-1, "NO_HANDLER", "暂未开放" + pu.path + "服务"));

                result.confirm();
                return true;
            }

            // Only openWindow is throttled, by token, within 500 ms. Refused calls leave the
            // stored time unchanged, so with a call recorded at t=1000 a repeat at 1300 is refused
            // and one at 1600 proceeds.
            if (owner.lastLoadTimes.containsKey(pu.token) && System.currentTimeMillis() - owner.lastLoadTimes.get(pu.token) < 500L && pu.path.equals("openWindow")) {
                /**
                 * 过去一段时间之内的请求不予响应
                 */
                Long ms = owner.lastLoadTimes.get(pu.token);

                owner.jsCallbackRegistry.sendResponse(pu, false, BaseModule.wrapResult(-1, "FAILED", "调用" + pu.path + "服务重复"));
                result.confirm();
                return true;
            }

            // The ready handshake returns initData under the data key when the controller has any,
            // and it is not recorded in lastLoadTimes.
            if (pu.host.equals("WebInterface") && pu.path.equals("ready")) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                if (owner.initData != null) {
                    map.put("data", owner.initData);
                }

                owner.jsCallbackRegistry.sendResponse(pu, true, module.wrapResult(map));
                WebPageController.fireReady(owner);

                result.confirm();
                return true;
            } else {
                // The time is stored before invoking, so it counts even if the call then fails.
                owner.lastLoadTimes.put(pu.token, System.currentTimeMillis());
                owner.moduleClass = module.getClass();

                try {
                    // getDeclaredMethod finds only methods declared by the module's own class with
                    // exactly (ParsedUrl, BridgeHost) parameters. A missing or inaccessible method
                    // is NO_HANDLER; an exception inside it arrives as InvocationTargetException
                    // and is FAILED. No success reply is sent here; the invoked method answers
                    // through the registry it receives.
                    owner.bridgeMethod = owner.moduleClass.getDeclaredMethod(pu.path, ParsedUrl.class, BridgeHost.class);
                    owner.bridgeMethod.invoke(module, pu, owner.jsCallbackRegistry);
                } catch (NoSuchMethodException e) {
                    owner.jsCallbackRegistry.sendResponse(pu, false, BaseModule.wrapResult(-1, "NO_HANDLER", "暂未开放" + pu.path + "服务"));
                    result.confirm();

                    return true;
                } catch (InvocationTargetException e) {
                    owner.jsCallbackRegistry.sendResponse(pu, false, BaseModule.wrapResult(-1, "FAILED", "调用" + pu.path + "服务异常"));
                    result.confirm();

                    return true;
                } catch (IllegalAccessException e) {
                    owner.jsCallbackRegistry.sendResponse(pu, false, BaseModule.wrapResult(-1, "NO_HANDLER", "暂未开放" + pu.path + "服务"));
                    result.confirm();

                    return true;
                } catch (Exception e) {
                    owner.jsCallbackRegistry.sendResponse(pu, false, BaseModule.wrapResult(-1, "FAILED", "调用" + pu.path + "服务异常"));
                    result.confirm();

                    return true;
                }

            }
        }

        // Non-hybrid messages and other origins are confirmed without action; returning true keeps
        // WebView from showing a prompt dialog.
        result.confirm();

        return true;
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (owner.pageListener != null) {
            owner.pageListener.onCode(newProgress);
        }

        // loadFinished lets this branch run only the first time progress reaches 100.
        if (newProgress >= 100 && !owner.loadFinished) {
            owner.loadFinished = true;
            long ms = System.currentTimeMillis() - owner.startTime.getTime();
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Error-page titles call showNetError and report 加载异常 instead of the title; only other
        // titles reach the base class.
        if (title.contains("404 Not Found") || title.contains("网页无法打开") || title.contains("找不到网页")) {
            WebPageController.showNetError(owner, null);
            if (owner.pageListener != null) {
                owner.pageListener.onResult("加载异常");
            }
        } else {
            if (owner.pageListener != null) {
                owner.pageListener.onResult(title);
            }
            super.onReceivedTitle(view, title);
        }
    }

}
