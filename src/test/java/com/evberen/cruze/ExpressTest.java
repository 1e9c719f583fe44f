package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDBHelper;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.TriggerEvent;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The Express screen and Rule Info with a played bridge and device: whether the device's rule
 * runs, starting and stopping it, and following the running rule.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressTest {

    static final UUID LAMP = UUID.fromString("00000000-0000-0000-0000-00000000b001");

    /** Trigger of the stored rule: 07:00 tomorrow, daily. */
    static Calendar trigger;

    /** ILyfDBHelper keeps its database in a static field; each test starts on a fresh one. */
    @Before
    public void freshDatabase() {
        Harness.setStatic(ILyfDBHelper.class, "instance", null);
    }

    /**
     * The rule "Wake" of the stored device, as the rule screens save it while the app runs and
     * the device is not connected: a time trigger and two actions with the device's profile, the
     * second 30 minutes after the first, then the placeholder that ends each list. With control,
     * the second step is instead a control step that goes back to the first row.
     */
    static void storeRule(int hash) {
        storeRule(hash, false);
    }

    static void storeRule(int hash, boolean control) {
        ILyfDataSource ds = new ILyfDataSource(RuntimeEnvironment.getApplication());
        Device d = ds.getDeviceByUUIdHash(hash);
        Rule r = new Rule(d);
        r.setRuleName("Wake");
        TriggerEvent te = r.getTriggerEvent();
        trigger = Calendar.getInstance();
        trigger.add(Calendar.DAY_OF_YEAR, 1);
        trigger.set(Calendar.HOUR_OF_DAY, 7);
        trigger.set(Calendar.MINUTE, 0);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        te.setTriggerTime(trigger);
        te.setRepeatEventInterval(1440);
        iLyfActivity first = action(d.getProfileID(), 0);
        iLyfActivity second = action(d.getProfileID(), 30);
        if (control)
            second.setActivityType(DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL.getNumber());
        iLyfActivity end = new iLyfActivity();
        end.setActivityInMetList(true);
        first.setNextActivityId(second.getActivityId());
        second.setPrevActivityId(first.getActivityId());
        second.setNextActivityId(end.getActivityId());
        end.setPrevActivityId(second.getActivityId());
        r.setHeadActivityId(true, first.getActivityId());
        iLyfActivity missEnd = r.getActivityList(false).get(0);
        ds.createRule(r);
        ds.createTriggerEvent(te);
        for (iLyfActivity a : new iLyfActivity[] { first, second, end, missEnd })
            ds.createActtivity(a);
        d.setRuleID(r.getRuleId());
        ds.saveOrUpdate(d);
    }

    static iLyfActivity action(int profileId, int wait) {
        iLyfActivity a = new iLyfActivity();
        a.setActivityInMetList(true);
        a.setActivityType(DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber());
        a.setActivityProfileId(profileId);
        a.setActivityWaitInterval(wait);
        return a;
    }

    /** Stored device with its rule, connected and identified on the Express screen. */
    static ListView identifiedOnExpress(ActivityDashboard dashboard, int hash, int meshId) {
        Harness.bridgeConnected();
        Harness.discovered(LAMP, "SW");
        Harness.click(dashboard, R.id.menu_express);
        ListView list = (ListView) dashboard.findViewById(R.id.list_express_device);
        OperateTest.row(list, 0).findViewById(R.id.btn_express_device_associate).performClick();
        Harness.idle();
        Harness.associated(hash, meshId);
        Harness.reply(meshId, "17 03 90 01 00 00");
        return list;
    }

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** The command the frames sent since the given count carry: header and body, toggles cleared. */
    static String command(int from) {
        List<String> frames = Harness.frames();
        StringBuilder sb = new StringBuilder(OperateTest.plain(frames.get(from)));
        for (int i = from + 1; i < frames.size(); i++)
            sb.append(frames.get(i).substring(6));
        return sb.toString();
    }

    @Test
    public void showStartAndStopTheDeviceRule() {
        int hash = OperateTest.storeDevice(LAMP, "Lamp", 0x8011, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        storeRule(hash);
        ListView list = identifiedOnExpress(dashboard, hash, 0x8011);
        assertEquals("Wake rule", ((TextView) OperateTest.row(list, 0).findViewById(R.id.button_express_device_rule)).getText().toString());

        // after access, the app asks whether the rule runs: it does, started by this phone
        assertEquals("170028", OperateTest.lastFrame());
        Harness.reply(0x8011, "17 03 88 01 11 00");
        View set = OperateTest.row(list, 0).findViewById(R.id.btn_express_set_rule);
        assertTrue(set.isEnabled());
        assertEquals(R.drawable.rule_stop, background(set));

        // stop it
        set.performClick();
        Harness.idle();
        assertEquals("17016807", OperateTest.lastFrame());
        Harness.reply(0x8011, "17 02 92 48 01");
        assertEquals("170028", OperateTest.lastFrame());
        Harness.reply(0x8011, "17 01 88 00");
        set = OperateTest.row(list, 0).findViewById(R.id.btn_express_set_rule);
        assertEquals(R.drawable.rule_start, background(set));

        // start it: trigger 07:00 daily, two actions with all components off, the second after 30 min
        int sent = Harness.frames().size();
        set.performClick();
        Harness.idle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        long time = CommonUtils.getRelativeTimeIntervalInMils(trigger) / 1000;
        assertEquals("171368" + "10" + OperateTest.le(time, 4) + OperateTest.le(1440, 2) + "02" + "0000000000" + "001e000000" + "00", command(sent));
        Harness.reply(0x8011, "17 02 92 48 0f");
        assertEquals("170028", OperateTest.lastFrame());
        // running, but another phone's
        Harness.reply(0x8011, "17 03 88 01 10 00");
        assertEquals(R.drawable.rule_stop_else, background(OperateTest.row(list, 0).findViewById(R.id.btn_express_set_rule)));
    }

    @Test
    public void startARuleWithAControlStep() {
        int hash = OperateTest.storeDevice(LAMP, "Lamp", 0x8013, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        storeRule(hash, true);
        ListView list = identifiedOnExpress(dashboard, hash, 0x8013);
        Harness.reply(0x8013, "17 01 88 00");

        int sent = Harness.frames().size();
        OperateTest.row(list, 0).findViewById(R.id.btn_express_set_rule).performClick();
        Harness.idle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        long time = CommonUtils.getRelativeTimeIntervalInMils(trigger) / 1000;
        assertEquals("171368" + "10" + OperateTest.le(time, 4) + OperateTest.le(1440, 2) + "02" + "0000000000" + "011e000000" + "00", command(sent));
    }

    @Test
    public void ruleInfoFollowsTheRunningRule() {
        int hash = OperateTest.storeDevice(LAMP, "Lamp", 0x8012, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        storeRule(hash);
        ListView list = identifiedOnExpress(dashboard, hash, 0x8012);
        Harness.reply(0x8012, "17 03 88 01 11 00");
        OperateTest.row(list, 0).findViewById(R.id.btn_express_rule_info).performClick();
        Harness.idle();

        assertEquals("Wake", ((TextView) dashboard.findViewById(R.id.rule_name)).getText().toString());
        ListView steps = (ListView) dashboard.findViewById(R.id.list_activity);
        assertEquals("Default", ((TextView) OperateTest.row(steps, 0).findViewById(R.id.text_profile_name)).getText().toString());
        // Rule Info asks the device: the trigger was met and the second action (row 1) runs
        assertEquals("170028", OperateTest.lastFrame());
        Harness.reply(0x8012, "17 03 88 01 81 11");
        TextView metMiss = (TextView) dashboard.findViewById(R.id.rule_miss_met_case_text);
        assertEquals("Met", metMiss.getText().toString());
        assertEquals(View.GONE, OperateTest.row(steps, 0).findViewById(R.id.rule_executing).getVisibility());
        assertEquals(View.VISIBLE, OperateTest.row(steps, 1).findViewById(R.id.rule_executing).getVisibility());

        // it asks again every 10 s and follows the device back to row 0
        int sent = Harness.frames().size();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(sent + 1, Harness.frames().size());
        assertEquals("170028", OperateTest.lastFrame());
        Harness.reply(0x8012, "17 03 88 01 80 11");
        assertEquals(View.VISIBLE, OperateTest.row(steps, 0).findViewById(R.id.rule_executing).getVisibility());
        assertEquals(View.GONE, OperateTest.row(steps, 1).findViewById(R.id.rule_executing).getVisibility());
    }
}
