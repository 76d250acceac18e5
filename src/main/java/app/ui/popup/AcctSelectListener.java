/*
 * Handles a tap on a saved-account row by filling the login form from LoginActivity's data and
 * then closing the account popup.
 */
package app.ui.popup;

import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.adapter.BaseRecyclerAdapter;

public class AcctSelectListener implements BaseRecyclerAdapter.OnItemClickListener {
    public final AcctPopup owner;

    public AcctSelectListener(AcctPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(int position) {
        // owner.listener is LoginActivity's AcctPopupListener. The row fills both account and
        // password from acctList at that position.
        LoginActivity.AcctPopupListener listener = (LoginActivity.AcctPopupListener) owner.listener;
        listener.loginActivity.mUseracctEt.setText(
                listener.loginActivity.acctList.get(position).get("username"));
        listener.loginActivity.mPwdEt.setText(
                listener.loginActivity.acctList.get(position).get("password"));
        // acctList must line up with the popup's rows, because the same position indexes both.
        listener.loginActivity.accountPopup.popupWindow.dismiss();
    }

}
