package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.activity.ActivityInstallSetup;
import com.evberen.cruze.activity.ActivityPasswordEnter;
import com.evberen.cruze.fragment.FragmentAssociation;
import com.evberen.cruze.utility.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** First-run setup (user and manager mode) and the login with the access code on a later start. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void firstRunInUserModeStoresCodeAndOpensDiscovery() {
        Activity setup = newInstall();
        Harness.click(setup, R.id.btn_user);
        type(setup, R.id.user_pass, "1234");
        type(setup, R.id.user_pass_re_enter, "1234");
        Harness.click(setup, R.id.next);
        Harness.startServices();
        ActivityDashboard dashboard = Harness.follow(setup, ActivityDashboard.class);

        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAssociation);
        Preferences p = dashboard.preferences;
        assertEquals("user", p.getAppMode(dashboard));
        assertEquals("1234", p.getUserPassword(dashboard));
        assertEquals("cruze123", p.getManagerPassword(dashboard)); // the hidden field's text
        assertTrue(p.isSetupCompleted(dashboard));
        assertTrue(p.getAutomaticAccessLogin(dashboard));
        assertTrue(p.isLocalAccessEnable(dashboard));
        assertEquals(Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW, p.getLocalAccessMode(dashboard));
        assertEquals(Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR, p.getLogSeverity(dashboard));
        assertTrue(p.isAlertInfoEnabled(dashboard));
    }

    @Test
    public void firstRunInManagerModeStoresBothCodes() {
        Activity setup = newInstall();
        type(setup, R.id.user_pass, "1234");
        type(setup, R.id.user_pass_re_enter, "1234");
        type(setup, R.id.manager_pass, "9876");
        type(setup, R.id.manager_pass_re_enter, "9876");
        Harness.click(setup, R.id.btn_manager);
        Harness.click(setup, R.id.next);
        Harness.startServices();
        ActivityDashboard dashboard = Harness.follow(setup, ActivityDashboard.class);

        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAssociation);
        assertEquals("manager", dashboard.preferences.getAppMode(dashboard));
        assertEquals("1234", dashboard.preferences.getUserPassword(dashboard));
        assertEquals("9876", dashboard.preferences.getManagerPassword(dashboard));
        assertTrue(dashboard.preferences.isSetupCompleted(dashboard));
    }

    @Test
    public void setupRejectsBlankAndMismatchedCodes() {
        Activity setup = newInstall();

        type(setup, R.id.user_pass, "");
        assertRejected(setup, R.string.iLyfErrorSubjectInvalidAccessCodeString, R.string.iLyfErrorMessageBlankAccessCodeString);

        type(setup, R.id.user_pass, "1234");
        type(setup, R.id.manager_pass, "");
        assertRejected(setup, R.string.iLyfErrorSubjectInvalidManagerCodeString, R.string.iLyfErrorMessageBlankManagerCodeString);

        type(setup, R.id.manager_pass, "cruze123");
        type(setup, R.id.user_pass_re_enter, "1243");
        assertRejected(setup, R.string.iLyfErrorSubjectInvalidAccessCodeString, R.string.iLyfErrorMessageIncorrectAccessCodeString);

        type(setup, R.id.user_pass_re_enter, "1234");
        type(setup, R.id.manager_pass_re_enter, "cruze321");
        assertRejected(setup, R.string.iLyfErrorSubjectInvalidManagerCodeString, R.string.iLyfErrorMessageIncorrectManagerCodeString);

        assertFalse(Preferences.getPreferencesInstance(setup).isSetupCompleted(setup));
    }

    @Test
    public void laterStartAsksForTheAccessCode() {
        ActivityDashboard first = Harness.launch(false);
        first.preferences.setAutomaticAccessLogin(first, false);

        Activity launcher = Robolectric.buildActivity(ActivityInstallSetup.class).setup().get();
        Activity login = Harness.follow(launcher, ActivityPasswordEnter.class);

        type(login, R.id.user_pass, "");
        assertRejected(login, R.string.iLyfErrorSubjectIncorrectAccessCodeString, R.string.iLyfErrorMessageBlankAccessCodeString);

        type(login, R.id.user_pass, "brightwaY");
        assertRejected(login, R.string.iLyfErrorSubjectIncorrectAccessCodeString, R.string.iLyfErrorMessageIncorrectAccessCodeString);

        type(login, R.id.user_pass, "brightway");
        Harness.click(login, R.id.next);
        Harness.follow(login, ActivityDashboard.class);
        assertTrue(login.isFinishing());
    }

    private static Activity newInstall() {
        Harness.reset();
        return Robolectric.buildActivity(ActivityInstallSetup.class).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps Next and expects the error alert, and no next screen. */
    private static void assertRejected(Activity activity, int subject, int message) {
        Harness.click(activity, R.id.next);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(subject), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
