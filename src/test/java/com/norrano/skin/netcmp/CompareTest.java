/*
 * Exercises the compare screen end to end against the server held by StandInApplication. The
 * static helpers call and record post an upload, a detection and two detail reads over
 * HttpURLConnection, so the customer has finished records before the activity is built. The test
 * then reads the activity's fields to check which records each pane shows and how the type pickers
 * and the table switch change both panes. It also checks that a pinch on one image is copied to
 * the other; touch and pinch build synthetic MotionEvents, and values reads an image's matrix.
 */
package com.norrano.skin.netcmp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.norrano.skin.Screens;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.CompareActivity;
import com.norrano.skin.ui.widget.CompareImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.util.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C1-C4: the compare screen loads the customer's records from the server and each pane follows its pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class CompareTest {

    /**
     * Sends a POST with the given body and content type when body is non-null, since setDoOutput
     * makes HttpURLConnection post, and a GET otherwise. The whole reply is read as UTF-8 and
     * parsed by fastjson into a Map. getInputStream throws on an error status, so a failed request
     * fails the calling test instead of returning a map.
     */
    static Map call(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInApplication.server.baseUrl() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return JSON.parseObject(b.toString("UTF-8"), Map.class);
        }
    }

    /** One finished analysis of customer from an uploaded photo, as the camera flow leaves it on the server. */
    static String record(String customer, String photo) throws Exception {
        // Hand-built multipart body with boundary "b", matching the Content-Type on the next call.
        // It has one file part whose content is "photo " plus the name, so each upload differs.
        byte[] multipart = ("--b\r\nContent-Disposition: form-data; name=\"name\"; filename=\"" + photo + "\"\r\n"
                + "Content-Type: image/png\r\n\r\nphoto " + photo + "\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
        // The returned img_path feeds the detection call, and the orderid from that reply keys
        // both detail reads.
        String img = (String) call("/fileSvr/put", "multipart/form-data; boundary=b", multipart).get("img_path");
        Object order = call("/skinSrv/analysis/detect/1", "application/x-www-form-urlencoded",
                ("customer_id=" + customer + "&image=" + img).getBytes(StandardCharsets.UTF_8)).get("orderid");
        call("/skinSrv/analysis/detail?orderid=" + order, null, null);
        call("/skinSrv/analysis/detail?orderid=" + order, null, null);
        // The test later expects the record's analysis filename to end with this returned image
        // path.
        return img;
    }

    @Test
    public void showsNewestTwoRecordsAndFollowsPickersSwitchAndGestures() throws Exception {
        // Both records belong to customer c42, the id handed to the screen below.
        String older = record("c42", "old.png");
        Thread.sleep(1100);  // distinct crt_time seconds
        String newer = record("c42", "new.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompareActivity.class).putExtra("customer_id", "c42");
        // setup takes the activity through create, start and resume before the record load is
        // awaited.
        CompareActivity at = Robolectric.buildActivity(CompareActivity.class, intent).setup().get();

        // leftIndex stays negative until the records arrive; the wait gives up after 10 s.
        assertTrue(Screens.waitFor(() -> at.leftIndex >= 0, 10000));
        assertEquals(2, at.leftPopup.items.size());
        assertEquals(1, at.leftIndex);  // the older record on the left, the newest on the right
        assertEquals(0, at.rightIndex);
        // analysisList is ordered newest first, so index 0 holds the record made from new.png.
        Map newest = at.analysisList.get(0);
        assertTrue(((Map) newest.get("analysis")).get("filename").toString().endsWith(newer));
        String newestTime = AppUtils.formatDate((String) newest.get("crt_time"), "GMT+8").substring(5, 16);
        assertEquals(newestTime, at.rightTimeTv.getText().toString());
        // The left label is compared with the picker's own item text, so this check does not
        // depend on the date format.
        assertEquals(at.leftPopup.items.get(1), at.leftTimeTv.getText().toString());
        // No type has been picked yet, so the type label still shows its default.
        assertEquals("Skin type", at.rightTypeTv.getText().toString());

        // the time picker on the left takes the newest record; a type picked shows on both panes
        at.leftTimeTv.performClick();
        assertTrue(at.leftPopup.popupWindow.isShowing());
        // The row listener is called directly with position 0, the newest record, instead of
        // tapping a row view.
        at.leftPopup.adapter.itemClickListener.onItemClick(0);
        assertEquals(0, at.leftIndex);
        assertEquals(newestTime, at.leftTimeTv.getText().toString());
        at.rightTypeTv.performClick();
        // Type 11 is picked on the right; selectedType is shared, so the left label changes too.
        at.rightPopup.adapter.itemClickListener.onItemClick(11);
        assertEquals(11, at.selectedType);
        assertEquals("Acne", at.leftTypeTv.getText().toString());
        assertEquals("Acne", at.rightTypeTv.getText().toString());

        // Unchecking hides the backgrounds as INVISIBLE rather than GONE, so they keep their place
        // in the layout.
        at.tableSwitch.setChecked(true);
        assertEquals(View.VISIBLE, at.leftBgIv.getVisibility());
        at.tableSwitch.setChecked(false);
        assertEquals(View.INVISIBLE, at.rightBgIv.getVisibility());

        // a pinch on the left image is mirrored on the right one
        for (CompareImageView v : new CompareImageView[]{at.leftImgIv, at.rightImgIv}) {
            // Each view gets a 400 by 400 bitmap and 400 by 400 bounds, so the pinch centred at
            // (200, 200) lands inside both.
            v.setImageDrawable(new BitmapDrawable(v.getResources(), Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
            v.layout(0, 0, 400, 400);
        }
        // and the right image applies it without reporting it back to its own listener
        CompareImageView.GestureListener own = at.rightImgIv.listener;
        int[] callbacks = {0};
        // A JDK dynamic proxy wraps the right view's listener: every call bumps the counter and is
        // passed on to the saved original, so behaviour is unchanged while calls are counted.
        at.rightImgIv.listener = (CompareImageView.GestureListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CompareImageView.GestureListener.class}, (p, m, args) -> { callbacks[0]++; return m.invoke(own, args); });
        // The finger gap grows from 200 to 400 pixels, a factor of 2, while the check below only
        // asks for a zoom above 1.5.
        pinch(at.leftImgIv, 100, 200);
        assertTrue(at.leftImgIv.zoom > 1.5f);
        assertEquals(at.leftImgIv.zoom, at.rightImgIv.zoom, 0.001f);
        // All nine matrix entries must match within 0.01, so translation is mirrored as well as
        // scale.
        assertArrayEquals(values(at.leftImgIv), values(at.rightImgIv), 0.01f);
        // Zero calls means the mirrored change on the right did not pass through its own listener.
        assertEquals(0, callbacks[0]);
    }

    /**
     * Single-pointer event whose down time and event time are both now, with no meta state.
     */
    static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    static float[] values(CompareImageView v) {
        float[] f = new float[9];
        v.getImageMatrix().getValues(f);
        return f;
    }

    /** Two fingers moving apart from distance 2*from to 2*to around (200, 200). */
    static void pinch(CompareImageView v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200 - from, 200));
        for (int step = 0; step <= 4; step++) {
            // d moves linearly with step; for from 100 and to 200 it takes the values 100, 125,
            // 150, 175 and 200, and each finger sits d pixels either side of x 200.
            float d = from + (to - from) * step / 4;
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                pc[i] = new MotionEvent.PointerCoords();
                pc[i].x = i == 0 ? 200 - d : 200 + d;
                pc[i].y = 200;
                pc[i].pressure = 1;
                pc[i].size = 1;
            }
            // Step 0 adds the second pointer with POINTER_DOWN, its index 1 shifted into the
            // action's index bits; steps 1 to 4 move both pointers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Each step's event time is 20 ms after the last. The arguments after the coordinates
            // are meta state, button state, x and y precision, device id, edge flags, source and
            // flags, all zero except the two precisions.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200 - to, 200));
    }
}
