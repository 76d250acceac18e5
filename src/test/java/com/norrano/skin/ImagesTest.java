/*
 * Exercises the app's Glide module and ImageLoader using files written straight into the web-view
 * cache, with urls on port 9 of the local host so the images can come only from that cache. png
 * builds a one-colour PNG in memory, cache writes bytes at the path FileUtils.getWebViewCachePath
 * gives for a url, and bitmapOf reads back what an ImageView shows. The tests cover the thumbnail
 * drawn under the main image, UrlCacheKey's rules, UrlFetchLoader's choice between a cached file
 * and OkHttp, and the page sizes ImageLoader cuts for printing.
 */
package com.norrano.skin;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import app.fileutil.FileUtils;
import app.image.ImageRequestManager;
import app.image.UrlCacheKey;
import app.image.UrlFetchLoader;
import app.image.loader.BitmapTarget;
import app.image.loader.ImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Glide with the app's module: local web cache first, thumbnail under the main image, saving; and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Glide is a process-wide singleton; tearing it down before and after each test makes every
     * test build it anew with the app's module and start with empty memory caches.
     */
    @Before
    @After
    public void resetGlide() {
        Glide.tearDown();
    }

    /**
     * A single-colour ARGB_8888 bitmap saved as PNG, which is lossless, so every decoded pixel
     * equals color exactly.
     */
    static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stores bytes where the web cache keeps the url. */
    static void cache(String url, byte[] bytes) throws Exception {
        // The same path function the loader consults, so a later lookup of this url finds exactly
        // this file.
        File f = new File(FileUtils.getWebViewCachePath(url));
        // The cache folders may not exist yet in a fresh Robolectric app, and FileOutputStream
        // does not create them.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    static Bitmap bitmapOf(ImageView v) {
        Drawable d = v.getDrawable();
        // Null while nothing is loaded or when the view shows some other kind of drawable, which
        // lets waitFor poll it safely.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    // W6: Glide runs the app's module; a thumbnail and a main image, both only in the web cache (their host is
    // closed), end up as the main image drawn over the thumbnail.
    @Test
    public void loadsFromWebCacheWithThumbnailUnderMainImage() throws Exception {
        // Glide.with returning the app's ImageRequestManager shows that the app's own Glide module
        // is in use.
        assertTrue(Glide.with(app) instanceof ImageRequestManager);
        String thumb = "http://127.0.0.1:9/img/20260101/thumb.png";
        String main = "http://127.0.0.1:9/img/20260101/main.png";
        // The thumbnail (4x3 red) and main image (2x2 blue) differ in size and colour, so the
        // result shows which one sets the canvas and which lies on top.
        cache(thumb, png(4, 3, Color.RED));
        cache(main, png(2, 2, Color.BLUE));
        ImageView view = new ImageView(app);
        ImageLoader.loadImage(app, view, main, thumb);
        // The merged bitmap keeps the thumbnail's 4x3 size, with the 2x2 main image at the
        // top-left corner, so (0,0) turns blue while (3,2), outside the main image, stays red.
        assertTrue(Screens.waitFor(() -> bitmapOf(view) != null && bitmapOf(view).getWidth() == 4
                && bitmapOf(view).getPixel(0, 0) == Color.BLUE, 10000));
        Bitmap shown = bitmapOf(view);
        assertEquals(3, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(3, 2));
    }

    // A thumbnail that fails leaves the main image to load alone; a thumbnail bitmap that is immutable is copied
    // before the main image is drawn over it.
    @Test
    public void mainImageWithoutThumbnailAndOverAnImmutableOne() throws Exception {
        String main = "http://127.0.0.1:9/img/20260101/main2.png";
        String broken = "http://127.0.0.1:9/img/20260101/broken.png";
        cache(main, png(2, 2, Color.BLUE));
        // Bytes that cannot be decoded, so the thumbnail load fails while the main image is still
        // found.
        cache(broken, "not an image".getBytes("UTF-8"));
        ImageView view = new ImageView(app);
        ImageLoader.loadImage(app, view, main, broken);
        // Blue at (0,0) shows the main image arrived even though its thumbnail failed.
        assertTrue(Screens.waitFor(() -> bitmapOf(view) != null && bitmapOf(view).getPixel(0, 0) == Color.BLUE, 10000));

        byte[] red = png(4, 3, Color.RED);
        byte[] blue = png(2, 2, Color.BLUE);
        // decodeByteArray without options yields an immutable bitmap, which the next line asserts,
        // so the merge below must copy it before drawing.
        Bitmap thumb = BitmapFactory.decodeByteArray(red, 0, red.length);
        assertFalse(thumb.isMutable());
        ImageView merged = new ImageView(app);
        // The view is registered under tag "t", the same tag handed to BitmapTarget below.
        ImageLoader.tags.put(merged, "t");
        // onResourceReady is called directly with a null transition, testing the merge over an
        // immutable thumbnail without going through a Glide load.
        new BitmapTarget(merged, "t", thumb).onResourceReady(BitmapFactory.decodeByteArray(blue, 0, blue.length), null);
        assertEquals(Color.BLUE, bitmapOf(merged).getPixel(0, 0));
        // Red left at (3,2) and blue at (0,0) prove the main image was drawn onto a copy of the
        // thumbnail, not in place of it.
        assertEquals(Color.RED, bitmapOf(merged).getPixel(3, 2));
    }

    // The cache key drops scheme and host, and everything before an 8-digit version folder right above the file.
    @Test
    public void cacheKeyRules() {
        // An eight-digit folder right above the file starts the key, so scheme, host and "/js/x"
        // are dropped.
        assertEquals("/20260101/app.js", new UrlCacheKey("https://a.example.com/js/x/20260101/app.js").key);
        // With "sub" between the eight-digit folder and the file, no cut is made and only scheme
        // and host are dropped.
        assertEquals("/js/20260101/sub/app.js", new UrlCacheKey("http://h/js/20260101/sub/app.js").key);
        // A seven-digit folder does not count as a version folder, so the path is kept whole.
        assertEquals("/js/2026010/app.js", new UrlCacheKey("http://h/js/2026010/app.js").key);
        // A url without scheme and host still gets a leading slash.
        assertEquals("/img/a.png", new UrlCacheKey("img/a.png").key);
        // Urls that differ only in their query give unequal keys, so the query takes part in
        // equality.
        assertNotEquals(new UrlCacheKey("http://h/a.png?x=1"), new UrlCacheKey("http://h/a.png?x=2"));
        // Different schemes, hosts and leading folders map to one cache file when the version
        // folder and file name match.
        assertEquals(FileUtils.getWebViewCachePath("http://h1/a/20260101/i.png"),
                FileUtils.getWebViewCachePath("https://h2/b/20260101/i.png"));
    }

    // A cached, non-empty file (or its ".1" sibling) is read locally; otherwise the url goes to the network.
    @Test
    public void cachedFileBeforeNetwork() throws Exception {
        // Built directly with a fresh OkHttpClient, so buildLoadData can be called without a Glide
        // load.
        UrlFetchLoader loader = new UrlFetchLoader(app, new okhttp3.OkHttpClient());
        String url = "http://127.0.0.1:9/c/20260101/a.png";
        // With nothing cached yet, the load goes to the OkHttp integration's stream fetcher.
        ModelLoader.LoadData<InputStream> net = loader.buildLoadData(new GlideUrl(url));
        assertEquals("com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher", net.fetcher.getClass().getName());
        // A zero-length cache file is ignored, so the loader still goes to the network.
        cache(url, new byte[0]);
        assertFalse(loader.buildLoadData(new GlideUrl(url)).fetcher instanceof UrlFetchLoader.LocalFileFetcher);
        String base = FileUtils.getWebViewCachePath(url);
        // The sibling replaces a trailing ".0" with ".1" and otherwise appends ".1": "x.0" gives
        // "x.1", and "x" gives "x.1".
        String sibling = base.endsWith(".0") ? base.substring(0, base.length() - 2) + ".1" : base + ".1";
        try (FileOutputStream out = new FileOutputStream(sibling)) {
            out.write(png(1, 1, Color.BLACK));
        }
        ModelLoader.LoadData<InputStream> local = loader.buildLoadData(new GlideUrl(url));
        assertTrue(local.fetcher instanceof UrlFetchLoader.LocalFileFetcher);
        // The local fetcher reads the non-empty ".1" sibling, not the empty base file.
        assertEquals(sibling, ((UrlFetchLoader.LocalFileFetcher) local.fetcher).file.getPath());
        // Network and local load data carry different source keys, so Glide keeps their cached
        // results apart.
        assertNotEquals(net.sourceKey, local.sourceKey);
    }

    // Print pages: centerCrop pads to the ratio; splitBitmap cuts pages of (int)(width / ratio), the last one padded.
    @Test
    public void printPageSizes() {
        Bitmap tall = Bitmap.createBitmap(300, 1000, Bitmap.Config.ARGB_8888);
        // The ratio is width over height; 300x1000 is narrower than 0.75, so the width is padded
        // to 1000 * 0.75 = 750 and the height kept.
        Bitmap c = ImageLoader.centerCrop(tall, 0.75f);
        assertEquals(750, c.getWidth());
        assertEquals(1000, c.getHeight());
        // 400x100 is wider than 0.75, so the height is padded to (int)(400 / 0.75) = 533 and the
        // width kept.
        Bitmap wide = ImageLoader.centerCrop(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), 0.75f);
        assertEquals(400, wide.getWidth());
        assertEquals(533, wide.getHeight());
        // Pages are (int)(300 / 0.75) = 400 px high; 1000 px gives 400, 400 and a last 200 px
        // piece padded to 300x400.
        List<Bitmap> pages = ImageLoader.splitBitmap(tall, 0.75f);
        assertEquals(3, pages.size());
        assertEquals("300x400", pages.get(2).getWidth() + "x" + pages.get(2).getHeight());
        // A bitmap exactly one page high gives a single page, with no empty page after it.
        assertEquals(1, ImageLoader.splitBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 0.75f).size());
    }
}
