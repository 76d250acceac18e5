package com.norrano.skin;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norrano.skin.ui.activity.PictureShowActivity;
import com.norrano.skin.ui.widget.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Before
    @After
    public void resetGlide() {
        Glide.tearDown();
    }

    private String picture(String name, int color) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(ImagesTest.png(40, 30, color));
        }
        return f.getAbsolutePath();
    }

    private PictureShowActivity open(String[] urls, int cur) {
        return Robolectric.buildActivity(PictureShowActivity.class,
                new Intent(app, PictureShowActivity.class).putExtra("urls", urls).putExtra("cur", cur)).setup().get();
    }

    /** The page whose image has been loaded and shows the colour, or null. */
    private static TouchImageView showing(PictureShowActivity a, int color) {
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
        assertEquals("2/2", counter.getText().toString());
        assertEquals(1, a.viewPager.getCurrentItem());
        a.viewPager.setCurrentItem(0);
        assertEquals("1/2", counter.getText().toString());

        assertTrue(Screens.waitFor(() -> showing(a, Color.RED) != null && showing(a, Color.BLUE) != null, 10000));
        TouchImageView image = showing(a, Color.RED);
        // Fitted, the image does not pan, so the pager may turn the page; zoomed, it pans until an edge.
        assertFalse(image.canScrollHorizontally(1));
        image.zoom(3f, image.getWidth() / 2f, image.getHeight() / 2f);
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
        image.matrix.postTranslate(10000, 0);
        image.fixTranslation();
        assertFalse(image.canScrollHorizontally(-1));
        assertTrue(image.canScrollHorizontally(1));

        image.performClick();
        assertTrue(a.isFinishing());

        PictureShowActivity b = open(new String[]{picture("c.png", Color.GREEN)}, 0);
        assertEquals("1/1", ((TextView) b.findViewById(R.id.page_counter_tv)).getText().toString());
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }
}
