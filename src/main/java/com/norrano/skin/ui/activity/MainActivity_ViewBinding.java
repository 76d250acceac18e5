/*
 * Fills MainActivity's web view, mode label and seven image-view fields from the given root, with
 * one required lookup per field.
 */
package com.norrano.skin.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Any of the nine ids missing, or bound to a view of another type, makes its lookup throw.
   * logoIv uses the same id as the logo fields of the login, network and splash bindings.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    target.webView = Utils.findRequiredViewAsType(source, 2131296789, "field 'webView'", WebView.class);
    target.modeTv = Utils.findRequiredViewAsType(source, 2131296541, "field 'modeTv'", TextView.class);
    target.analysisIv = Utils.findRequiredViewAsType(source, 2131296331, "field 'analysisIv'", ImageView.class);
    target.customerIv = Utils.findRequiredViewAsType(source, 2131296388, "field 'customerIv'", ImageView.class);
    target.settingIv = Utils.findRequiredViewAsType(source, 2131296676, "field 'settingIv'", ImageView.class);
    target.analysisBgIv = Utils.findRequiredViewAsType(source, 2131296332, "field 'analysisBgIv'", ImageView.class);
    target.logoIv = Utils.findRequiredViewAsType(source, 2131296514, "field 'logoIv'", ImageView.class);
    target.tmpIv = Utils.findRequiredViewAsType(source, 2131296754, "field 'tmpIv'", ImageView.class);
    target.advIv = Utils.findRequiredViewAsType(source, 2131296326, "field 'advIv'", ImageView.class);
  }

  /**
   * Leaves every field holding its view.
   */
  @Override
  public void unbind() {
  }
}
