/*
 * Forwards a tapped row's position from the list adapter to the owning ListPopup's listener, which
 * must already be set.
 */
package app.ui.popup;

import com.norrano.skin.ui.adapter.BaseRecyclerAdapter;

public class ListSelectListener implements BaseRecyclerAdapter.OnItemClickListener {
    public final ListPopup owner;

    public ListSelectListener(ListPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(int position) {
        owner.listener.onItemSelected(position);
    }
}
