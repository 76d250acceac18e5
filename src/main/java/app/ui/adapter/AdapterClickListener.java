/*
 * Click listener for one adapter row: on tap it hands the row's stored position to the adapter's
 * item click listener.
 */
package app.ui.adapter;

import android.view.View;

import com.norrano.skin.ui.adapter.BaseRecyclerAdapter;

public class AdapterClickListener implements View.OnClickListener {
    public final BaseRecyclerAdapter adapter;
    public final int position;

    public AdapterClickListener(BaseRecyclerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so one set after binding still works; if none is
        // set, the tap is ignored.
        BaseRecyclerAdapter.OnItemClickListener itemClickListener = adapter.itemClickListener;
        if (null != itemClickListener) {
            itemClickListener.onItemClick(position);
        }
    }
}
