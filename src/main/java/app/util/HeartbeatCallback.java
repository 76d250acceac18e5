/*
 * Completes a heartbeat call without using its result: a response is only closed, which releases
 * its connection, and a failure's exception is dropped.
 */
package app.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HeartbeatCallback implements Callback {
    public final String deviceNo;
    public HeartbeatCallback(HeartbeatService service, String deviceNo) { this.deviceNo = deviceNo; }
    @Override public void onFailure(Call call, IOException e) {
        e.getMessage();
    }

    @Override public void onResponse(Call call, Response response) {
        try {
            if (response != null) response.close();
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
