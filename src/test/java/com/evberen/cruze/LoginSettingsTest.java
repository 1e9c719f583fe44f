package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.fragment.FragmentLoginManagement;
import com.evberen.cruze.fragment.FragmentSetting;
import com.evberen.cruze.utility.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings → Login: the access code, manager code, app mode and auto-login. */
@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {

    @Test
    public void changeLoginSettingsAndSave() {
        ActivityDashboard dashboard = openLoginSettings();
        assertEquals(Integer.toHexString(ActivityDashboard.currentUserId).toUpperCase(),
                ((TextView) dashboard.findViewById(R.id.user_id)).getText().toString());
        assertEquals("brightway", text(dashboard, R.id.edit_login_access_password));
        assertEquals("cruze123", text(dashboard, R.id.edit_login_manager_password));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_manager).getVisibility());
        assertTrue(((Switch) dashboard.findViewById(R.id.switch_auto_access_login)).isChecked());

        type(dashboard, R.id.edit_login_access_password, "4321");
        type(dashboard, R.id.edit_login_manager_password, "8765");
        Harness.click(dashboard, R.id.user);
        assertEquals(View.GONE, dashboard.findViewById(R.id.layout_manager).getVisibility());
        Harness.click(dashboard, R.id.switch_auto_access_login);
        Harness.click(dashboard, R.id.btn_save_login_setting);

        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentSetting);
        Preferences p = dashboard.preferences;
        assertEquals("4321", p.getUserPassword(dashboard));
        assertEquals("8765", p.getManagerPassword(dashboard));
        assertEquals("user", p.getAppMode(dashboard));
        assertFalse(p.getAutomaticAccessLogin(dashboard));
    }

    @Test
    public void blankCodesAreRejected() {
        ActivityDashboard dashboard = openLoginSettings();

        type(dashboard, R.id.edit_login_access_password, "");
        assertRejected(dashboard, R.string.iLyfErrorSubjectInvalidAccessCodeString, R.string.iLyfErrorMessageBlankAccessCodeString);

        type(dashboard, R.id.edit_login_access_password, "4321");
        type(dashboard, R.id.edit_login_manager_password, "");
        assertRejected(dashboard, R.string.iLyfErrorSubjectInvalidManagerCodeString, R.string.iLyfErrorMessageBlankManagerCodeString);

        assertEquals("brightway", dashboard.preferences.getUserPassword(dashboard));
        assertEquals("cruze123", dashboard.preferences.getManagerPassword(dashboard));
    }

    private static ActivityDashboard openLoginSettings() {
        ActivityDashboard dashboard = Harness.launch(true);
        Harness.click(dashboard, R.id.menu_setting);
        Harness.click(dashboard, R.id.login);
        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentLoginManagement);
        return dashboard;
    }

    private static String text(ActivityDashboard dashboard, int id) {
        return ((EditText) dashboard.findViewById(id)).getText().toString();
    }

    private static void type(ActivityDashboard dashboard, int id, String text) {
        ((EditText) dashboard.findViewById(id)).setText(text);
    }

    /** Taps Save and expects the error alert, with nothing saved and the screen kept. */
    private static void assertRejected(ActivityDashboard dashboard, int subject, int message) {
        Harness.click(dashboard, R.id.btn_save_login_setting);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(dashboard.getString(subject), shadowOf(alert).getTitle().toString());
        assertEquals(dashboard.getString(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentLoginManagement);
    }
}
