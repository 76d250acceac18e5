/*
 * Tests PictureShowActivity, which receives picture urls in the "urls" extra and a starting index
 * in "cur", shows each picture in a TouchImageView page of its viewPager and keeps a page counter
 * text. Pictures are written as PNG files into the app's cache folder and passed by absolute path;
 * a remote url is served from the web cache through ImagesTest.cache. showing finds a loaded page
 * by the colour of its top-left pixel, so each test gives its pictures distinct colours. A last
 * test draws CircleLinearLayout into a bitmap and checks pixels inside, outside and on its ring.
 */
package com.norrano.skin;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norrano.skin.ui.activity.PictureShowActivity;
import com.norrano.skin.ui.widget.CircleLinearLayout;
import com.norrano.skin.ui.widget.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** C6: the picture viewer pages through its urls with a counter, zooms, and closes on a tap or BACK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * As in ImagesTest, Glide is torn down on both sides so image requests from one test cannot
     * land in another's views.
     */
    @Before
    @After
    public void resetGlide() {
        Glide.tearDown();
    }

    /**
     * A 40x30 picture of one colour; name must be unique within a test, since a repeated name
     * overwrites the earlier file.
     */
    private String picture(String name, int color) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(ImagesTest.png(40, 30, color));
        }
        return f.getAbsolutePath();
    }

    /**
     * setup() brings the activity to resumed, so the pager has its pages and the counter its text
     * before the test reads them.
     */
    private PictureShowActivity open(String[] urls, int cur) {
        return Robolectric.buildActivity(PictureShowActivity.class,
                new Intent(app, PictureShowActivity.class).putExtra("urls", urls).putExtra("cur", cur)).setup().get();
    }

    /** The page whose image has been loaded and shows the colour, or null. */
    private static TouchImageView showing(PictureShowActivity a, int color) {
        // Only pages the pager has already built as child views are searched, so a page not
        // created yet yields null, not an error.
        for (int i = 0; i < a.viewPager.getChildCount(); i++) {
            TouchImageView v = a.viewPager.getChildAt(i).findViewById(R.id.touch_iv);
            if (v.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0) == color) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void pagesZoomsAndCloses() throws Exception {
        PictureShowActivity a = open(new String[]{picture("a.png", Color.RED), picture("b.png", Color.BLUE)}, 1);
        TextView counter = a.findViewById(R.id.page_counter_tv);
        // "cur" is zero-based, while the counter is one-based: index 1 of two shows "2/2".
        assertEquals("2/2", counter.getText().toString());
        assertEquals(1, a.viewPager.getCurrentItem());
        // The counter is read right after the page change without running the looper, so it must
        // update at once.
        a.viewPager.setCurrentItem(0);
        assertEquals("1/2", counter.getText().toString());

        // With two pages and the pager's default of one neighbour kept, both pages exist as
        // children and both must finish loading.
        assertTrue(Screens.waitFor(() -> showing(a, Color.RED) != null && showing(a, Color.BLUE) != null, 10000));
        TouchImageView image = showing(a, Color.RED);
        // Fitted, the image does not pan, so the pager may turn the page; zoomed, it pans until an edge.
        assertFalse(image.canScrollHorizontally(1));
        // Zooming three times about the centre makes the image wider than the view, so it can pan
        // both ways.
        image.zoom(3f, image.getWidth() / 2f, image.getHeight() / 2f);
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
        // Pushing the image far right and then clamping it puts its left edge on the view's left
        // edge, so no content remains to the left while content remains to the right.
        image.matrix.postTranslate(10000, 0);
        image.fixTranslation();
        assertFalse(image.canScrollHorizontally(-1));
        assertTrue(image.canScrollHorizontally(1));

        // A tap on the image finishes the viewer.
        image.performClick();
        assertTrue(a.isFinishing());

        // With one picture and index 0 the counter reads "1/1".
        PictureShowActivity b = open(new String[]{picture("c.png", Color.GREEN)}, 0);
        assertEquals("1/1", ((TextView) b.findViewById(R.id.page_counter_tv)).getText().toString());
        // BACK is sent straight to onKeyDown, and the viewer finishes on it.
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    // A viewer the system rebuilds stays on the page the user was on; a remote picture named with a suffix after
    // "_" loads the picture of the name without it.
    @Test
    public void rebuiltViewerKeepsItsPageAndSuffixedNamesLoadThePicture() throws Exception {
        // No "cur" extra is given here; the test then moves to page 1 itself.
        ActivityController<PictureShowActivity> c = Robolectric.buildActivity(PictureShowActivity.class,
                new Intent(app, PictureShowActivity.class).putExtra("urls",
                        new String[]{picture("d.png", Color.RED), picture("e.png", Color.BLUE)})).setup();
        c.get().viewPager.setCurrentItem(1);
        // recreate destroys and rebuilds the activity through its saved state, as on a
        // configuration change; the page index must survive it.
        c.recreate();
        assertEquals(1, c.get().viewPager.getCurrentItem());

        // Only the unsuffixed name is in the cache, so a green page proves the viewer dropped "_s"
        // before loading; the bytes are PNG and decode by content despite the ".jpg" name.
        ImagesTest.cache("http://127.0.0.1:9/p/20260101/face.jpg", ImagesTest.png(40, 30, Color.GREEN));
        PictureShowActivity remote = open(new String[]{"http://127.0.0.1:9/p/20260101/face_s.jpg"}, 0);
        assertTrue(Screens.waitFor(() -> showing(remote, Color.GREEN) != null, 10000));
    }

    // The circle layout shows its children inside the circle only, under a ring as wide as its attribute says.
    @Test
    @Config(qualifiers = "xhdpi")
    public void circleLayoutClipsItsChildrenToTheCircle() {
        // buildAttributeSet supplies the attributes as an inflated layout would.
        CircleLinearLayout layout = new CircleLinearLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circle_border_width, "5dp").addAttribute(R.attr.circle_border_color, "#ff00ff00").build());
        View child = new View(app);
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new LinearLayout.LayoutParams(100, 100));
        // Measuring and laying out at exactly 100x100 gives the circle its size before draw is
        // called.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(shown));
        // The corner lies outside the circle, so nothing is drawn there and alpha stays 0.
        assertEquals(0, Color.alpha(shown.getPixel(2, 2)));
        assertEquals(Color.RED, shown.getPixel(50, 50));
        assertEquals(Color.GREEN, shown.getPixel(50, 10));   // 10 px ring around radius 40
        // 25 px from the top is 25 px from the centre, well inside the ring, so the red child
        // shows.
        assertEquals(Color.RED, shown.getPixel(50, 25));
    }
}
