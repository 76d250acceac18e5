/*
 * Opens the system date and time settings screen when the bound view is tapped, starting the
 * activity from the stored context.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class DateSettingsClickListener implements View.OnClickListener {
    public final Context context;

    public DateSettingsClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent("android.settings.DATE_SETTINGS");
        context.startActivity(intent);
    }
}
