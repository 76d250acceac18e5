/*
 * Builds a popup window that lists account names in a vertical RecyclerView. The adapter gets a
 * select listener and a remove listener, and both point back at this popup. The window takes the
 * caller's width and height, does not take focus, closes on an outside touch and has a white
 * background.
 */
package app.ui.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrano.skin.R;
import com.norrano.skin.ui.adapter.AcctPopAdapter;

import java.util.List;

public class AcctPopup {
    public interface AcctPopupListener {
    }

    public Context context;
    public RecyclerView recyclerView;
    public AcctPopAdapter adapter;
    public List<String> accounts;
    public PopupWindow popupWindow;
    /**
     * Set by the owner. AcctSelectListener casts it to LoginActivity's listener type, so it must
     * be that type and must be set before any row is tapped.
     */
    public AcctPopupListener listener;

    public AcctPopup(Context context, List<String> accounts, int width, int height) {
        this.accounts = accounts;
        this.context = context;
        recyclerView = new RecyclerView(this.context);
        adapter = new AcctPopAdapter(this.context, this.accounts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setAdapter(adapter);
        adapter.itemClickListener = new AcctSelectListener(this);
        adapter.removeListener = new AcctDismissListener(this);
        popupWindow = new PopupWindow(recyclerView, width, height);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable drawable = new ColorDrawable(context.getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(drawable);
    }


}
