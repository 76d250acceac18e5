/*
 * Hosts a WebView page chosen by the intent's "url" extra, with a splash layer over it that is
 * hidden once the page controller reports a code of 88 or more. onCreate builds a
 * WebPageController with this activity as its ResultListener. It then either loads the url through
 * the controller or, when a non-empty "headers" map is passed, rewrites a relative path against
 * AppConfig.baseUrl and loads it with those headers. Pause and resume are forwarded to the
 * controller as events, and the controller is released in onDestroy.
 */
package com.norrano.skin.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norrano.skin.R;

import app.util.AppConfig;
import app.util.AppUtils;
import app.webview.MessageHandler;
import app.webview.WebPageController;
import app.ui.callback2.ResultListener;

import java.util.HashMap;

public class WebActivity extends BaseChainActivity implements View.OnClickListener, ResultListener {

    public static final String TAG = WebActivity.class.getName();

    public WebView webView;
    public WebPageController webHelper;
    public int clickCount = 0;
    public long lastClickTime = 0;

    public FrameLayout splashLayer;
    public MessageHandler handler;
    public String url = null;

    /**
     * Set once the splash hide has been posted, so later codes from the controller post nothing
     * more.
     */
    public boolean hideScheduled = false;

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResult(String result) {

    }

    @Override
    public void onCode(int code) {
        // 防止重复触发
        if (this.hideScheduled)
            return;

        // Codes below 88 are ignored. The first code at or above it hides the splash about 150 ms
        // later: 50 does nothing, while 90 schedules the hide.
        if (code >= 88) {
            this.hideScheduled = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashLayer.setVisibility(View.INVISIBLE);
                }
            }, 150);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        long now = System.currentTimeMillis();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // A tap extends the streak only if it lands within 500 ms of the previous down event.
            // A longer gap resets the count to zero before this tap is counted.
            if ((now - this.lastClickTime) > 500) {
                this.clickCount = 0;
            }

            // The 20th quick tap, and each later one while the streak holds, loads a fixed page,
            // but only when the current url is one of the two listed routes.
            if (++this.clickCount >= 20) {
                if (this.url.equals("/zmskinweb/#/hide") || this.url.equals("/zmskinweb/#/system")) {
                    this.webHelper.loadPage("http://debugtbs.qq.com");
                }
            }
            this.lastClickTime = now;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        super.setContentView(R.layout.activity_webview);
        this.webView = findViewById(R.id.web_view);

        this.splashLayer = findViewById(R.id.image_layer);
        this.handler = new MessageHandler();

        this.webHelper = new WebPageController(this, this.webView, this);


        this.url = intent.getStringExtra("url");
        HashMap<String, String> headers = (HashMap<String, String>) intent.getSerializableExtra("headers");
        if(headers != null && !AppUtils.isBlank(headers)) {
            WebPageController helper = this.webHelper;
            String target = this.url;
            // If the controller holds no WebView, nothing is loaded on this path.
            if (helper.webView != null) {
                // relative paths are served from the base address
                if (target.startsWith("/") && !target.startsWith(AppConfig.baseUrl)) {
                    // Example: "/zmskinweb/#/home" becomes AppConfig.baseUrl followed by
                    // "/zmskinweb/index.html#/home".
                    target = AppConfig.baseUrl + target.replace("zmskinweb/#", "zmskinweb/index.html#");
                }
                // currentUrl keeps the rewritten address from before appendCacheVersion.
                helper.currentUrl = target;
                String resolved = helper.appendCacheVersion(target);
                helper.webView.loadUrl(resolved, headers);
            }
        }
        else {
            // Without headers, loading goes entirely through the controller's loadPage.
            this.webHelper.loadPage(this.url);
        }
    }


    @Override
    public void onDestroy() {
        this.webHelper.release();
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume reach the controller as events 3 and 2, each with an empty map, and
        // only while readyFired is set.
        if(this.webHelper.readyFired) {
            this.webHelper.fireEvent(3, new HashMap<>());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.webHelper.readyFired) {
            this.webHelper.fireEvent(2, new HashMap<>());
        }
    }
}
