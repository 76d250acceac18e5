/*
 * Sets SplashActivity's tappable FrameLayout and logo image from the given root. Each lookup
 * throws if its view is absent or of another type.
 */
package com.norrano.skin.ui.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SplashActivity_ViewBinding implements Unbinder {
  @UiThread
  public SplashActivity_ViewBinding(SplashActivity target, View source) {
    target.first = Utils.findRequiredViewAsType(source, 2131296440, "field 'first'", FrameLayout.class);
    target.logoIv = Utils.findRequiredViewAsType(source, 2131296514, "field 'logoIv'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
