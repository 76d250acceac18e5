/*
 * Generic RecyclerView holder that keeps the row's root view in a public field for adapter code.
 */
package app.ui.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class AdapterViewHolder<T> extends RecyclerView.ViewHolder {
	public View itemView;

	public AdapterViewHolder(@NonNull View itemView) {
		super(itemView);
		this.itemView = itemView;
		new SparseArray<>();
	}
}
