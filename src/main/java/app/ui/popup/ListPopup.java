/*
 * Builds a general string-list popup: a vertical RecyclerView inside a non-focusable PopupWindow
 * of the given size, closable by an outside touch, with a white background. Row taps pass through
 * ListSelectListener to the listener field as a position index.
 */
package app.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrano.skin.ui.adapter.ListPopAdapter;

import java.util.List;

public class ListPopup {
    public interface ListPopupListener {
        void onItemSelected(int position);
    }

    public Context context;
    public RecyclerView recyclerView;
    public ListPopAdapter adapter;
    public List<String> items;
    public PopupWindow popupWindow;
    /**
     * Must be assigned before the user can tap a row, because the select listener calls it without
     * a null check.
     */
    public ListPopupListener listener;

    public ListPopup(Context context, List<String> items, int width, int height) {
        this.items = items;
        this.context = context;
        recyclerView = new RecyclerView(this.context);
        adapter = new ListPopAdapter(this.context, this.items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setAdapter(adapter);
        adapter.itemClickListener = new ListSelectListener(this);
        popupWindow = new PopupWindow(recyclerView, width, height);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable drawable = new ColorDrawable(Color.parseColor("#ffffff"));
        popupWindow.setBackgroundDrawable(drawable);
    }
}
