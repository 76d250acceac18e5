package com.norrano.skin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.R;

import com.norrano.skin.ui.activity.LoginActivity;

import app.config.ConfigManager;
import app.ui.adapter.AdapterViewHolder;
import app.ui.popup.AcctDismissListener;
import app.ui.popup.AcctPopup;

import java.util.List;

/**
 * Rows show one stored account name each. Clicking a row's remove icon deletes that account from
 * the activity's list, refreshes the popup and saves the new list.
 */
public class AcctPopAdapter extends BaseRecyclerAdapter<String> {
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
        ((TextView) viewHolder.view.findViewById(R.id.text)).setText(this.items == null ? null : this.items.get(position));
        ((ImageView) viewHolder.view.findViewById(2131296375)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AcctPopAdapter.this.removeListener != null) {
                    // Requires removeListener to be an AcctDismissListener whose popup listener is
                    // LoginActivity's AcctPopupListener. Any other type makes this click throw
                    // ClassCastException.
                    LoginActivity.AcctPopupListener listener = (LoginActivity.AcctPopupListener) ((AcctDismissListener) AcctPopAdapter.this.removeListener).popup.listener;
                    // remove the account and refresh the stored list and the popup
                    if (position < listener.this$0.acctList.size()) {
                        listener.this$0.acctList.remove(position);
                        LoginActivity activity = listener.this$0;
                        activity.updateAcctNames(activity.acctList);
                        LoginActivity activity1 = listener.this$0;
                        AcctPopup popup = activity1.acctPopup;
                        popup.items = activity1.acctNames;
                        popup.adapter.notifyDataSetChanged();
                        // The list is saved only after the in-memory list and the popup are
                        // updated, so "acct_list" stores what the popup now shows.
                        ConfigManager.putList(false, "acct_list", listener.this$0.acctList);
                        ConfigManager.save(false);
                        // Removing the last account also clears the account and password fields.
                        if (listener.this$0.acctList.size() == 0) {
                            listener.this$0.mUseracctEt.setText("");
                            listener.this$0.mPwdEt.setText("");
                        }
                    }
                }
            }
        });
    }

    public interface RemoveListener {
    }
}
