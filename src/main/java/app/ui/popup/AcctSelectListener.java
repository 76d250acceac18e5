package app.ui.popup;

import com.norrano.skin.ui.activity.LoginActivity.AcctRemoveCallback;
import com.norrano.skin.ui.adapter.BaseRecyclerAdapter;

public class AcctSelectListener implements BaseRecyclerAdapter.OnItemClickListener {
    public final AcctPopup owner;

    public AcctSelectListener(AcctPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(int position) {
        // owner.listener must be an AcctRemoveCallback or this cast throws. The row fills both
        // account and password from acctList at that position.
        AcctRemoveCallback removeCallback = (AcctRemoveCallback) owner.listener;
        removeCallback.loginActivity.mUseracctEt.setText(
                removeCallback.loginActivity.acctList.get(position).get("username"));
        removeCallback.loginActivity.mPwdEt.setText(
                removeCallback.loginActivity.acctList.get(position).get("password"));
        // The popup closes only after both fields are filled.
        removeCallback.loginActivity.accountPopup.popupWindow.dismiss();
    }

}
