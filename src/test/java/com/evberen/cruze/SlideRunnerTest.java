package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

    static Bitmap slide(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff00ff00);
        return bmp;
    }

    /**
     * Add Slides in the open parameters dialog, a source in the choice that follows, and the
     * picker's answer handed to the dashboard as the system would.
     */
    static void addSlide(ActivityDashboard d, AlertDialog params, int source, Intent answer) {
        params.findViewById(R.id.btn_add_slides).performClick();
        dialog().getButton(source).performClick();
        Harness.idle();
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        Harness.idle();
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
        localHour(12);
        ActivityDashboard d = openSlideRunnerSettings();
        Harness.click(d, R.id.button_slide_runner_params);
        AlertDialog params = dialog();
        addSlide(d, params, DialogInterface.BUTTON_POSITIVE, new Intent().putExtra("data", slide(20, 10)));
        // The photo library answers with a content:// image.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        slide(40, 30).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(d.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        addSlide(d, params, DialogInterface.BUTTON_NEGATIVE, new Intent().setData(picked));
        params.findViewById(R.id.btn_remove_slides).performClick();
        assertEquals(2, ((GridView) dialog().findViewById(R.id.grid_slide_runner)).getAdapter().getCount());
        Harness.click(d, R.id.btn_save_sys_setting);

        assertTrue(d.preferences.isSlideRunnerEnabled(d));
        assertTrue(current(d) instanceof FragmentSlideRunner);
        ImageView image = (ImageView) current(d).getView().findViewById(R.id.image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, d.getWindow().getAttributes().screenBrightness, 0f);

        d.onBackPressed(); // leaves the screen, which stops its timer
        Harness.idle();
        assertFalse(current(d) instanceof FragmentSlideRunner);
    }

    @Test
    public void outsideShowHoursShowsLogoDimmed() throws Exception {
        localHour(3);
        ActivityDashboard d = openSlideRunnerSettings();
        Harness.click(d, R.id.button_slide_runner_params);
        addSlide(d, dialog(), DialogInterface.BUTTON_POSITIVE, new Intent().putExtra("data", slide(20, 10)));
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
    public void slidesAddedAfterAddUserWasOpenedAreKept() {
        ActivityDashboard d = Harness.launch(true);
        Harness.click(d, R.id.menu_setting);
        Harness.click(d, R.id.user);
        Harness.click(d, R.id.btn_add_user); // registers itself for camera results
        Harness.click(d, R.id.menu_setting);
        Harness.click(d, R.id.system);
        Harness.click(d, R.id.switch_gateway_mode_static);
        Harness.click(d, R.id.switch_enable_slide_runner);
        Harness.click(d, R.id.button_slide_runner_params);
        AlertDialog params = dialog();
        addSlide(d, params, DialogInterface.BUTTON_POSITIVE, new Intent().putExtra("data", slide(20, 10)));

        params.findViewById(R.id.btn_remove_slides).performClick();
        assertEquals(1, ((GridView) dialog().findViewById(R.id.grid_slide_runner)).getAdapter().getCount());
    }

    @Test
    public void noSlidesLeavesTheSlideRunner() {
        ActivityDashboard d = Harness.launch(true);
        Harness.click(d, R.id.menu_slide_runner);

        assertTrue(current(d) instanceof FragmentAssociation);
        assertFalse(d.isFinishing());
    }
}
