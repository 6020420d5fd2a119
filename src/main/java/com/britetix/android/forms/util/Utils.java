/*
 * Groups stateless static helpers used across the app for file copying and quiet closing with
 * Okio, tinting, greying and resizing drawables, and deleting app databases or files by name
 * prefix. It also locks an activity to its current orientation, formats location values without
 * depending on the device locale, and answers questions about external storage, threads and screen
 * size. Methods share no state beyond the constants, and none depends on another being called
 * first, except that some delegate to sibling helpers here, such as colorizeDrawable to its
 * overload and resizeDrawable to dpToPx.
 */
package com.britetix.android.forms.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.util.Preconditions;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * Holds static members only and is never instantiated here.
 */
public final class Utils {
    public static final Charset US_ASCII = Charset.forName("US-ASCII");
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Subdirectory name, with its trailing slash, that getDeviceMagicExternalStorageDirectory
     * creates under the public Downloads directory.
     */
    public static final String DEVICE_MAGIC_EXTERNAL_DIR_NAME = "Device Magic Forms/";

    public static void assertError() {
        KotlinUtils.assertError("No reason known");
    }

    public static void assertTrue(boolean actual) {
        KotlinUtils.assertTrue(actual);
    }

    /**
     * A null stream is ignored. Runtime exceptions from close() still propagate, while checked
     * ones such as IOException are swallowed.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Use to colorize drawables that are initially set in the xml without altering the shared drawable
     * @param drawable dr_blah, shared drawable resource from xml
     * @param colorResource R.color.blah
     * @return colorized R.drawable.blah
     */
    public static Drawable colorizeDrawable(@NonNull Context context, @DrawableRes int drawable, @ColorRes int colorResource) {
        // Resolves the colour resource to an ARGB int, then tints a new drawable made from the
        // resource's constant state through the overload below.
        @ColorInt int color = ContextCompat.getColor(context, colorResource);
        return Utils.colorizeDrawable(ContextCompat.getDrawable(context, drawable), color);
    }

    /**
     * The nested try blocks close the sink, the buffered source and the raw source in reverse
     * order of opening when a step fails. Errors from close() are swallowed so the first exception
     * is the one that propagates. On success the sink is closed first, then the buffered source,
     * and closing the buffer also closes the raw source underneath it.
     */
    public static void copyFile(File inFile, File outFile) throws IOException {
        try {
            Source source = Okio.source(inFile);
            try {
                BufferedSource from = Okio.buffer(source);
                try {
                    BufferedSink sink = Okio.buffer(Okio.sink(outFile));
                    try {
                        sink.writeAll(from);
                    } catch (Throwable exc) {
                        try {
                            sink.close();
                        } catch (Throwable unused) {
                        }
                        throw exc;
                    }
                    sink.close();
                    if (from != null) {
                        from.close();
                    }
                } catch (Throwable exc) {
                    if (from != null) {
                        try {
                            from.close();
                        } catch (Throwable unused) {
                        }
                    }
                    throw exc;
                }
            } catch (Throwable exc) {
                if (source != null) {
                    try {
                        source.close();
                    } catch (Throwable unused) {
                    }
                }
                throw exc;
            }
        } catch (Throwable error) {
            // rethrow() never returns; the throw keyword only satisfies the compiler's flow
            // analysis, so the original throwable, such as an IOException, reaches the caller
            // unwrapped.
            throw rethrow(error);
        }
    }

    /**
     * Rethrows any throwable unchanged without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as-is, and checked
        // exceptions pass through without being declared.
        throw (T) thrown;
    }

    /**
     * Margin used to make the range bigger so it handles more reliable
     */
    public static Rect createRect(MotionEvent motionEvent) {
        final float margin = 10;
        // The rect starts at the raw touch point and extends 10 px right. top is y + 10 and bottom
        // is y. Example: raw (100.7, 200.2) gives Rect(100, 210, 110, 200).
        return new Rect((int) (motionEvent.getRawX()),
                (int) (motionEvent.getRawY()) + (int) (margin),
                (int) (motionEvent.getRawX() + (margin)),
                (int) (motionEvent.getRawY()));
    }

    public static Rect createRect(int x, int y) {
        final int margin = 10;
        // Same layout as the MotionEvent overload, using integer coordinates, so (5, 8) gives
        // Rect(5, 18, 15, 8).
        return new Rect(x, y + margin, x + margin, y);
    }

    public static int darkenColor(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scaling the HSV value channel changes brightness only, so 0.8 gives 20% darker and a
        // factor above 1 brightens. HSVToColor returns a fully opaque colour, so the input's alpha
        // is lost.
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);
    }

    public static void deleteAllAppDatabasesWithPrefix(@NonNull Context context, @NonNull String prefix) {
        final String[] databaseList = context.databaseList();
        // context.databaseList() can come back null or empty, and either case returns at once
        // without deleting anything.
        if (databaseList == null || databaseList.length == 0) {
            return;
        }

        for (String dbName : databaseList) {
            // An empty prefix matches every database, so all of them are deleted; otherwise names
            // without the prefix are skipped.
            if (!TextUtils.isEmpty(prefix) && !dbName.startsWith(prefix)) {
                // skip
                continue;
            }
            final File dbFile = context.getDatabasePath(dbName);
            if (dbFile.exists()) {
                FormsLog.logInfo(Utils.class.getSimpleName(), "deleting database " + dbFile.getAbsolutePath());
                // A failed delete is only logged, and the loop goes on to the next database.
                if (!dbFile.delete()) {
                    FormsLog.logErrorLocally(Utils.class.getSimpleName(), "deleteAllAppDatabasesWithPrefix", "delete failed");
                }
            }
        }
    }

    public static void deleteAllAppFilesWithPrefix(@NonNull Context context, @NonNull final String prefix) {
        // Unlike the database variant, a blank prefix is rejected here, so a blank prefix can
        // never select every file.
        Preconditions.checkArgument(!TextUtils.isEmpty(prefix), "Prefix must be non-empty");
        final File filesDir = context.getFilesDir();
        // A missing or unwritable files directory returns quietly without an error.
        if (filesDir == null || !filesDir.exists() || !filesDir.canWrite()) {
            return;
        }
        final File[] files = filesDir.listFiles((dir, name) -> name != null && name.startsWith(prefix));
        // listFiles returns null on an I/O error, which is treated like finding no matches.
        if (files == null || files.length == 0) {
            // nothing to delete
            return;
        }

        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            FormsLog.logInfo(Utils.class.getSimpleName(), "deleting app file " + file.getAbsolutePath());
            if (!file.delete()) {
                FormsLog.logErrorLocally(Utils.class.getSimpleName(), "deleteAllAppFilesWithPrefix", "delete failed");
            }
        }
    }

    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: 10 dp at density 2.625 is 26.25, which rounds to 26 px.
        return Math.round(dp * density);
    }

    public static void enableWebLinks(TextView textView) {
        try {
            // Any exception from linkifying or setting the movement method is ignored, and the
            // view is returned to the caller as it is.
            Linkify.addLinks(textView, Linkify.ALL);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignore) {
        }
    }


    public static void forceCurrentOrientationForActivity(Activity callingActivity) {

        // Rotation is measured from the device's natural orientation, so the same value means
        // portrait on one device and landscape on another.
        final int screenOrientation = callingActivity.getWindowManager().getDefaultDisplay().getRotation();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        callingActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int h = displayMetrics.heightPixels;
        final int w = displayMetrics.widthPixels;
        // if the device's natural orientation is portrait:
        boolean naturalOrientationPortrait =
                ((screenOrientation == Surface.ROTATION_0
                        || screenOrientation == Surface.ROTATION_180) && h > w
                        || (screenOrientation == Surface.ROTATION_90
                        || screenOrientation == Surface.ROTATION_270) && w > h);

        if (naturalOrientationPortrait) {
            // Each rotation maps to the fixed orientation that matches what is on screen now, so
            // the activity stops following the sensor.
            switch (screenOrientation) {
                case Surface.ROTATION_0:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    FormsLog.logErrorLocally(Utils.class.getName(), "getScreenOrientation",
                            "Unknown screen orientation. Defaulting to " +
                                    "portrait.");
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // On landscape-natural devices a 90-degree rotation means the device is held upright,
            // hence portrait.
            switch (screenOrientation) {
                case Surface.ROTATION_0:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                default:
                    FormsLog.logErrorLocally(Utils.class.getName(), "getScreenOrientation",
                            "Unknown screen orientation. Defaulting to " +
                                    "landscape.");
                    callingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
    }

    public static void galleryUpdate(File file, Activity activity) {
        if (activity == null || file == null) {
            return;
        }

        // From API 19 only the single file is scanned; older versions broadcast a media-mounted
        // event for the whole Pictures directory.
        if (Build.VERSION.SDK_INT >= 19) {
            final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            final Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
        } else {
            final File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (externalStoragePublicDirectory != null) {
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + externalStoragePublicDirectory)));
            }
        }
    }

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
    }

    public static long getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException if the package isn't found, and this method
        // passes that exception on to the caller. PackageInfoCompat returns the long version code,
        // using the legacy int code on older platforms.
        return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    /**
     * It is possible that external storage is not available
     *
     * @return a File
     */
    public static File getDeviceMagicExternalStorageDirectory() {

        // Returns null unless the external storage state is MEDIA_MOUNTED.
        if (!Utils.isExternalStorageWritable()) {
            return null;
        }

        final File rootFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (rootFileDir == null) {
            return null;
        }

        final File deviceMagicExternalDir = new File(rootFileDir, DEVICE_MAGIC_EXTERNAL_DIR_NAME);
        // The result of mkdirs is ignored because isDirectory covers both a new and an existing
        // directory.
        deviceMagicExternalDir.mkdirs();
        if (deviceMagicExternalDir.isDirectory()) {
            return deviceMagicExternalDir;
        } else {
            return null;
        }
    }

    public static Intent getFormCompletionIntent(Activity activity, long databaseId) {
        final Intent formCompletionTabIntent = new Intent(activity, FormCompletionActivity.class);
        // The database id travels under this fixed extra key, so any reader has to use the same
        // string.
        formCompletionTabIntent.putExtra("com.britetix.android.forms.ui.FormCompletionTabActivity.formSqlKey", databaseId);
        return formCompletionTabIntent;
    }

    public static String getLatitude(Location location) {
        // US symbols with '.' as the decimal separator keep the output the same under any device
        // locale. The pattern keeps up to five fraction digits and drops trailing zeros, so
        // 51.5073509 becomes "51.50735" and 12.5 becomes "12.5".
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator('.');
        return new DecimalFormat("#.#####", dfs).format(location.getLatitude());
    }

    public static String getLocationAccuracy(final Location mLocation) {
        String locationAccuracy;
        float accuracy = mLocation.getAccuracy();
        // Values under one metre are shown in centimetres: 0.456 becomes "46CM", 0.996 becomes
        // "100CM", and 12.4 becomes "12M".
        if (accuracy < 1) {
            accuracy = accuracy * 100;
            locationAccuracy = Math.round(accuracy) + "CM";
        } else {
            locationAccuracy = Math.round(accuracy) + "M";
        }
        return locationAccuracy;
    }

    public static String getLongitude(Location location) {
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator('.');
        // Uses the same locale-independent five-digit formatting as getLatitude.
        return new DecimalFormat("#.#####", dfs).format(location.getLongitude());
    }

    public static int getRandomNumber() {
        Random rand = new Random();
        // nextInt(64901) yields 0 to 64900, and adding 100 shifts that range.
        return rand.nextInt(64901) + 100; // a number from 100 to 65000
    }

    @NonNull
    public static String md5ChecksumForFileContents(File fileToChecksum) throws IOException {
        return KotlinUtils.md5hex(fileToChecksum);
    }

    /**
     * @return true if the app's org key contains a server prefix
     */
    public static Boolean orgKeyHasServerPrefix() {
        // Checks the org key held by the application object, using the overload below.
        return orgKeyHasServerPrefix(FormsApplication.getOrgKey());
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Use to resize drawables with xml height/width in dp for cross compatible resizing
     * @param width target width and height in dp
     */
    public static Drawable resizeDrawable(Context context, Drawable image, int width) {
        // Only a BitmapDrawable works here; any other drawable type fails the cast with
        // ClassCastException. Width is used for both sides, so 24 dp at density 3 gives a filtered
        // 72x72 bitmap.
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(b, dpToPx(width, context), dpToPx(width, context), true));
    }

    public static String resolveSubFormsTag(int index) {
        // Appending the index gives each sub-form its own tag, for example index 2 ends in
        // "Bundle_2".
        return "com.britetix.android.forms.presentation.activities.FormCompletionActivity.SubFormsFragment.Bundle_" + index;
    }

    /**
     * Converts an array of longs into a Set of Longs.
     * @return a Set of Longs, or an empty Set if the input array is null.
     */
    public static Set<Long> setFromArray(final long[] longs) {
        // Duplicate values collapse into one element, and a HashSet keeps no order.
        final Set<Long> set = new HashSet<>();
        if (longs != null) {
            for (long item : longs) {
                set.add(item);
            }
        }
        return set;
    }

    public static boolean isEditTextEmpty(@NonNull final Context mContext, @NonNull final EditText... editTexts) {
        boolean emptyField = false;
        // Every field is checked rather than stopping at the first empty one, so each empty field
        // gets the error text. Focus ends on the last empty field, because each requestFocus
        // replaces the previous one.
        Iterator<EditText> editTextIterator = Arrays.asList(editTexts).iterator();
        while (editTextIterator.hasNext()) {
            final EditText editText = editTextIterator.next();
            if (TextUtils.isEmpty(editText.getText())) {
                emptyField = true;
                editText.requestFocus();
                editText.setError(mContext.getString(R.string.utils_empty_field));
            }
        }
        return emptyField;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable but not as writable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * @return true if GooglePlayServices is available
     */
    public static boolean isGooglePlayServicesAvailable(final Context context) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, including ones the user could resolve, returns false.
        return result == ConnectionResult.SUCCESS;
    }

    public static boolean isOnUiThread() {
        final Looper myLooper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();
        // A thread without a Looper gets null from myLooper, so it compares unequal and returns
        // false.
        return myLooper == mainLooper;
    }

    public static boolean isPortrait(Context context) {
        // Any other configuration value, such as landscape or undefined, returns false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static Boolean is7InchTablet(Context context) {
        final int smallestDensity = context.getResources().getConfiguration().smallestScreenWidthDp;
        // Both bounds are exclusive, so 600 and 720 return false while 601 and 719 return true.
        return smallestDensity > 600 && smallestDensity < 720;
    }

    public static Drawable greyscaleDrawable(Drawable drawable) {
        drawable = drawable.getConstantState().newDrawable();
         final ColorMatrix matrix = new ColorMatrix();
         // Saturation 0 turns each pixel into a grey of the same luminance.
         matrix.setSaturation(0);
         drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        return drawable;
    }

    public static Drawable colorizeDrawable(Drawable drawable, @ColorInt int color) {
        drawable = drawable.getConstantState().newDrawable();
        // SRC_ATOP paints the colour only where the drawable has pixels, keeping its alpha shape,
        // so an icon's outline survives a solid tint.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        return drawable;
    }

    /**
     * Returns true if the orgKey contains a prefix
     */
    public static Boolean orgKeyHasServerPrefix(final String orgKey){
        // A null key counts as having no prefix. Any dot counts as a prefix, so "eu.abc" is true
        // and "abc" is false.
        if (orgKey == null){
            return false;
        }
        return orgKey.contains(".");
    }
}
