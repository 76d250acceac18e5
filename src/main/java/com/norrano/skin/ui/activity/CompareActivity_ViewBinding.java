/*
 * Looks up the compare screen's views in the given root by resource id and stores each one in the
 * matching CompareActivity field. Each of the left and right sides gets a type label, a time
 * label, a picture view and a background, and the screen also gets a table switch and a back
 * button.
 */
package com.norrano.skin.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norrano.skin.ui.widget.CompareImageView;

public class CompareActivity_ViewBinding implements Unbinder {
  /**
   * Each lookup throws if its id is absent from source or the view there has another type, so a
   * layout missing any of these ten views fails here rather than at first use. The quoted field
   * name goes into that error message.
   */
  @UiThread
  public CompareActivity_ViewBinding(CompareActivity target, View source) {
    target.rightTypeTv = Utils.findRequiredViewAsType(source, 2131296647, "field 'rightTypeTv'", TextView.class);
    target.rightTimeTv = Utils.findRequiredViewAsType(source, 2131296645, "field 'rightTimeTv'", TextView.class);
    target.leftTypeTv = Utils.findRequiredViewAsType(source, 2131296489, "field 'leftTypeTv'", TextView.class);
    target.leftTimeTv = Utils.findRequiredViewAsType(source, 2131296487, "field 'leftTimeTv'", TextView.class);
    target.tableSwitch = Utils.findRequiredViewAsType(source, 2131296712, "field 'tableSwitch'", Switch.class);
    target.rightImgIv = Utils.findRequiredViewAsType(source, 2131296644, "field 'rightImgIv'", CompareImageView.class);
    target.rightBgIv = Utils.findRequiredViewAsType(source, 2131296643, "field 'rightBgIv'", ImageView.class);
    target.leftImgIv = Utils.findRequiredViewAsType(source, 2131296486, "field 'leftImgIv'", CompareImageView.class);
    target.leftBgIv = Utils.findRequiredViewAsType(source, 2131296485, "field 'leftBgIv'", ImageView.class);
    target.backBtn = Utils.findRequiredViewAsType(source, 2131296341, "field 'backBtn'", ImageView.class);
  }

  /**
   * Clears nothing, so the target's fields keep their view references after unbinding.
   */
  @Override
  public void unbind() {
  }
}
