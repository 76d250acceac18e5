/*
 * Hides the main screen's ad image; INVISIBLE keeps its space in the layout, unlike GONE.
 */
package app.ui.callback;

import android.view.View;

import com.norrano.skin.ui.activity.MainActivity;

public class HideAdvTask implements Runnable {

    private final MainActivity activity;

    public HideAdvTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.advIv.setVisibility(View.INVISIBLE);
    }
}
