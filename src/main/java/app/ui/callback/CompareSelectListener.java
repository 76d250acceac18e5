/*
 * Handles a pick in the compare screen's right list popup by storing the position as selectedType
 * and showing the analysis for it.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.CompareActivity;

import app.ui.popup.ListPopup;

public class CompareSelectListener implements ListPopup.ListPopupListener {
    public final CompareActivity compareActivity;

    public CompareSelectListener(CompareActivity compareActivity) {
        this.compareActivity = compareActivity;
    }

    @Override
    public void onItemSelected(int position) {
        compareActivity.selectedType = position;
        // Both sides are redrawn with the new type, once with true and once with false, before the
        // popup closes.
        compareActivity.showAnalysis(position, true);
        compareActivity.showAnalysis(position, false);
        compareActivity.rightPopup.popupWindow.dismiss();
    }
}
