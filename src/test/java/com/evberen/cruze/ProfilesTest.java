package com.evberen.cruze;

import static com.evberen.cruze.Harness.click;
import static com.evberen.cruze.Harness.longClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.fragment.FragmentProfileDetail;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Profiles of a stored two-switch device, reached as the user does: Operate → the device's
 * profile button → the profile list, and its tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private static final int SWITCH = 1, SOCKET = 3;
    private static final int HASH = 0x1000;

    private ActivityDashboard dashboard;
    private ILyfDataSource db;
    private int defaultId;

    @Before
    public void setUp() {
        dashboard = Harness.launch(false);
        db = dashboard.dataSource;
        defaultId = Harness.storeDevice(dashboard, HASH, "Desk", SWITCH, SWITCH).getProfileID();
    }

    @Test
    public void listCreateAndChooseProfile() {
        // Same device type, but the components differ in type or in number.
        Harness.storeDevice(dashboard, 0x2000, "Hall", SWITCH, SOCKET);
        Harness.storeDevice(dashboard, 0x3000, "Porch", SWITCH, SWITCH, SWITCH);
        openProfiles();
        assertEquals(Arrays.asList("Default", "Tap to Add"), tiles());
        assertEquals(R.drawable.profile_set_action, selectionImage("Default"));

        click(tile("Tap to Add").findViewById(R.id.button_profile_detail));
        assertTrue(screen() instanceof FragmentProfileDetail);
        EditText name = (EditText) dashboard.findViewById(R.id.profile_name);
        assertEquals("unknown profile", name.getText().toString());
        name.setText("Evening");
        click(componentToggle(0));
        click(dashboard.findViewById(R.id.profile_save));

        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Default", "Evening", "Tap to Add"), tiles());
        Profile evening = stored("Evening");
        assertEquals(Arrays.asList(1, 0), toggles(evening.getProfileId()));
        assertEquals(defaultId, db.getDeviceByUUIdHash(HASH).getProfileID());

        click(tile("Evening").findViewById(R.id.button_profile_selection));
        assertEquals(evening.getProfileId(), db.getDeviceByUUIdHash(HASH).getProfileID());
        assertEquals(R.drawable.profile_set_action, selectionImage("Evening"));
        assertEquals(R.drawable.profile_set, selectionImage("Default"));

        dashboard.onBackPressed();
        Harness.idle();
        assertEquals("Evening profile", ((TextView) Harness.row(dashboard, R.id.list_operate_device, "Desk")
                .findViewById(R.id.button_operate_device_profile)).getText().toString());
    }

    @Test
    public void editProfile() {
        openProfiles();
        click(tile("Default").findViewById(R.id.button_profile_detail));
        EditText name = (EditText) dashboard.findViewById(R.id.profile_name);
        assertEquals("Default", name.getText().toString());
        int settings = settingRows(defaultId);
        name.setText("Night");
        click(componentToggle(1));
        click(dashboard.findViewById(R.id.profile_save));

        assertEquals(Arrays.asList("Night", "Tap to Add"), tiles());
        assertEquals("Night", db.getProfileById(defaultId).getProfileName());
        assertEquals(Arrays.asList(0, 1), toggles(defaultId));
        assertEquals(settings, settingRows(defaultId));
    }

    @Test
    public void deleteProfile() {
        openProfiles();
        click(tile("Tap to Add").findViewById(R.id.button_profile_detail));
        ((EditText) dashboard.findViewById(R.id.profile_name)).setText("Spare");
        click(dashboard.findViewById(R.id.profile_save));
        int spare = stored("Spare").getProfileId();

        longClick(tile("Spare").findViewById(R.id.button_profile_detail));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Spare ?", shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(Arrays.asList("Default", "Tap to Add"), tiles());
        assertNull(db.getProfileById(spare).getProfileName());
        assertTrue(db.getProfileComponentsByProfileId(spare).isEmpty());
        assertEquals(0, settingRows(spare));
    }

    /**
     * A blank name is not saved; the device's own profile is not deleted; the add tile offers no
     * delete.
     */
    @Test
    public void refusedProfileChanges() {
        openProfiles();
        click(tile("Tap to Add").findViewById(R.id.button_profile_detail));
        ((EditText) dashboard.findViewById(R.id.profile_name)).setText("");
        click(dashboard.findViewById(R.id.profile_save));
        assertEquals("Profile Name Blank", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(screen() instanceof FragmentProfileDetail);
        assertEquals(1, db.getAllProfiles().size());

        dashboard.onBackPressed();
        Harness.idle();
        longClick(tile("Default").findViewById(R.id.button_profile_detail));
        AlertDialog inUse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Profile In Use", shadowOf(inUse).getTitle().toString());
        longClick(tile("Tap to Add").findViewById(R.id.button_profile_detail));
        assertSame(inUse, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Default", "Tap to Add"), tiles());
        assertEquals("Default", db.getProfileById(defaultId).getProfileName());
    }

    private void openProfiles() {
        Harness.click(dashboard, R.id.menu_operate);
        click(Harness.row(dashboard, R.id.list_operate_device, "Desk").findViewById(R.id.button_operate_device_profile));
    }

    private Object screen() {
        return dashboard.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View tile(String name) {
        return Harness.row(dashboard, R.id.list_profile, name);
    }

    private List<String> tiles() {
        ListView list = (ListView) dashboard.findViewById(R.id.list_profile);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((Button) list.getChildAt(i).findViewById(R.id.button_profile_detail)).getText().toString());
        return names;
    }

    private int selectionImage(String name) {
        return shadowOf(tile(name).findViewById(R.id.button_profile_selection).getBackground()).getCreatedFromResId();
    }

    /** The on/off button of a component on the profile screen. */
    private View componentToggle(int number) {
        ViewGroup grid = (ViewGroup) ((ListView) dashboard.findViewById(R.id.list_profile)).getChildAt(0)
                .findViewById(R.id.grid_operate_device_component);
        return grid.getChildAt(number).findViewById(R.id.btn_switch_toggle);
    }

    private Profile stored(String name) {
        for (Profile p : db.getAllProfiles())
            if (name.equals(p.getProfileName()))
                return p;
        throw new AssertionError("no profile " + name);
    }

    /** The stored on/off value of each component of a profile. */
    private List<Integer> toggles(int profileId) {
        List<Integer> values = new ArrayList<Integer>();
        for (ProfileComponent pc : db.getProfileComponentsByProfileId(profileId))
            for (ProfileSetting ps : db.getProfileComponentSettingsByProfileComponentId(pc.getProfileComponentId()))
                if (ps.getiLyfProtocolSettingsType() == 0)
                    values.add(ps.getiLyfProtocolSettingsValue());
        return values;
    }

    private int settingRows(int profileId) {
        int n = 0;
        for (ProfileComponent pc : db.getProfileComponentsByProfileId(profileId))
            n += db.getProfileComponentSettingsByProfileComponentId(pc.getProfileComponentId()).size();
        return n;
    }
}
