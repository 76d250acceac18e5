/*
 * Assigns NetworkActivity's back, home, tmpIv and logo image views from the given root. Each
 * lookup throws if its id is missing or its view is not an ImageView.
 */
package com.norrano.skin.ui.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NetworkActivity_ViewBinding implements Unbinder {
  @UiThread
  public NetworkActivity_ViewBinding(NetworkActivity target, View source) {
    target.mBackBtn = Utils.findRequiredViewAsType(source, 2131296341, "field 'mBackBtn'", ImageView.class);
    target.mHomeBtn = Utils.findRequiredViewAsType(source, 2131296463, "field 'mHomeBtn'", ImageView.class);
    target.tmpIv = Utils.findRequiredViewAsType(source, 2131296754, "field 'tmpIv'", ImageView.class);
    target.logoIv = Utils.findRequiredViewAsType(source, 2131296514, "field 'logoIv'", ImageView.class);
  }

  /**
   * Clears no fields.
   */
  @Override
  public void unbind() {
  }
}
