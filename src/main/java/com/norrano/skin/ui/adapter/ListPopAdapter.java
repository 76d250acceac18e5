/*
 * Fills a popup list with plain strings, one TextView row per item, using BaseRecyclerAdapter's
 * inflate-and-bind flow.
 */
package com.norrano.skin.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import app.ui.adapter.AdapterViewHolder;

import java.util.List;

public class ListPopAdapter extends BaseRecyclerAdapter<String> {

    public ListPopAdapter(Context context, List<String> items) {
        super(context, items);

        this.context2 = context;
        float dp = context.getResources().getDisplayMetrics().scaledDensity;
    }

    public Context context2;

    @Override
    public int getItemLayout(int viewType) {
        return 2131492974;
    }

    @Override
    public void bindItem(AdapterViewHolder viewHolder, int position) {
        // The root of the inflated row layout must itself be a TextView, or this cast throws.
        TextView textView = (TextView) viewHolder.itemView;
        textView.setText(this.items == null ? null : this.items.get(position));

        String item = this.items == null ? null : this.items.get(position);
        textView.setText(item);
    }

}
