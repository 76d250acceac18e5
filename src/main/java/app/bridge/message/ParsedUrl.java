package app.bridge.message;

import com.alibaba.fastjson.JSON;

import app.brabevik.codec.Md5Hasher;

import java.util.HashMap;
import java.util.Map;

public class ParsedUrl {

    public Map params = new HashMap<>();

    public String scheme;
    public String host;
    public Integer port;
    public String path;
    public HashMap queryParams;
    public String token;

    /**
     * 解析hybrid链接
     */
    public ParsedUrl(String u) {
        int now = 0;
        // The link must contain ://, then a colon, then a slash, in that order; a missing one
        // makes indexOf return -1 and substring throw.
        int index = u.indexOf("://");
        this.scheme = u.substring(now, index).trim();
        now = index + 3;
        String v = u.substring(now);

        index = v.indexOf(":");
        this.host = v.substring(0, index).trim();
        now = index;
        v = v.substring(now + 1);
        index = v.indexOf("/");
        this.port = Integer.valueOf(v.substring(0, index).trim());
        now = index;
        v = v.substring(now + 1);

        // a link with no query part has an empty one
        if (!v.contains("?")) {
            v += "?";
        }
        index = v.indexOf("?");
        this.path = v.substring(0, index).trim();
        now = index;
        String queryString = v.substring(now + 1);

        // queryParams stays null when the query is empty or blank.
        if (!"".equals(queryString.trim())) {
            this.queryParams = JSON.parseObject(queryString, HashMap.class);
        }

        // The token is an MD5 of the raw query after replacing ":<port>/" with ":"; ChromeClient
        // keys repeat-call times by it.
        this.token = Md5Hasher.md5(queryString.replace(":" + this.port + "/", ":"));
    }

}
