package com.evberen.cruze.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for bitmaps, hex, dates, screen sizes and the app folder on external storage.
 * Device times count seconds from 2016-01-01 00:00 local time.
 */
public class CommonUtils {

    /**
     * The app folder, relative to external storage. Backups and slides live below it.
     */
    private static final String APP_DATA_PATH = "/EvberenCruze";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int BLUR_SCALE = 8;
    private static final int JPEG_QUALITY = 90;

    public static void blur(Activity activity, int drawableRes, ImageView target) {
        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), drawableRes);
        if (bmp == null) {
            // Not a bitmap resource (an XML drawable, for example): shown unblurred.
            target.setImageResource(drawableRes);
            return;
        }
        target.setImageBitmap(blurBitmap(activity, bmp));
    }

    /**
     * Blurs by scaling down and back up with filtering.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bmp) {
        int width = Math.max(1, bmp.getWidth() / BLUR_SCALE);
        int height = Math.max(1, bmp.getHeight() / BLUR_SCALE);
        Bitmap small = Bitmap.createScaledBitmap(bmp, width, height, true);
        return Bitmap.createScaledBitmap(small, bmp.getWidth(), bmp.getHeight(), true);
    }

    public static byte[] bmp2jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    public static Bitmap bmpRotate(Bitmap bmp, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Reverses the byte order, because devices read numbers little-endian.
     */
    public static int byteSwap(int value) {
        return Integer.reverseBytes(value);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The inverse of bytesToHex; either letter case is accepted.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * Reads hex digits into an int; other characters are skipped. Eight digits fill all 32 bits,
     * the same range %x prints.
     */
    public static int hexTodecimal(String hex) {
        int value = 0;
        for (int i = 0; i < hex.length(); i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            if (digit >= 0)
                value = (value << 4) | digit;
        }
        return value;
    }

    public static void closeKeyboard(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int convertDpToPixels(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private static String format(String pattern, Calendar cal) {
        return new SimpleDateFormat(pattern, Locale.US).format(cal.getTime());
    }

    private static Calendar daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal;
    }

    private static Calendar monthsAgo(int months) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -months);
        return cal;
    }

    /**
     * The first day of a week, numbered as Calendar.WEEK_OF_YEAR numbers it in this locale.
     */
    private static Calendar weekStart(int weekOfYear, int year) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        return cal;
    }

    /**
     * yyyy-MM-dd, the form strftime('%Y-%m-%d') gives in the usage queries.
     */
    public static String getDateString(int daysAgo) {
        return format("yyyy-MM-dd", daysAgo(daysAgo));
    }

    public static String getDisplayDateString(int daysAgo) {
        return new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(daysAgo(daysAgo).getTime());
    }

    /**
     * The year that cal's Calendar.WEEK_OF_YEAR counts in: late December days may already fall in
     * week one of the next year.
     */
    public static int getWeekYear(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        if (cal.get(Calendar.WEEK_OF_YEAR) == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER)
            year++;
        return year;
    }

    public static String getWeekDateStartString(int weekOfYear, int year) {
        return format("yyyy-MM-dd", weekStart(weekOfYear, year));
    }

    public static String getWeekDateEndString(int weekOfYear, int year) {
        Calendar cal = weekStart(weekOfYear, year);
        cal.add(Calendar.DAY_OF_MONTH, 6);
        return format("yyyy-MM-dd", cal);
    }

    /**
     * yyyy-MM, the form strftime('%Y-%m') gives.
     */
    public static String getMonthString(int monthsAgo) {
        return format("yyyy-MM", monthsAgo(monthsAgo));
    }

    public static String getDisplayMonthString(int monthsAgo) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(monthsAgo(monthsAgo).getTime());
    }

    public static String getDateTimeNameString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private static long deviceEpochMillis() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2016, Calendar.JANUARY, 1, 0, 0, 0);
        return cal.getTimeInMillis();
    }

    /**
     * A device time as "yyyy-MM-dd HH:mm:ss", which SQLite's strftime reads.
     */
    public static String getDateTime(int relSecs) {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date(deviceEpochMillis() + relSecs * 1000L));
    }

    /**
     * The inverse of getDateTime; an unreadable string gives 0.
     */
    public static long getRelativeTimeInSecondsFromDateTimeString(String dateTime) {
        try {
            Date date = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime);
            return (date.getTime() - deviceEpochMillis()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long getRelativeTimeIntervalInMils(Calendar time) {
        return time.getTimeInMillis() - deviceEpochMillis();
    }

    public static long getRelativeTimeIntervalInSecs(long epochMillis) {
        return (epochMillis - deviceEpochMillis()) / 1000;
    }

    private static String minutesToString(int minutes) {
        int days = minutes / (60 * 24);
        int hours = (minutes / 60) % 24;
        int mins = minutes % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0)
            sb.append(days).append(days == 1 ? " day " : " days ");
        if (hours > 0)
            sb.append(hours).append(hours == 1 ? " hr " : " hrs ");
        if (mins > 0)
            sb.append(mins).append(mins == 1 ? " min" : " mins");
        return sb.toString().trim();
    }

    public static String repeatIntervalMintuesToString(int minutes) {
        return minutes <= 0 ? "No Repeat" : "Repeat every " + minutesToString(minutes);
    }

    public static String waitIntervalMintuesToString(int minutes) {
        return minutes <= 0 ? "No Wait" : "Wait " + minutesToString(minutes);
    }

    public static boolean listContainsInteger(List<Integer> list, int value) {
        return list != null && list.contains(value);
    }

    /**
     * Saves the bitmap to the gallery, or to the app folder when that fails.
     */
    public static Uri getImageUri(Context context, Bitmap bmp) {
        String name = "img_" + getDateTimeNameString();
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, name, null);
        if (path != null)
            return Uri.parse(path);
        wtiteBitmapToFolder("Images", name + ".jpg", bmp);
        File file = new File(getFolder("Images"), name + ".jpg");
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * Relative to external storage, like the paths SystemRestore builds.
     */
    public static String getExternalPathofAppDataOnDisk() {
        return APP_DATA_PATH;
    }

    /**
     * A bare name is a folder inside the app folder; a path that already starts with the app
     * folder, or with external storage itself, is used as it is.
     */
    private static File getFolder(String folder) {
        File sd = Environment.getExternalStorageDirectory();
        if (folder.startsWith(sd.getAbsolutePath()))
            return new File(folder);
        if (!folder.startsWith(APP_DATA_PATH))
            folder = APP_DATA_PATH + "/" + folder;
        return new File(sd, folder);
    }

    /**
     * The plain files of the folder; empty, never null, when it is missing.
     */
    public static File[] getFilesFromFolder(String folder) {
        File[] entries = getFolder(folder).listFiles();
        List<File> files = new ArrayList<File>();
        if (entries != null) {
            for (File file : entries) {
                if (file.isFile())
                    files.add(file);
            }
        }
        return files.toArray(new File[0]);
    }

    public static List<String> getSlidesFromFolderPath(String folder) {
        List<String> slides = new ArrayList<String>();
        for (File file : getFilesFromFolder(folder)) {
            slides.add(file.getAbsolutePath());
        }
        return slides;
    }

    /**
     * Nothing is written without a name or data (a slide that failed to decrypt, for example).
     */
    public static void wtiteFileToFolder(String folder, String name, byte[] data) {
        if (name == null || data == null)
            return;
        File dir = getFolder(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    public static void wtiteBitmapToFolder(String folder, String name, Bitmap bmp) {
        wtiteFileToFolder(folder, name, bmp2jpeg(bmp));
    }
}
