/*
 * Remove listener for account rows that keeps a reference to its owning popup.
 */
package app.ui.popup;

import com.norrano.skin.ui.adapter.AcctPopAdapter;

public class AcctDismissListener implements AcctPopAdapter.RemoveListener {
    public final AcctPopup owner;

    public AcctDismissListener(AcctPopup owner) {
        this.owner = owner;
    }

}
