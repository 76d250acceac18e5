/*
 * Host passed to bridge modules: finds pending requests by port, answers each with an ok flag and
 * result map, and maps paths to local resource pairs.
 */
package app.bridge.callback;

import app.bridge.message.ParsedUrl;
import app.image.loader.StringPair;

import java.util.Map;

public interface BridgeHost {

    public ParsedUrl findRequest(int port);

    public void sendResponse(ParsedUrl request, Boolean ok, Map obj);

    public void addRequest(ParsedUrl request);

    /**
     * 根据路径查找本地资源
     */
    public StringPair findResource(String path);

    /**
     * 注册path对应的本地资源
     */
    public void registerResource(String path, StringPair pair);
}
