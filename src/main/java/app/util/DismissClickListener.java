/*
 * Closes the given MessageDialog when the view it is attached to is tapped.
 */
package app.util;

import android.view.View;

import com.norrano.skin.ui.widget.MessageDialog;

public class DismissClickListener implements View.OnClickListener {
    public final MessageDialog dialog;

    public DismissClickListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
