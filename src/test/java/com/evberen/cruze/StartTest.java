package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evberen.cruze.activity.ActivityInstallSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app's start here: resolves the manifest's MAIN/LAUNCHER intent, starts that activity on a
 * fresh install and prints the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFirstRunSetup() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.evberen.cruze");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(ActivityInstallSetup.class.getName(), found.get(0).activityInfo.name);

        launcher.setClassName("com.evberen.cruze", found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(ActivityInstallSetup.class, launcher).setup().get();
        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertNotNull(activity.findViewById(R.id.user_pass));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_manager_mode).getVisibility());
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), out);
    }
}
