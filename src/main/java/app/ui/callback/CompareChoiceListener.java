/*
 * Handles a pick in the compare screen's left list popup by passing the chosen position and the
 * activity's anchorLeft value to selectRecord, then dismissing that popup.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.CompareActivity;

import app.ui.popup.ListPopup;

public class CompareChoiceListener implements ListPopup.ListPopupListener {
    public final CompareActivity compareActivity;

    public CompareChoiceListener(CompareActivity compareActivity) {
        this.compareActivity = compareActivity;
    }

    @Override
    public void onItemSelected(int position) {
        compareActivity.selectRecord(position, compareActivity.anchorLeft);
        compareActivity.leftPopup.popupWindow.dismiss();
    }
}
