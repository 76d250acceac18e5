/*
 * Shows saved account names in a popup list, one row per name, each with a delete icon. A delete
 * click follows removeListener to the login screen's popup listener and removes the account at the
 * row's position from the activity's account list. It then rebuilds the name list with
 * loadAccounts, points the popup at the new names and redraws it. Finally it stores the list under
 * "acct_list" in ConfigManager. Removing the last account also empties the username and password
 * fields.
 */
package com.norrano.skin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrano.skin.R;

import com.norrano.skin.ui.activity.LoginActivity;

import app.config.ConfigManager;
import app.ui.adapter.AdapterViewHolder;
import app.ui.popup.AcctDismissListener;
import app.ui.popup.AcctPopup;

import java.util.List;

public class AcctPopAdapter extends BaseRecyclerAdapter<String> {
    /**
     * Deletes do nothing while this is null. When set, it must be an AcctDismissListener whose
     * owner's listener is a LoginActivity.AcctPopupListener, or the casts in the click handler
     * throw ClassCastException.
     */
    public RemoveListener removeListener;

    public AcctPopAdapter(Context context, List<String> list) {
        super(context, list);
    }


    @Override
    public int getItemLayout(int viewType) {
        return 2131492973;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void bindItem(AdapterViewHolder viewHolder, final int position) {
        ((TextView) viewHolder.itemView.findViewById(R.id.text)).setText(this.items == null ? null : this.items.get(position));
        ((ImageView) viewHolder.itemView.findViewById(2131296375)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AcctPopAdapter.this.removeListener != null) {
                    LoginActivity.AcctPopupListener listener = (LoginActivity.AcctPopupListener) ((AcctDismissListener) AcctPopAdapter.this.removeListener).owner.listener;
                    // remove the account and refresh the stored list and the popup
                    if (position < listener.loginActivity.acctList.size()) {
                        // The position is the one captured when the row was bound. The size check
                        // above skips the click if the list has shrunk since then, for example
                        // position 3 on a list now holding 3 entries.
                        listener.loginActivity.acctList.remove(position);
                        LoginActivity activity = listener.loginActivity;
                        activity.loadAccounts(activity.acctList);
                        AcctPopup popup = activity.accountPopup;
                        // The popup gets the usernames rebuilt by loadAccounts, not acctList
                        // itself, before notifyDataSetChanged redraws the rows.
                        popup.accounts = activity.usernames;
                        popup.adapter.notifyDataSetChanged();
                        // Writing the list back and saving keeps the removal for the next time the
                        // list is loaded.
                        ConfigManager.put(false, "acct_list", listener.loginActivity.acctList);
                        ConfigManager.save(false);
                        // After the last account is gone, no removed account stays filled in on
                        // the login form.
                        if (listener.loginActivity.acctList.size() == 0) {
                            listener.loginActivity.mUseracctEt.setText("");
                            listener.loginActivity.mPwdEt.setText("");
                        }
                    }
                }
            }
        });
    }

    public interface RemoveListener {
    }
}
