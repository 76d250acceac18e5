/*
 * Keeps PictureShowActivity's current index and its 1-based counter in step with the pager; for
 * example, page 0 of 5 URLs shows "1/5".
 */
package app.ui.callback;

import androidx.viewpager.widget.ViewPager;

import com.norrano.skin.ui.activity.PictureShowActivity;

public class PicturePageListener implements ViewPager.OnPageChangeListener {
	public final PictureShowActivity activity;

	public PicturePageListener(PictureShowActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		activity.curIndex = position;
		activity.pageCounter.setText( (activity.curIndex + 1) + "/" + activity.urls.size() );
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
}
