/*
 * Full-screen image viewer that turns the intent's urls array into the pages of a swipeable pager.
 * It opens at the cur extra and shows a 1-based page counter; when the activity is recreated, the
 * saved cur replaces the intent's. ImagePagerAdapter inflates one zoomable page per URL, rewrites
 * http URLs before loading them, and loads the raw string if that fails. Tapping a page, tapping
 * the close view or pressing Back finishes with no exit animation. SaveHandler turns save results
 * into toasts through showToast2, naming the folder picked as the save location.
 */
package com.norrano.skin.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.norrano.skin.ui.widget.ExtendedViewPager;
import com.norrano.skin.ui.widget.TouchImageView;

import app.common.base.util.AppUtil;
import app.ui.callback.ClosePictureListener;
import app.ui.callback.PicturePageListener;
import app.util.ResourceUtils;
import app.image.loader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureShowActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A single reused toast, so a new message replaces the text of the last one instead of
     * queueing behind it.
     */
    public Toast toast;

    public ExtendedViewPager viewPager;
    public TextView pageCounter;
    public RelativeLayout editLayout;

    public List<String> urls = new ArrayList<String>();
    /**
     * Page index, counted from 0. onCreate overwrites it from the cur extra, and
     * onSaveInstanceState stores it.
     */
    public int curIndex = 1;
    public final static int DEFAULT_CODE = 0;

    public Context context;
    /**
     * Read from the isEdit extra and false by default. It only decides whether editLayout is
     * shown.
     */
    public boolean isEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492898);
        this.context = this;
        if (getIntent() != null) {
            isEdit = getIntent().getBooleanExtra("isEdit", false);
        }
        viewPager = findViewById(2131296782);
        pageCounter = findViewById(2131296769);
        editLayout = findViewById(2131296483);
        if (isEdit) {
            editLayout.setVisibility(View.VISIBLE);
        }
        new SaveHandler();
        findViewById(2131296471).setOnClickListener(this);
        // A missing array leaves urls empty, and the pager then has no pages.
        String[] photo = getIntent().getStringArrayExtra("urls");
        urls = new ArrayList<>();
        if (photo != null) {
            for (String p : photo) {
                urls.add(p);
            }
        }
        // A missing cur extra opens the first page.
        curIndex = getIntent().getIntExtra("cur", 0);
        if (null != urls) {
            int num = urls.size();
            // Shown 1-based: cur 2 with five URLs reads 3/5.
            pageCounter.setText((curIndex + 1) + "/" + urls.size());
            viewPager.setAdapter(new ImagePagerAdapter());
            viewPager.setCurrentItem(curIndex);
            viewPager.setOnPageChangeListener(new PicturePageListener(this));
        }

        // On recreation the saved index replaces the intent's. Only negative values are clamped
        // here; ViewPager.setCurrentItem itself limits too-large values to the last page.
        if (null != savedInstanceState) {
            curIndex = savedInstanceState.getInt("cur", curIndex);
            if (curIndex < 0) {
                curIndex = 0;
            }
            viewPager.setCurrentItem(curIndex);
        }
    }

    /**
     * Creates the toast on first use and afterwards only swaps its text. Any exception raised
     * while showing it is swallowed.
     */
    public void showToast2(String msg) {
        try {
            if (toast == null) {
                toast = new Toast(context);
                toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            } else {
                toast.setText(msg);
            }
            toast.show();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations makes the viewer close without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Returns vendor/download under the external storage root, creating it when it is missing. It
     * returns null if the folder cannot be created, and SaveHandler then falls back to other
     * folders.
     */
    public final File getDownloadDir() {
        File sd = Environment.getExternalStorageDirectory();
        File dir = new File(sd, "vendor/download");
        if (dir.exists()) {
            return dir;
        }
        if (dir.mkdirs()) {
            return dir;
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the current page across recreation; onCreate reads it back under the same key.
        outState.putInt("cur", this.curIndex);
    }

    public class ImagePagerAdapter extends PagerAdapter {
        public final PictureShowActivity activity = PictureShowActivity.this;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns the page view itself, so the object passed here is that
            // view.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View imageLayout = inflater.inflate(2131492972, null);
            TouchImageView image = imageLayout.findViewById(2131296758);
            image.setOnClickListener(new ClosePictureListener(this));
            // Only strings starting with http are rewritten. Anything else goes straight to the
            // loader with a placeholder.
            if (urls.get(position).startsWith("http")) {
                String bg = null;
                String url = urls.get(position);
                ImageView markup = imageLayout.findViewById(2131296685);
                // A ?bg= suffix is split off. Everything after it becomes bg for ImageLoader, and
                // the part before it stays as the URL.
                if (url.contains("?bg=")) {
                    int size = url.indexOf("?bg=") + 4;
                    bg = url.substring(size);
                    url = url.substring(0, url.indexOf("?bg="));
                }

                try {
                    // If the file name contains an underscore, the part from the last underscore
                    // up to the extension is cut, so img_small.jpg becomes img.jpg. A name with an
                    // underscore but no dot makes the substring throw, which lands in the catch.
                    String file = url.substring(url.lastIndexOf("/") + 1);
                    String exts = null;
                    if (file.contains("_")) {
                        exts = file.substring(file.lastIndexOf("."));
                        url = url.substring(0, url.lastIndexOf("_")) + exts;
                    }

                    ImageLoader.loadImage(appContext, image, url, bg);
                } catch (Exception ex) {
                    // The fallback loads the unmodified string, including any ?bg= suffix.
                    AppUtil.with(appContext).load(urls.get(position)).placeholder(2131099893).into(image);
                }
            } else {
                AppUtil.with(appContext).load(urls.get(position)).placeholder(2131099893).into(image);
            }
            // Each page fills the pager in both directions.
            container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 2131296471) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes on key down, and the event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("HandlerLeak")
    public class SaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 means the save succeeded, and the toast shows the success text followed by
            // the folder's absolute path. what 1 shows the failure text, and other values do
            // nothing. Only the path is reported here; no file is written.
            if (msg.what == 0) {
                int result = DEFAULT_CODE;
                StringBuilder builder = new StringBuilder()
                        .append(ResourceUtils.getStringByName(PictureShowActivity.this.context, "picture_save_success"));
                // Prefer the download folder on external storage, then the cache dir, then the app data dir
                File file;
                // The download folder is tried only when storage is mounted and write permission
                // is held by this process or its caller.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && PictureShowActivity.this.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    file = PictureShowActivity.this.getDownloadDir();
                } else {
                    file = null;
                }
                if (file == null) {
                    file = PictureShowActivity.this.context.getCacheDir();
                }
                // The last fallback is a fixed path under the app's data directory, built from the
                // package name.
                if (file == null) {
                    String path = new StringBuilder("/data/data/").append(PictureShowActivity.this.context.getPackageName())
                            .append("/vendor/").toString();
                    file = new File(path);
                }
                PictureShowActivity.this.showToast2(builder.append(file.getAbsolutePath()).toString());
            } else if (msg.what == 1) {
                PictureShowActivity.this.showToast2(ResourceUtils.getStringByName(PictureShowActivity.this.context, "picture_save_fail"));
            }
        }
    }

}
