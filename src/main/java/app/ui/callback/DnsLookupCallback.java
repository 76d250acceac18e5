/*
 * Reads a DNS lookup reply that reports the device's public IP, its resolver and where each sits,
 * and posts them to the network screen. A failed request and a reply that fails the checks take
 * the same path: the request is sent again with a new callback, and once the retries run out the
 * screen moves on to an HTTP check instead.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.NetworkActivity;

import app.net.http.HttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DnsLookupCallback extends HttpClient.ResponseCallback {

    final NetworkActivity activity;
    /**
     * Counts attempts already made; a chain started at 0 sends at most three requests, at counts
     * 0, 1 and 2, before the fallback.
     */
    private final int retryCount;

    public DnsLookupCallback(NetworkActivity activity, int retryCount) {
        this.activity = activity;
        this.retryCount = retryCount;
    }

    @Override
    public void onError(Response httpResponse, Exception error) {
        // Retry the lookup before falling back to the HTTP check
        if (retryCount < 2) {
            HttpClient.get("https://1c395200-0a6c-47f6-b79a-f4e9baddc613.dns-detect.alicdn.com/api/detect/DescribeDNSLookup",
                    null, new DnsLookupCallback(activity, retryCount + 1), String.class);
        } else {
            NetworkActivity.requestHttpCheck(activity, "http://nstool.netease.com/", 0);
        }
    }

    @Override
    public void onSuccess(Object message, Response httpResponse) {
        try {
            JSONObject response = new JSONObject(String.valueOf(message));
            JSONObject result = response.optJSONObject("content");
            // A reply is used only when retCode is 200 and it has a content object; anything else
            // is thrown into the catch below so it retries like a failure.
            if (response.optInt("retCode") != 200 || result == null) {
                throw new JSONException("Invalid Ali DNS lookup response");
            }
            String localIp = result.optString("localIp", null);
            String ldns = result.optString("ldns", null);
            String ipInfo = NetworkActivity.joinNonEmpty(activity,
                    result.optString("ipOperator", null),
                    result.optString("ipProvince", null),
                    result.optString("ipCountry", null));
            String dnsInfo = NetworkActivity.joinNonEmpty(activity,
                    result.optString("dnsOperator", null),
                    result.optString("dnsProvince", null),
                    result.optString("dnsCountry", null));
            // The operator, province and country parts may be absent, but a missing local IP or
            // resolver address rejects the reply.
            if (localIp == null || localIp.isEmpty() || ldns == null || ldns.isEmpty()) {
                throw new JSONException("Ali DNS lookup response has no IP or DNS address");
            }
            activity.mMainHandler.post(new NetworkErrorTask(this, localIp, ipInfo, ldns, dnsInfo));
        } catch (Exception e) {
            if (retryCount < 2) {
                HttpClient.get("https://1c395200-0a6c-47f6-b79a-f4e9baddc613.dns-detect.alicdn.com/api/detect/DescribeDNSLookup",
                        null, new DnsLookupCallback(activity, retryCount + 1), String.class);
            } else {
                NetworkActivity.requestHttpCheck(activity, "http://nstool.netease.com/", 0);
            }
        }
    }
}
