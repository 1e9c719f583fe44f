package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.fragment.FragmentUserAdd;
import com.evberen.cruze.fragment.FragmentUserManagement;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings → Users in manager mode: the stored users, adding one (with a gallery photo), editing
 * and removing one.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /** The database helper and the log's data source are static: each test starts on a new database. */
    @Test
    public void listsStoredUsers() {
        ActivityDashboard dashboard = Harness.launch(true);
        ILyfDataSource db = new ILyfDataSource(dashboard);
        db.createUser(user(0x2A, "bob"));
        db.createUser(user(0xB0C, "Alice"));

        ListView list = openUsers(dashboard);

        assertEquals(List.of("Alice B0C", "bob 2A", Build.DEVICE + " "
                + Integer.toHexString(ActivityDashboard.currentUserId).toUpperCase(Locale.ROOT)), rows(list));
    }

    @Test
    public void addUserWithGalleryPhoto() throws Exception {
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openUsers(dashboard);
        Harness.click(dashboard, R.id.btn_add_user);
        Fragment add = current(dashboard);
        assertTrue(add instanceof FragmentUserAdd);
        assertNull(add.getArguments());

        // The code's one check: a blank ID is refused with an alert and nothing is stored.
        type(dashboard, R.id.name, "Carol");
        Harness.click(dashboard, R.id.save_user);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.iLyfErrorSubjectInvalidUserIdCodeString),
                shadowOf(error).getTitle().toString());
        assertEquals(dashboard.getString(R.string.iLyfErrorMessgeInvalidUserIdCodeString),
                shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        List<LogRecord> log = new ILyfDataSource(dashboard).getLogRecords();
        assertEquals(dashboard.getString(R.string.iLyfErrorSubjectInvalidUserIdCodeString),
                log.get(log.size() - 1).getSubject());
        assertEquals(1, new ILyfDataSource(dashboard).getAllUsers().size());
        assertTrue(current(dashboard) instanceof FragmentUserAdd);

        type(dashboard, R.id.id, "c0a");
        type(dashboard, R.id.email, "carol@example.com");
        type(dashboard, R.id.phone, "555 0101");
        Harness.click(dashboard, R.id.add_image);
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        source.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Photo Lib"
        Harness.idle();
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(1701, started.requestCode);
        Intent pick = started.intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri photo = png();
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Harness.idle();
        Harness.click(dashboard, R.id.save_user);

        assertEquals(dashboard.getString(R.string.iLyfUserSavedString), ShadowToast.getTextOfLatestToast());
        assertTrue(current(dashboard) instanceof FragmentUserManagement);
        list = (ListView) dashboard.findViewById(R.id.list_users);
        assertTrue(rows(list).contains("Carol C0A"));
        // The row shows the picked photo as a 40x40 thumbnail (the default avatar is 96x96).
        ImageView icon = (ImageView) row(list, "Carol C0A").findViewById(R.id.user_image);
        assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        User stored = new ILyfDataSource(dashboard).getUserById(0xC0A);
        assertEquals("Carol", stored.getUserName());
        assertEquals("carol@example.com", stored.getiLyfUserEmail());
        assertEquals("555 0101", stored.getiLyfUserPhone());
        assertEquals(photo.toString(), stored.getImagePath());
        assertFalse(stored.isCurrent());
    }

    @Test
    public void editUser() {
        ActivityDashboard dashboard = Harness.launch(true);
        new ILyfDataSource(dashboard).createUser(user(0x2A, "bob"));
        ListView list = openUsers(dashboard);

        click(list, "bob 2A");
        Fragment edit = current(dashboard);
        assertEquals(0x2A, edit.getArguments().getInt("userId"));
        EditText id = (EditText) dashboard.findViewById(R.id.id);
        assertEquals("2A", id.getText().toString());
        assertFalse(id.isFocusable());
        assertEquals("bob@example.com", ((EditText) dashboard.findViewById(R.id.email)).getText().toString());
        type(dashboard, R.id.name, "Robert");
        type(dashboard, R.id.phone, "555 0199");
        Harness.click(dashboard, R.id.save_user);

        list = (ListView) dashboard.findViewById(R.id.list_users);
        assertTrue(rows(list).contains("Robert 2A"));
        assertFalse(rows(list).contains("bob 2A"));
        List<User> users = new ILyfDataSource(dashboard).getAllUsers();
        assertEquals(2, users.size());
        User stored = new ILyfDataSource(dashboard).getUserById(0x2A);
        assertEquals("Robert", stored.getUserName());
        assertEquals("555 0199", stored.getiLyfUserPhone());
        assertEquals("bob@example.com", stored.getiLyfUserEmail());
    }

    @Test
    public void removeUserAfterAsking() {
        ActivityDashboard dashboard = Harness.launch(true);
        new ILyfDataSource(dashboard).createUser(user(0x2A, "bob"));
        ListView list = openUsers(dashboard);
        String me = Build.DEVICE + " " + Integer.toHexString(ActivityDashboard.currentUserId).toUpperCase(Locale.ROOT);

        longClick(list, "bob 2A");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete bob ?", shadowOf(ask).getMessage().toString());
        assertEquals(0x2A, new ILyfDataSource(dashboard).getUserById(0x2A).getiLyfUserID());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertEquals(List.of(me), rows(list));
        assertEquals(0, new ILyfDataSource(dashboard).getUserById(0x2A).getiLyfUserID());

        // The current user stays: a long tap on it asks nothing.
        ShadowAlertDialog.reset();
        longClick(list, me);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, new ILyfDataSource(dashboard).getAllUsers().size());
    }

    // --- helpers

    private static User user(int id, String name) {
        User u = new User();
        u.setiLyfUserID(id);
        u.setUserName(name);
        u.setiLyfUserEmail(name + "@example.com");
        u.setiLyfUserPhone("555 0100");
        return u;
    }

    private static ListView openUsers(ActivityDashboard dashboard) {
        Harness.click(dashboard, R.id.menu_setting);
        Harness.click(dashboard, R.id.user);
        assertTrue(current(dashboard) instanceof FragmentUserManagement);
        return (ListView) dashboard.findViewById(R.id.list_users);
    }

    private static Fragment current(ActivityDashboard dashboard) {
        return dashboard.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
    }

    /** The rows on screen, each as "name HEXID". */
    private static List<String> rows(ListView list) {
        layout(list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(text(list.getChildAt(i)));
        return out;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.user_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.user_id)).getText();
    }

    private static View row(ListView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i)).equals(text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    private static void click(ListView list, String text) {
        View row = row(list, text);
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        Harness.idle();
    }

    private static void longClick(ListView list, String text) {
        row(list, text).performLongClick();
        Harness.idle();
    }

    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** A small PNG in the app's files, as a picker would hand it back. */
    private static Uri png() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "carol.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
