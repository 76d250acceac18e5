/*
 * Assigns LoginActivity's eleven view fields from the given root by resource id.
 * LoginActivity.onCreate calls ButterKnife.bind with the window's decor view, so that whole window
 * is the root searched.
 */
package com.norrano.skin.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    target.mUseracctEt = Utils.findRequiredViewAsType(source, 2131296780, "field 'mUseracctEt'", EditText.class);
    target.mPwdEt = Utils.findRequiredViewAsType(source, 2131296626, "field 'mPwdEt'", EditText.class);
    target.mLoginBtn = Utils.findRequiredViewAsType(source, 2131296513, "field 'mLoginBtn'", Button.class);
    target.mPwdRemember = Utils.findRequiredViewAsType(source, 2131296627, "field 'mPwdRemember'", CheckBox.class);
    target.mRegistTv = Utils.findRequiredViewAsType(source, 2131296635, "field 'mRegistTv'", TextView.class);
    target.mForgetTv = Utils.findRequiredViewAsType(source, 2131296447, "field 'mForgetTv'", TextView.class);
    target.pwdShowIv = Utils.findRequiredViewAsType(source, 2131296628, "field 'pwdShowIv'", ImageView.class);
    target.acctShowIv = Utils.findRequiredViewAsType(source, 2131296305, "field 'acctShowIv'", ImageView.class);
    target.logoIv = Utils.findRequiredViewAsType(source, 2131296514, "field 'logoIv'", ImageView.class);
    target.logoIconIv = Utils.findRequiredViewAsType(source, 2131296515, "field 'logoIconIv'", ImageView.class);
    target.acctLayout = Utils.findRequiredViewAsType(source, 2131296304, "field 'acctLayout'", LinearLayout.class);
  }

  /**
   * Does nothing, leaving every field holding its view.
   */
  @Override
  public void unbind() {
  }
}
