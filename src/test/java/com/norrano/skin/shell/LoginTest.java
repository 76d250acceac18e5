/*
 * Drives LoginActivity through its fields and button: blank input, a wrong password, and a good
 * login with remember checked. It then tests the popup of saved accounts, picking and removing
 * entries. type fills both fields and clicks login. reloadStores rebuilds ConfigManager so the
 * checks read what was written to disk rather than what is held in memory.
 */
package com.norrano.skin.shell;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norrano.skin.R;
import com.norrano.skin.Screens;
import com.norrano.skin.StandInApplication;
import com.norrano.skin.ui.activity.LoginActivity;
import com.norrano.skin.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigManager;
import app.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S2: login against the stand-in server, and the saved-accounts popup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class LoginTest {

    /** Reads the stores back from disk, as the next start would. */
    static void reloadStores() {
        // The cached instance is dropped before a new ConfigManager is built from the application
        // context.
        ConfigManager.instance = null;
        new ConfigManager(RuntimeEnvironment.getApplication());
    }

    private static void type(LoginActivity a, String account, String password) {
        ((EditText) a.findViewById(R.id.useracct_et)).setText(account);
        ((EditText) a.findViewById(R.id.pwd_et)).setText(password);
        a.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void loginRefusesBlanksRejectsWrongPasswordAndStoresAGoodLogin() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An account made only of a space counts as empty.
        type(a, " ", "demo123");
        assertEquals(a.getString(R.string.login_acct_empty), ShadowToast.getTextOfLatestToast());
        type(a, "demo", "");
        assertEquals(a.getString(R.string.login_pwd_empty), ShadowToast.getTextOfLatestToast());

        type(a, "demo", "wrong");
        // loggingIn goes back to false once the rejecting reply is handled; the wait gives up
        // after 10 s.
        assertTrue(Screens.waitFor(() -> !a.loggingIn, 10000));
        assertEquals(a.getString(R.string.error_10002), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((android.widget.CheckBox) a.findViewById(R.id.pwd_remember)).setChecked(true);
        // With remember checked, a successful login also saves the account into acct_list.
        type(a, "demo", "demo123");
        // Success finishes the login screen and opens MainActivity with the extra src set to
        // login.
        assertTrue(Screens.waitFor(a::isFinishing, 10000));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("src"));
        assertFalse(AppConfig.accessToken.isEmpty());
        // After the reload the stored token equals the one in memory, showing it was written to
        // disk.
        reloadStores();
        assertEquals(AppConfig.accessToken, ConfigManager.get(false, "access_token"));
        List<?> saved = (List<?>) ConfigManager.get(false, "acct_list");
        assertEquals("demo", ((Map<?, ?>) saved.get(0)).get("username"));
    }

    @Test
    public void savedAccountsArePickedAndRemovedFromThePopup() {
        // Two accounts are saved to disk before the screen starts, and the first, nurse, prefills
        // the account field.
        List<Map<String, String>> accts = new ArrayList<>();
        for (String[] u : new String[][]{{"nurse", "skin2024"}, {"demo", "demo123"}}) {
            Map<String, String> m = new HashMap<>();
            m.put("username", u[0]);
            m.put("password", u[1]);
            accts.add(m);
        }
        ConfigManager.put(false, "acct_list", accts);
        ConfigManager.save(false);
        AppConfig.channel = "zmskin";
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = a.findViewById(R.id.useracct_et);
        EditText password = a.findViewById(R.id.pwd_et);
        assertEquals("nurse", account.getText().toString());

        a.findViewById(R.id.acct_show_iv).performClick();
        assertTrue(a.accountPopup.popupWindow.isShowing());
        RecyclerView list = a.accountPopup.recyclerView;
        // The wait lets RecyclerView lay out its rows; its result is not checked, and the click
        // below needs row 1 to exist.
        Screens.waitFor(() -> list.getChildCount() == 2, 1000);
        // Picking row 1 fills both fields from that entry and closes the popup.
        list.getChildAt(1).performClick();
        assertEquals("demo", account.getText().toString());
        assertEquals("demo123", password.getText().toString());
        assertFalse(a.accountPopup.popupWindow.isShowing());

        a.findViewById(R.id.acct_show_iv).performClick();
        Screens.waitFor(() -> list.getChildCount() == 2, 1000);
        // The remove icon on row 0 deletes nurse, and the reload shows the removal reached disk,
        // leaving only demo.
        list.getChildAt(0).findViewById(R.id.remove_iv).performClick();
        Screens.waitFor(() -> list.getChildCount() == 1, 1000);
        assertEquals(1, list.getChildCount());
        reloadStores();
        List<?> saved = (List<?>) ConfigManager.get(false, "acct_list");
        assertEquals(1, saved.size());
        assertEquals("demo", ((Map<?, ?>) saved.get(0)).get("username"));
    }
}
