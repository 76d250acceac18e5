/*
 * Base for RecyclerView lists backed by a plain List. onCreateViewHolder inflates the layout that
 * the subclass returns from getItemLayout and wraps it in an AdapterViewHolder. onBindViewHolder
 * attaches a row click handler and then hands the row to the subclass's bindItem. A null list
 * counts as an empty one.
 */
package com.norrano.skin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.AdapterClickListener;
import app.ui.adapter.AdapterViewHolder;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    public Context context;
    public List<T> items;
    public OnItemClickListener itemClickListener;
    public LayoutInflater inflater;

    public BaseRecyclerAdapter(Context context, List<T> items) {
        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return this.items == null ? 0 : this.items.size();
    }

    public abstract int getItemLayout(int viewType);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
        // Rows are recycled, so each bind attaches a fresh AdapterClickListener holding this
        // adapter and the position now shown.
        viewHolder.itemView.setOnClickListener(new AdapterClickListener(this, position));
        bindItem(viewHolder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        View itemView = this.inflater.inflate(getItemLayout(viewType), parent, false);
        return new AdapterViewHolder<>(itemView);
    }

    public abstract void bindItem(AdapterViewHolder viewHolder, int position);

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
