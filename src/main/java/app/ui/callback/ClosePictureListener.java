/*
 * Click listener for the picture viewer's pager adapter that closes the viewer by finishing the
 * activity the adapter holds.
 */
package app.ui.callback;

import android.view.View;

import com.norrano.skin.ui.activity.PictureShowActivity;

public class ClosePictureListener implements View.OnClickListener {
    public final PictureShowActivity.ImagePagerAdapter holder;

    public ClosePictureListener(PictureShowActivity.ImagePagerAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.activity.finish();
    }
}
