package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.fragment.FragmentAssociation;
import com.evberen.cruze.fragment.FragmentSlideRunner;
import com.evberen.cruze.utility.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The slide runner of a static-gateway phone: its parameters (gid 0) and the slide show. */
@RunWith(RobolectricTestRunner.class)
public class SlideRunnerTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the local clock at the given hour of the day, whatever the real time is. */
    static void localHour(int hour) {
        long now = System.currentTimeMillis();
        long offset = ((hour * 3600000L - now % 86400000L) % 86400000L + 86400000L) % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    static void writeSlides(int count) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "EvberenCruze/EvberenSlideRunner");
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xff00ff00);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "slide" + i + ".png"))) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    static Fragment current(ActivityDashboard d) {
        return d.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Settings → System with the static gateway and its slide runner switched on (not saved). */
    static ActivityDashboard openSlideRunnerSettings() {
        ActivityDashboard d = SystemSettingsTest.openSystem();
        Harness.click(d, R.id.switch_gateway_mode_static);
        Harness.click(d, R.id.switch_enable_slide_runner);
        return d;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void setParametersForThisPhone() {
        ActivityDashboard d = openSlideRunnerSettings();
        Harness.click(d, R.id.button_slide_runner_params);
        AlertDialog params = dialog();
        ((SeekBar) params.findViewById(R.id.seek_change)).setProgress(3);
        ((SeekBar) params.findViewById(R.id.seek_idle)).setProgress(2);
        params.findViewById(R.id.btn_start_time).performClick();
        AlertDialog picker = dialog();
        TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker);
        time.setHour(7);
        time.setMinute(30);
        picker.findViewById(R.id.time_set).performClick();
        assertFalse(picker.isShowing());
        assertEquals("07:30AM", ((Button) params.findViewById(R.id.btn_start_time)).getText().toString());
        params.findViewById(R.id.btn_save).performClick();
        Harness.idle();

        assertFalse(params.isShowing());
        Preferences.GatewaySlideRunnerParams p = d.preferences.getGatewaySlideRunnerParams();
        assertEquals(30, p.changeIntervalInSecs);
        assertEquals(300, p.startAfterIdleTimeInSecs);
        assertEquals(7 * 3600000L + 30 * 60000L, p.startTimeOfDay.getTime());
        assertEquals(23 * 3600000L, p.endTimeOfDay.getTime());
    }

    @Test
    public void zeroIntervalIsRefused() {
        ActivityDashboard d = openSlideRunnerSettings();
        // Parameters as a gateway may hold them (imported, or set remotely) with no interval.
        Preferences.GatewaySlideRunnerParams stored = d.preferences.getGatewaySlideRunnerParams();
        stored.changeIntervalInSecs = 0;
        d.preferences.setGatewaySlideRunnerParams(stored);

        Harness.click(d, R.id.button_slide_runner_params);
        AlertDialog params = dialog();
        params.findViewById(R.id.btn_save).performClick();
        Harness.idle();

        assertEquals("Incorrect Parameters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(params.isShowing());
        assertEquals(0, d.preferences.getGatewaySlideRunnerParams().changeIntervalInSecs);
    }

    @Test
    public void savingEnabledSlideRunnerShowsSlides() throws Exception {
        writeSlides(2);
        localHour(12);
        ActivityDashboard d = openSlideRunnerSettings();
        Harness.click(d, R.id.btn_save_sys_setting);

        assertTrue(d.preferences.isSlideRunnerEnabled(d));
        assertTrue(current(d) instanceof FragmentSlideRunner);
        ImageView image = (ImageView) current(d).getView().findViewById(R.id.image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());

        d.onBackPressed(); // leaves the screen, which stops its timer
        Harness.idle();
        assertFalse(current(d) instanceof FragmentSlideRunner);
    }

    @Test
    public void outsideShowHoursShowsLogoDimmed() throws Exception {
        writeSlides(1);
        localHour(3);
        ActivityDashboard d = Harness.launch(true);
        float brightness = d.getWindow().getAttributes().screenBrightness;
        Harness.click(d, R.id.menu_slide_runner);

        assertTrue(current(d) instanceof FragmentSlideRunner);
        ImageView image = (ImageView) current(d).getView().findViewById(R.id.image);
        assertEquals(R.drawable.launch_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(1e-05f, d.getWindow().getAttributes().screenBrightness, 0f);

        d.onBackPressed();
        Harness.idle();
        assertFalse(current(d) instanceof FragmentSlideRunner);
        assertEquals(brightness, d.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void noSlidesLeavesTheSlideRunner() {
        ActivityDashboard d = Harness.launch(true);
        Harness.click(d, R.id.menu_slide_runner);

        assertTrue(current(d) instanceof FragmentAssociation);
        assertFalse(d.isFinishing());
    }
}
