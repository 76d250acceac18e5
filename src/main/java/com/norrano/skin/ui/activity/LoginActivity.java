/*
 * Login screen that prefills the username and password from the first saved account and offers the
 * saved usernames in a drop-down popup. The login button posts the trimmed credentials as a form
 * to the token path, and a LoginCallback handles the reply. loadAccounts turns the stored account
 * list, or a single older stored account that it moves into that list, into acctList and the
 * parallel usernames list. The loggingIn flag, checked and set under the activity's lock, stops
 * repeated taps from sending more than one request. Other taps open the forget-password and
 * register web pages, toggle password visibility, or show the popup.
 */
package com.norrano.skin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.common.base.util.AppUtil;
import app.config.ConfigManager;
import app.net.http.HttpClient;
import app.ui.callback.LoginCallback;
import app.ui.popup.AcctPopup;
import app.util.AppConfig;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public static String CLASS_NAME = LoginActivity.class.getName();

    @BindView(2131296780)
    public EditText mUseracctEt;
    @BindView(2131296626)
    public EditText mPwdEt;
    @BindView(2131296513)
    public Button mLoginBtn;
    @BindView(2131296627)
    public CheckBox mPwdRemember;
    @BindView(2131296635)
    public TextView mRegistTv;
    @BindView(2131296447)
    public TextView mForgetTv;
    @BindView(2131296628)
    public ImageView pwdShowIv;

    @BindView(2131296305)
    public ImageView acctShowIv;
    @BindView(2131296514)
    public ImageView logoIv;
    @BindView(2131296515)
    public ImageView logoIconIv;
    @BindView(2131296304)
    public LinearLayout acctLayout;

    public AcctPopup accountPopup;
    /**
     * Saved accounts, each a map read by its username and password keys. loadAccounts always makes
     * it non-null, and it is empty when nothing is stored.
     */
    public List<Map<String, String>> acctList;
    /**
     * Usernames in acctList order, so index i here names acctList entry i. loadAccounts clears and
     * refills this same list object instead of assigning a new one.
     */
    public List<String> usernames = new ArrayList<String>();

    public boolean pwdVisible = false;
    /**
     * Set once a token request is sent. onClick never clears it, so while it stays true no further
     * request goes out from here.
     */
    public boolean loggingIn = false;

    public LoginActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492895);
        ButterKnife.bind(this, getWindow().getDecorView());

        this.mPwdRemember.setOnClickListener(this);
        this.mRegistTv.setOnClickListener(this);
        this.mForgetTv.setOnClickListener(this);
        this.mLoginBtn.setOnClickListener(this);
        // For these channels the saved-accounts row is hidden. Accounts are still loaded and the
        // first one is still prefilled below.
        if ("zmskin_solrx".equals(AppConfig.channel) || "zmskin_hstation".equals(AppConfig.channel)
                || "zmskin_mews".equals(AppConfig.channel) || "zmskin_ban".equals(AppConfig.channel)
                || "zmskin_hsdefault".equals(AppConfig.channel)) {
            this.acctLayout.setVisibility(View.GONE);
        }

        // The cast checks only that the stored value is a List. A non-list throws here, while
        // wrong element types fail only when entries are read.
        loadAccounts((List<Map<String, String>>) ConfigManager.get(false, "acct_list"));

        // acctList is non-null after loadAccounts. A map lacking either key yields null, which the
        // text field shows as empty.
        if (acctList.size() > 0) {
            this.mUseracctEt.setText(acctList.get(0).get("username"));
            this.mPwdEt.setText(acctList.get(0).get("password"));
        }

        pwdShowIv.setOnClickListener(this);
        pwdShowIv.setTag(Boolean.valueOf(pwdVisible));
        acctShowIv.setOnClickListener(this);
        logoIv.setImageResource((Integer) AppUtil.getMetaData(this, "APP_LOGO"));
        logoIconIv.setImageResource((Integer) AppUtil.getMetaData(this, "APP_LOGO_ICON"));

        // The popup is 250 dp wide and as tall as its content. usernames is already filled by
        // loadAccounts above when the popup receives it.
        accountPopup = new AcctPopup(LoginActivity.this, usernames, AppUtil.dpToPx(this, 250.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Row clicks (AcctSelectListener) and remove clicks (AcctPopAdapter) reach this screen through it.
        accountPopup.listener = new AcctPopupListener(this);
    }

    /**
     * The saved-accounts popup's listener: gives the popup's row and remove handlers this screen.
     */
    public static class AcctPopupListener implements AcctPopup.AcctPopupListener {
        public final LoginActivity loginActivity;

        public AcctPopupListener(LoginActivity loginActivity) {
            this.loginActivity = loginActivity;
        }
    }

    /**
     * Takes the stored list as it is when present. When it is null, the method starts an empty
     * list; if the older single-account key holds a map, it moves that map into the list, deletes
     * the old key and saves, so the move happens only once. With neither key set, the empty list
     * is not written back.
     */
    @SuppressWarnings("unchecked")
    public final void loadAccounts(List<Map<String, String>> accts) {
        acctList = accts;
        if (acctList == null) {
            acctList = new ArrayList<Map<String, String>>();
            Map<String, String> oldUser = (Map<String, String>) ConfigManager.get(false, "acct_info");

            if (oldUser != null) {
                // 初始化登录账号
                acctList.add(oldUser);
                ConfigManager.remove(false, "acct_info");
                ConfigManager.put(false, "acct_list", acctList);
                ConfigManager.save(false);
            }
        }

        // acct_list is kept newest first, the order shown.
        usernames.clear();
        for (Map<String, String> acct : acctList) {
            usernames.add(acct.get("username"));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // Both fields must be non-blank after trimming, and the username is checked first. Each
        // failure shows its own message and sends nothing.
        if (v.getId() == 2131296513) {
            if (AppUtils.isBlank(mUseracctEt.getText().toString().trim())) {
                showToast(getResources().getString(2131689579));
                return;
            }

            if (AppUtils.isBlank(mPwdEt.getText().toString().trim())) {
                showToast(getResources().getString(2131689576));
                return;
            }

            // The lock and the flag together make the check-and-set one step, so a second tap
            // arriving before the first request finishes sends nothing.
            synchronized (this) {
                if (!loggingIn) {
                    loggingIn = true;
                    HashMap<String, String> params = new HashMap<String, String>();
                    // Both values are trimmed, so any spaces around the password are dropped
                    // before sending.
                    params.put("username", mUseracctEt.getText().toString().trim());
                    params.put("password", mPwdEt.getText().toString().trim());
                    params.put("client_id", "YOUR_CLIENT_ID");
                    params.put("app_type", "zmskin");
                    // The reply is parsed into a HashMap and handed to the LoginCallback, which
                    // holds this activity.
                    HttpClient.postForm("/auth2/token", new LoginCallback(LoginActivity.this), params, HashMap.class);
                }
            }
        } else if (v.getId() == 2131296447) {
            // Forgot-password and register both open WebActivity, passing a relative page path in
            // the url extra.
            Intent it = new Intent(this, WebActivity.class);
            it.putExtra("url", "/zmskinweb/#/forget");
            startActivity(it);
        } else if (v.getId() == 2131296635) {
            Intent it = new Intent(this, WebActivity.class);
            it.putExtra("url", "/zmskinweb/#/register");
            startActivity(it);
        } else if (v.getId() == 2131296628) {
            // The caret position is saved before the input type changes and set back afterwards,
            // so the caret stays where the user left it.
            int pos = mPwdEt.getSelectionStart();
            if (!pwdVisible) {
                // 显示密码
                pwdVisible = true;
                mPwdEt.setInputType(0x00000091);
                pwdShowIv.setImageResource(2131230898);
            } else {
                // 隐藏密码
                pwdVisible = false;
                mPwdEt.setInputType(0x00000081);
                pwdShowIv.setImageResource(2131230899);
            }
            mPwdEt.setSelection(pos);
        } else if (v.getId() == 2131296305) {
            // Opens the saved-usernames popup anchored under the username field.
            accountPopup.popupWindow.showAsDropDown(mUseracctEt);
        }
    }

}
