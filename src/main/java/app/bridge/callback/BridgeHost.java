package app.bridge.callback;

import app.bridge.message.ParsedUrl;
import app.image.loader.StringPair;

import java.util.Map;

public interface BridgeHost {

    public ParsedUrl findRequest(int hash);

    public void sendResponse(ParsedUrl request, Boolean ok, Map obj);

    public void handle(ParsedUrl request);

    /**
     * 根据路径查找处理器
     */
    public StringPair findHandler(String path);

    /**
     * 注册path处理器
     */
    public void registerHandler(String path, StringPair pair);
}
