/*
 * Handles the reply that lists past analysis records for the compare screen: a reply with code 0
 * replaces the activity's record list, each record's creation time is appended as a label to the
 * left popup, and one or two records are then selected.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.CompareActivity;

import java.util.List;
import java.util.Map;

import app.net.http.HttpClient;
import app.util.AppUtils;
import okhttp3.Response;

public class CompareCallback extends HttpClient.ResponseCallback {

    private final CompareActivity activity;

    public CompareCallback(CompareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Response httpResponse, Exception error) {
        // A failed request leaves the comparison lists unchanged
    }

    @Override
    public void onSuccess(Object message, Response httpResponse) {
        Map response = (Map)message;
        if (response.containsKey("code") && (Integer)response.get("code") == 0) {
            activity.analysisList = (List) response.get("list");
        }
        // A failed code keeps whatever list was there before, so this block can run on an older
        // list.
        if (activity.analysisList != null && activity.analysisList.size() != 0) {
            for (Map option : activity.analysisList) {
                // Characters 5 to 15 of the formatted time are kept, which is MM-dd HH:mm for a
                // yyyy-MM-dd HH:mm:ss string; a string shorter than 16 characters throws.
                activity.leftNames.add(AppUtils.formatDate((String)option.get("crt_time"),"GMT+8")
                        .substring(5,16));
                activity.leftPopup.items = activity.leftNames;
                activity.leftPopup.adapter.notifyDataSetChanged();
            }
            // With a single record, record 0 is selected with both false and true; otherwise
            // records 0 and 1 are.
            if (activity.analysisList.size() == 1) {
                activity.selectRecord(0, false);
                activity.selectRecord(0,true);
            } else {
                activity.selectRecord(0, false);
                activity.selectRecord(1,true);
            }
        }
    }
}
