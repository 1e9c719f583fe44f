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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.fragment.FragmentProfileList;
import com.evberen.cruze.fragment.FragmentRuleDetail;
import com.evberen.cruze.fragment.FragmentSimpleRuleDetail;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.TriggerEvent;
import com.evberen.cruze.model.iLyfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Rules of a stored two-switch device, reached as the user does: Express → the device's rule
 * button → the rule list, and its tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final int SWITCH = 1;
    private static final int HASH = 0x1000;
    private static final int ACTION = 0, UNKNOWN = -1, TIME = 0;

    private ActivityDashboard dashboard;
    private ILyfDataSource db;
    private int defaultId;

    @Before
    public void setUp() {
        dashboard = Harness.launch(false);
        db = dashboard.dataSource;
        defaultId = Harness.storeDevice(dashboard, HASH, "Desk", SWITCH, SWITCH).getProfileID();
        Harness.click(dashboard, R.id.menu_express);
        click(Harness.row(dashboard, R.id.list_express_device, "Desk").findViewById(R.id.button_express_device_rule));
    }

    @Test
    public void makeSimpleDailyRuleAndChooseIt() {
        assertEquals(Arrays.asList("Tap to Add"), tiles());
        long minutesBefore = System.currentTimeMillis() / 60000;
        makeSimpleRule("Morning");

        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Morning", "Tap to Add"), tiles());
        Rule rule = stored("Morning");
        TriggerEvent trigger = db.getTriggerEventByTriggerId(rule.getTriggerId());
        assertEquals(1440, trigger.getRepeatEventInterval());
        assertEquals(7, trigger.getTriggerTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.getTriggerTime().get(Calendar.MINUTE));
        assertTrue(trigger.getTriggerTimeInMins() >= minutesBefore);
        List<iLyfActivity> chain = chain(rule.getHeadActivityId(true));
        assertEquals(Arrays.asList(ACTION, UNKNOWN), types(chain));
        Profile auto = db.getProfileById(chain.get(0).getActivityProfileId());
        assertEquals("Morning:AutoProfile:450", auto.getProfileName());
        assertEquals(Arrays.asList(1, 0), toggles(auto.getProfileId()));

        click(tile("Morning").findViewById(R.id.button_rule_selection));
        assertEquals(rule.getRuleId(), db.getDeviceByUUIdHash(HASH).getRuleID());
        assertEquals(R.drawable.profile_set_action,
                shadowOf(tile("Morning").findViewById(R.id.button_rule_selection).getBackground()).getCreatedFromResId());
        dashboard.onBackPressed();
        Harness.idle();
        assertEquals("Morning rule", ((TextView) Harness.row(dashboard, R.id.list_express_device, "Desk")
                .findViewById(R.id.button_express_device_rule)).getText().toString());
    }

    @Test
    public void makeExpertRule() {
        click(tile("Tap to Add").findViewById(R.id.button_rule_detail));
        click(dashboard.findViewById(R.id.rule_expert_mode));
        assertTrue(screen() instanceof FragmentRuleDetail);
        ((EditText) dashboard.findViewById(R.id.rule_name)).setText("Pulse");
        click(dashboard.findViewById(R.id.rule_repeat_button));
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) repeat.findViewById(R.id.seek_hour_interval)).setProgress(2);
        click(repeat.findViewById(R.id.interval_set));
        // The empty row becomes an action and a new empty row is added; its subject is a profile.
        click(activityRow(0).findViewById(R.id.image_button_activity_type));
        click(activityRow(0).findViewById(R.id.button_profile_set));
        assertTrue(screen() instanceof FragmentProfileList);
        click(Harness.row(dashboard, R.id.list_profile, "Default").findViewById(R.id.button_profile_selection));
        dashboard.onBackPressed();
        Harness.idle();
        assertEquals("Default", ((Button) activityRow(0).findViewById(R.id.button_profile_set)).getText().toString());
        click(dashboard.findViewById(R.id.rule_save));

        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Pulse", "Tap to Add"), tiles());
        Rule rule = stored("Pulse");
        assertEquals(TIME, rule.getTriggerType());
        assertEquals(120, db.getTriggerEventByTriggerId(rule.getTriggerId()).getRepeatEventInterval());
        List<iLyfActivity> chain = chain(rule.getHeadActivityId(true));
        assertEquals(Arrays.asList(ACTION, UNKNOWN), types(chain));
        assertEquals(defaultId, chain.get(0).getActivityProfileId());
    }

    /** Actions at 00:00 and 12:30: the trigger is at midnight and the second waits 750 minutes. */
    @Test
    public void simpleRuleStartingAtMidnight() {
        newDailySimpleRule("Noon");
        click(activityRow(0).findViewById(R.id.image_button_activity_type));
        click(activityRow(1).findViewById(R.id.image_button_activity_type));
        setTime(1, 12, 30);
        assertEquals("12:30 PM", ((Button) activityRow(1).findViewById(R.id.rule_time_button)).getText().toString());
        click(dashboard.findViewById(R.id.rule_save));

        Rule rule = stored("Noon");
        Calendar trigger = db.getTriggerEventByTriggerId(rule.getTriggerId()).getTriggerTime();
        assertEquals(0, trigger.get(Calendar.HOUR_OF_DAY) * 60 + trigger.get(Calendar.MINUTE));
        List<iLyfActivity> chain = chain(rule.getHeadActivityId(true));
        assertEquals(Arrays.asList(ACTION, ACTION, UNKNOWN), types(chain));
        assertEquals(750, chain.get(1).getActivityWaitInterval());
    }

    @Test
    public void deleteRule() {
        makeSimpleRule("Spare");
        Rule rule = stored("Spare");
        List<iLyfActivity> chain = chain(rule.getHeadActivityId(true));

        longClick(tile("Spare").findViewById(R.id.button_rule_detail));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Spare ?", shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(Arrays.asList("Tap to Add"), tiles());
        assertNull(db.getRuleByRuleId(rule.getRuleId()).getRuleName());
        assertEquals(0, db.getTriggerEventByTriggerId(rule.getTriggerId()).getId());
        for (iLyfActivity a : chain)
            assertEquals(0, db.getActivityByActivityId(a.getActivityId()).getId());
    }

    /**
     * A blank name is not saved; a rule a device runs, and a profile a rule uses, are kept; the add
     * tile offers no delete.
     */
    @Test
    public void refusedRuleChanges() {
        click(tile("Tap to Add").findViewById(R.id.button_rule_detail));
        ((EditText) dashboard.findViewById(R.id.rule_name)).setText("");
        click(dashboard.findViewById(R.id.rule_save));
        assertEquals("Rule Name Blank", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(screen() instanceof FragmentSimpleRuleDetail);
        assertTrue(db.getRulesByDeviceType(2).isEmpty());
        dashboard.onBackPressed();
        Harness.idle();

        makeSimpleRule("Morning");
        int auto = chain(stored("Morning").getHeadActivityId(true)).get(0).getActivityProfileId();
        click(tile("Morning").findViewById(R.id.button_rule_selection));
        longClick(tile("Morning").findViewById(R.id.button_rule_detail));
        AlertDialog inUse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rule In Use", shadowOf(inUse).getTitle().toString());
        longClick(tile("Tap to Add").findViewById(R.id.button_rule_detail));
        assertSame(inUse, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Morning", "Tap to Add"), tiles());
        assertEquals("Morning", stored("Morning").getRuleName());

        Harness.click(dashboard, R.id.menu_operate);
        click(Harness.row(dashboard, R.id.list_operate_device, "Desk").findViewById(R.id.button_operate_device_profile));
        longClick(Harness.row(dashboard, R.id.list_profile, "Morning:AutoProfile:450").findViewById(R.id.button_profile_detail));
        assertEquals("Profile In Use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Morning:AutoProfile:450", db.getProfileById(auto).getProfileName());
    }

    /** A daily rule that turns the first switch on at 07:30, made on the simple rule screen. */
    private void makeSimpleRule(String name) {
        newDailySimpleRule(name);
        // The "+" row adds an action before itself.
        click(activityRow(0).findViewById(R.id.image_button_activity_type));
        setTime(0, 7, 30);
        assertEquals("07:30 AM", ((Button) activityRow(0).findViewById(R.id.rule_time_button)).getText().toString());
        ViewGroup comps = (ViewGroup) activityRow(0).findViewById(R.id.rule_simple_activity_comp_layout);
        click(comps.getChildAt(0).findViewById(R.id.btn_switch_toggle));
        click(dashboard.findViewById(R.id.rule_save));
    }

    private void newDailySimpleRule(String name) {
        click(tile("Tap to Add").findViewById(R.id.button_rule_detail));
        assertTrue(screen() instanceof FragmentSimpleRuleDetail);
        EditText field = (EditText) dashboard.findViewById(R.id.rule_name);
        assertEquals("unknown rule", field.getText().toString());
        field.setText(name);
        click(dashboard.findViewById(R.id.rule_occurence_button));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Harness.idle();
        assertEquals("Daily", ((Button) dashboard.findViewById(R.id.rule_occurence_button)).getText().toString());
    }

    private void setTime(int row, int hour, int minute) {
        click(activityRow(row).findViewById(R.id.rule_time_button));
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = (TimePicker) time.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        click(time.findViewById(R.id.time_set));
    }

    private Object screen() {
        return dashboard.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View tile(String name) {
        return Harness.row(dashboard, R.id.list_profile, name);
    }

    private View activityRow(int position) {
        return ((ListView) dashboard.findViewById(R.id.list_activity)).getChildAt(position);
    }

    private List<String> tiles() {
        ListView list = (ListView) dashboard.findViewById(R.id.list_profile);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((Button) list.getChildAt(i).findViewById(R.id.button_rule_detail)).getText().toString());
        return names;
    }

    private Rule stored(String name) {
        for (Rule r : db.getRulesByDeviceType(2))
            if (name.equals(r.getRuleName()))
                return r;
        throw new AssertionError("no rule " + name);
    }

    private List<iLyfActivity> chain(int head) {
        List<iLyfActivity> chain = new ArrayList<iLyfActivity>();
        for (int id = head; id != -1; id = chain.get(chain.size() - 1).getNextActivityId()) {
            iLyfActivity a = db.getActivityByActivityId(id);
            assertEquals(id, a.getActivityId());
            chain.add(a);
        }
        return chain;
    }

    private static List<Integer> types(List<iLyfActivity> chain) {
        List<Integer> types = new ArrayList<Integer>();
        for (iLyfActivity a : chain)
            types.add(a.getActivityType());
        return types;
    }

    private List<Integer> toggles(int profileId) {
        List<Integer> values = new ArrayList<Integer>();
        for (ProfileComponent pc : db.getProfileComponentsByProfileId(profileId))
            for (ProfileSetting ps : db.getProfileComponentSettingsByProfileComponentId(pc.getProfileComponentId()))
                if (ps.getiLyfProtocolSettingsType() == 0)
                    values.add(ps.getiLyfProtocolSettingsValue());
        return values;
    }
}
