/*
 * Keeps one app-wide color theme (an identifier, a background color, a foreground color and a logo
 * path), saves it in a private SharedPreferences file, and applies it to windows, action bars,
 * menus and widgets. The shared static instance starts empty and is filled from preferences the
 * first time delayInit runs, so each static helper calls delayInit before it reads a field.
 * configure turns a color list into a background (the lightest color) and a foreground (the
 * darkest color), stores them and broadcasts ACTION_THEME_CHANGED locally. reset clears the theme,
 * and update either resets it or queues a server pull. Many helpers do nothing unless isCustom is
 * true, and a few fall back to bundled resource colors.
 */
package com.britetix.android.forms.presentation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.net.PullThemeTask;
import com.britetix.android.forms.presentation.activities.BaseCompatActivity;
import com.britetix.android.forms.presentation.util.MenuTint;
import com.britetix.android.forms.presentation.util.SearchViewStyle;
import com.britetix.android.forms.presentation.views.FormProgressCircle;
import com.britetix.android.forms.util.LabelUtils;
import com.britetix.android.forms.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.view.IconicsImageView;
import com.roughike.bottombar.BottomBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class Theme {

    /**
     * Sent through LocalBroadcastManager by configure and by reset, always with CATEGORY_THEME
     * added, so a receiver whose filter names that category still matches.
     */
    public static final String ACTION_THEME_CHANGED = "com.britetix.android.forms.ACTION_THEME_CHANGED";
    public static final String CATEGORY_THEME = "com.britetix.android.forms.CATEGORY_THEME";

    /**
     * Created in the static initializer, but its fields stay empty until delayInit loads
     * preferences for a Context.
     */
    public static Theme instance;
    static {
        Theme.instance = new Theme();
    }

    /**
     * Tints the toolbar back button with the foreground color, but only while a custom theme is
     * set.
     */
    public static void configureBackArrow(BaseCompatActivity baseCompatActivity){

        if(!instance.delayInit(baseCompatActivity).isCustom()){
            return;
        }

        int foregroundColor = instance.delayInit(baseCompatActivity).foregroundColor;

        baseCompatActivity.setToolbarBackButtonColorInt(foregroundColor, baseCompatActivity);

    }

    /**
     * The overflow button may not exist until the menu is laid out, so this runs on each global
     * layout pass. On each pass it searches the decor view for views whose content description
     * matches the AppCompat overflow description. It applies whether or not a theme is set.
     */
    public static void configureOverflowButtonColor(final Activity activity) {
        final String overflowDescription = activity.getString(
                R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                if (outViews.isEmpty()) {
                    return;
                }

                // Only the first match is tinted, and it must be an AppCompatImageView or the cast
                // throws.
                final AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(ContextCompat.getColor(activity, R.color.main_org_text));
                // Removing the listener after the first successful tint makes the search run until
                // found and then stop; without it the search would repeat on every layout.
                Utils.removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Darkens the foreground color with factor 0.85 for the navigation bar and 0.8 for the status
     * bar. The window setters exist only from Lollipop, so older devices keep their default
     * colors.
     */
    public static void configureStatusBarColor(Activity activity){

        if(!instance.delayInit(activity).isCustom()){
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(
                    Utils.darkenColor(instance.delayInit(activity).foregroundColor, .85f));

            activity.getWindow().setStatusBarColor(
                    Utils.darkenColor(instance.delayInit(activity).foregroundColor, .8f));
        }
    }

    /**
     * Checked gives the foreground color and unchecked gives the background color. Both do nothing
     * when no theme is set or the view is null.
     */
    public static void toggleNavBackgroundForSearch(Context context, View valueContainer, boolean isChecked){

        if(isChecked){

            configureForeground(context, valueContainer);

        } else{

            configureBackground(context, valueContainer);
        }

    }

    /**
     * Unlike the view version, this still colors the bar without a theme: checked uses
     * color_primary and unchecked uses white.
     */
    public static void toggleToolbarBackgroundForSearch(Context context, ActionBar actionBar, boolean isChecked){

        if(isChecked){

            configureSecondaryToolbarBackground(context, actionBar);

        } else{

            configureToolbarBackground(context, actionBar);
        }

    }

    /**
     * With no theme the bar gets the white resource color, and with a theme it gets the stored
     * background color. A null action bar returns in both branches.
     */
    public static void configureToolbarBackground(Context context, ActionBar actionBar){

        if(!instance.delayInit(context).isCustom()){
            if (actionBar == null) { return; }

            int primaryColor = ContextCompat.getColor(context, R.color.white);
            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));

            return;
        }

        if (actionBar == null) { return; }

        int primaryColor = instance.delayInit(context).backgroundColor;
        actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
    }

    public static void configureSecondaryToolbarBackground(Context context, ActionBar actionBar){

        if(!instance.delayInit(context).isCustom()){
            if (actionBar == null) { return; }

            int color_primary = ContextCompat.getColor(context, R.color.color_primary);
            actionBar.setBackgroundDrawable(new ColorDrawable(color_primary));

            return;
        }

        if (actionBar == null) { return; }

        int primaryColor = instance.delayInit(context).foregroundColor;
        actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
    }

    /**
     * Fits the logo into a box as wide as 6/5 of the shorter display side and as tall as a quarter
     * of the longer side. The larger of the two ratios is the divisor, so both sides fit, and a
     * small logo is enlarged. For example, on a 1080x1920 display the box is 1296x480; an 800x400
     * logo gives ratios 0.617 and 0.833, so it becomes 960x480.
     */
    public static Bitmap scaleLogo(Bitmap logo, Context context) {
        if (logo == null) {
            return null;
        }

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int maxLogoWidth = (6 * Math.min(width, height)) / 5;
        int maxLogoHeight = Math.max(width, height) / 4;

        float scaleFactor = Math.max(
            (float)logo.getWidth() / (float)maxLogoWidth,
            (float)logo.getHeight() / (float)maxLogoHeight);

        return Bitmap.createScaledBitmap(logo, (int) (logo.getWidth() / scaleFactor), (int) (logo.getHeight() / scaleFactor), true);
    }

    @SuppressLint("Range")
    public static int colorIntensity(final int color) {
        // Weights red, green and blue by 299, 587 and 114, so results run from 0 to 255000 and
        // alpha is ignored. Pure red scores 255*299 = 76245.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
    }

    /**
     * With a theme set, the icon chosen depends on which of the two LabelUtils runners executes
     * its lambda.
     */
    public static void configureSettingsIcon(Activity activity, ImageView settingsIcon){

        if(!instance.delayInit(activity).isCustom()){
            return;
        }

        LabelUtils.runOnlyWithOriginalLabel(() -> settingsIcon.setImageResource(R.drawable.ic_d_menu));

        LabelUtils.runOnlyWithWhiteLabel(() -> settingsIcon.setImageResource(R.drawable.ic_menu));
    }

    public static void configureSearchView(Activity activity, SearchView searchView){

        if(!instance.delayInit(activity).isCustom()){ return; }

        int whiteThemeColor = instance.delayInit(activity).foregroundColor;

        // When a theme is set, the only change is a white cursor.
        SearchViewStyle.on(searchView)
                .setCursorColor(Color.WHITE);
    }

    public static void configureIconicsImageView(Activity activity, IconicsImageView iconicsImageView){

        if(!instance.delayInit(activity).isCustom()){
            return;
        }

        int whiteThemeColor = instance.delayInit(activity).foregroundColor;

        iconicsImageView.getIcon().color(whiteThemeColor);
    }

    /**
     * Only the active tab color changes; inactive tabs keep their own styling.
     */
    public static void configureBottomNavigationBar(Activity activity, BottomBar bottomBar){

        if(instance.delayInit(activity).isCustom()){

            int themeColor = instance.delayInit(activity).foregroundColor;

            bottomBar.setActiveTabColor(themeColor);
        }

    }

    public static void configureFab(Activity activity, FloatingActionButton fab){

        if(instance.delayInit(activity).isCustom()){

            int themeColor = instance.delayInit(activity).foregroundColor;

            fab.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        }

    }

    /**
     * The ring background uses the same resource color in both branches. Only the progress color
     * depends on the theme: the foreground color when themed, colorPrimary otherwise.
     */
    public static void configureProgressCircle(Activity activity, FormProgressCircle progress){

        if(instance.delayInit(activity).isCustom()){

            int whiteThemeColor = instance.delayInit(activity).foregroundColor;

            progress.setProgressColor(whiteThemeColor);

            progress.setRingBackgroundColor(
                    ContextCompat.getColor(activity, R.color.circle_ring_background_color) );

        } else{
            progress.setRingBackgroundColor(
                    ContextCompat.getColor(activity, R.color.circle_ring_background_color) );

            progress.setProgressColor( ContextCompat.getColor(activity, R.color.colorPrimary) );
        }

    }

    public static void configureSubFormProgressCircle(Activity activity, FormProgressCircle progress){

        if(instance.delayInit(activity).isCustom()){

            int whiteThemeColor = instance.delayInit(activity).foregroundColor;

            progress.setRingBackgroundColor(whiteThemeColor);
        }

    }

    /**
     * The inner circle takes the foreground color and the ring takes the background color. The
     * ring background is the foreground color passed to Utils.darkenColor with factor 0.8.
     */
    public static void configureSaveProgressCircle(Activity activity, FormProgressCircle progress){

        if(instance.delayInit(activity).isCustom()){

            int whiteThemeColor = instance.delayInit(activity).foregroundColor;

            progress.setInnerCircleColor(whiteThemeColor);

            int submittedColor = instance.delayInit(activity).backgroundColor;

            progress.setCircleRingColor(submittedColor);

            int darkerWhiteColor = Utils.darkenColor(instance.delayInit(activity).foregroundColor, 0.8f);

            progress.setRingBackgroundColor(darkerWhiteColor);
        }

    }

    /**
     * The drawable is always returned; it is filled with the foreground color only when a theme is
     * set.
     */
    public static Drawable configureSolidBooleanControl(Context context){

        GradientDrawable circle = (GradientDrawable)
                ContextCompat.getDrawable(context, R.drawable.solid_boolean_circle);

        if(!instance.delayInit(context).isCustom()){
            return circle;
        }

        int foregroundColor = instance.delayInit(context).foregroundColor;
        circle.setColor(foregroundColor);

        return circle;
    }

    public static Drawable configureInActiveBooleanControl(Context context){
        GradientDrawable circle = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.inactive_boolean_circle);

        if(!instance.delayInit(context).isCustom()){
            return circle;
        }

        int foregroundColor = instance.delayInit(context).foregroundColor;
        // The stroke is 3 pixels wide; only the outline is recolored, not the fill.
        circle.setStroke(3, foregroundColor);

        return circle;
    }

    public static void configureMenuItems(Activity activity, Menu menu){

        if(!instance.delayInit(activity).isCustom()){
            return;
        }

        // Icons are tinted with the main_org_text resource color rather than a theme color, and
        // only while a theme is set.
        MenuTint.colorIcons(
                activity,
                menu,
                ContextCompat.getColor(activity, R.color.main_org_text) );
    }

    public static void configureIconTextButtons(Activity activity, TextView textView, View iconButtonContainer){

        // A null Activity is checked before delayInit, because delayInit would dereference it on
        // first load.
        if(activity == null){
            return;
        }

        if(!instance.delayInit(activity).isCustom()){
            return;
        }

        int foregroundColor = instance.delayInit(activity).foregroundColor;

        textView.setTextColor(foregroundColor);

        // The rounded_icon_bg resource must inflate to a GradientDrawable, otherwise the cast
        // throws.
        GradientDrawable iconButtonBackground = (GradientDrawable) ContextCompat.getDrawable(activity, R.drawable.rounded_icon_bg);

        iconButtonBackground.setColor(foregroundColor);
        iconButtonContainer.setBackground(iconButtonBackground);
    }

    public static void configureTextView(Context context, TextView textView){

        if(instance.delayInit(context).isCustom()){
            int whiteThemeColor = instance.delayInit(context).foregroundColor;

            textView.setTextColor(whiteThemeColor);
        }

    }

    public static void configureImageView(Activity activity, ImageView imageView){

        if(!instance.delayInit(activity).isCustom()){
            return;
        }

        int foregroundColor = instance.delayInit(activity).foregroundColor;

        imageView.setColorFilter(foregroundColor);
    }

    public static void configureForeground(Context context, View foregroundView){

        if(!instance.delayInit(context).isCustom()){
            return;
        }

        if (foregroundView == null) {
            return;
        }

        foregroundView.setBackgroundColor(instance.delayInit(context).foregroundColor);
    }

    /**
     * alpha (0 to 255) replaces the alpha byte of the foreground color. For example, alpha 128 on
     * 0xFF336699 gives 0x80336699.
     */
    public static void configureForeground(Context context, View foregroundView, int alpha){

        if(!instance.delayInit(context).isCustom()){
            return;
        }

        if (foregroundView == null) {
            return;
        }

        int colorWithAlpha = ColorUtils.setAlphaComponent(instance.delayInit(context).foregroundColor, alpha);

        foregroundView.setBackgroundColor(colorWithAlpha);
    }

    public static void configureBackground(Context context, View backgroundView){

        if(!instance.delayInit(context).isCustom()){
            return;
        }

        if (backgroundView == null) {
            return;
        }

        backgroundView.setBackgroundColor(instance.delayInit(context).backgroundColor);
    }

    /**
     * The view's current background must already be a GradientDrawable. It is recolored in place
     * and then set on the view again.
     */
    public static void configureBackgroundDrawable(Activity activity, View view){

        if(activity == null){
            return;
        }

        if(!instance.delayInit(activity).isCustom()){
            return;
        }

        int foregroundColor = instance.delayInit(activity).foregroundColor;

        GradientDrawable drawable = (GradientDrawable) view.getBackground();

        drawable.setColor(foregroundColor);

        view.setBackground(drawable);
    }

    /**
     * This helper skips the isCustom check, so without a theme the selector uses the stored
     * background color, which is white by default.
     */
    public static void configureList(Context context, ListView listView){

        if (listView == null) {
            return;
        }

        // Replace the default list selector with the theme background color
        listView.setSelector(new ColorDrawable(instance.delayInit(context).backgroundColor));
    }

    /**
     * With a theme, the view is made visible and the cached or decoded logo file is shown. If no
     * bitmap comes back, the view keeps its current image. Any exception is logged with the image
     * view's context instead of being thrown.
     */
    public static void configureLogo(Context context, ImageView imageView) {
        if (null == imageView) {
            return;
        }

        try {
            if (instance.delayInit(context).isCustom()) {
                imageView.setVisibility(View.VISIBLE);
                Bitmap logo = instance.delayInit(context).loadLogo(context);

                if(logo != null){
                    imageView.setImageBitmap(scaleLogo(logo, context));
                }

            } else {
                // Use the bundled logo when there is no theme
                Bitmap themeLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

                if(themeLogo != null){
                    imageView.setImageBitmap(scaleLogo(themeLogo, context));
                }
            }
        } catch (Exception ex) {
            FormsLog.logError(imageView.getContext(), "Theme", "configureLogo", ex);
        }
    }

    /**
     * The order is: validate the identifier, derive both colors, delete the icon file, store and
     * commit, then broadcast. Receivers therefore read the new values. A null entry in colors
     * throws before any file is deleted or anything is stored. logo must be non-null, because its
     * absolute path is always read.
     */
    public static void configure(Context context, String identifier, Vector<Integer> colors, File logo, File icon) throws FormException {

        identifier = identifier != null ? identifier.trim() : null;
        if (TextUtils.isEmpty(identifier)) {
            throw new FormException("Theme.configure requires a non-empty identifier");
        }

        int finalBackgroundColor = backgroundColorFromColorList(colors);
        int finalForegroundColor = foregroundColorFromColorList(colors);

        if (icon != null) {
            if(!icon.delete()){
                FormsLog.logErrorLocally("Theme", "configure", "failed to delete icon image file");
            }
        }

        instance.delayInit(context).configure(identifier, finalBackgroundColor, finalForegroundColor, logo.getAbsolutePath());

        Intent intent = new Intent(ACTION_THEME_CHANGED);
        intent.addCategory(CATEGORY_THEME);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Begins with 0, whose intensity is 0, so any color with a positive intensity replaces it.
     * Only a strictly brighter color wins, so ties keep the earlier color. For red (76245) and
     * blue (29070), red is returned. A null or empty list gives -1, which as a color int is
     * 0xFFFFFFFF, opaque white.
     */
    private static int backgroundColorFromColorList(Vector<Integer> colors) throws FormException {

        int finalBackgroundColor = -1;

        if (colors != null && colors.size() != 0) {
            int lightestColorInt = 0;
            for (Integer color : colors) {
                if (color == null) {
                    throw new FormException("Theme.lightestColor has a null color");
                }
                else if (colorIntensity(lightestColorInt) < colorIntensity(color)) {
                    lightestColorInt = color;
                }
            }

            finalBackgroundColor = lightestColorInt;
        }

        return finalBackgroundColor;
    }

    /**
     * Only a strictly darker color wins, so ties keep the earlier color. A null or empty list
     * gives opaque black.
     */
    private static int foregroundColorFromColorList(Vector<Integer> colors) throws FormException {
        int finalForegroundColor = Color.BLACK;

        if (colors != null && colors.size() != 0) {
            // Color.WHITE is 0xFFFFFFFF. Its RGB channels are all 255, so its intensity is
            // 255000, the maximum, and any darker color replaces it.
            int darkestColorInt = Color.WHITE;
            for (Integer color : colors) {

                // Each color is logged only when verbose logging is enabled for that tag.
                if(Log.isLoggable("DeviceMagicForms", Log.VERBOSE)){
                    Log.v("color ones", String.valueOf(color));
                }

                if (color == null) {
                    throw new FormException("Theme.darkestColor has a null color");
                }
                else if (colorIntensity(darkestColorInt) > colorIntensity(color)) {
                    darkestColorInt = color;
                }
            }

            finalForegroundColor = darkestColorInt;
        }

        return finalForegroundColor;
    }

    /**
     * The broadcast goes out only when a theme existed before the reset and the caller asks for
     * it.
     */
    public static void reset(Context context, boolean sendBroadcast) {
        if (instance.delayInit(context).reset(context) && sendBroadcast) {
            Intent intent = new Intent(ACTION_THEME_CHANGED);
            intent.addCategory(CATEGORY_THEME);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * A blank identifier clears the theme and broadcasts. An identifier that differs from the
     * stored one, ignoring case, queues a PullThemeTask. A matching identifier does nothing. With
     * nothing stored, equalsIgnoreCase against null is false, so any identifier queues a pull.
     */
    public static void update(Context context, String identifier) {
        identifier = identifier != null ? identifier.trim() : null;
        if (TextUtils.isEmpty(identifier)) {
            reset(context, true);
        }
        else if (!identifier.equalsIgnoreCase(instance.delayInit(context).identifier)) {
            FormsApplication.queueServerTask(new PullThemeTask(identifier));
        }
    }

    /**
     * This only ever shows the logo view; it never hides it when no theme is set.
     */
    public static void setLogoAsVisible(Activity activity, ImageView logoView){

        if(activity == null){
            return;
        }

        instance.delayInit(activity);

        if(instance.isCustom()){

            logoView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Tinted with the main_org_text resource color using SRC_ATOP, whether or not a theme is set.
     * supportActionBar must be non-null.
     */
    public static void setUpIndicatorColor(Context context, ActionBar supportActionBar){

        Drawable upArrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_left_grey600_24dp);
        upArrow.setColorFilter(ContextCompat.getColor(context, R.color.main_org_text), PorterDuff.Mode.SRC_ATOP);

        supportActionBar.setHomeAsUpIndicator(upArrow);
    }

    /**
     * A null value means nothing has been loaded yet; delayInit uses that as its signal to load.
     */
    public SharedPreferences preferences;

    public String identifier;
    public int backgroundColor;
    public int foregroundColor;
    public String logoPath;
    /**
     * The decoded logo is cached by loadLogo and dropped by clearLogo.
     */
    public Bitmap logo;

    /**
     * A theme counts as set only when the identifier is non-empty; the colors are not checked.
     */
    public final boolean isCustom() {
        return !TextUtils.isEmpty(identifier);
    }

    /**
     * Deletes the logo file from disk as well as dropping the cached bitmap. A failed delete is
     * only logged, and the path is cleared anyway.
     */
    public final synchronized void clearLogo() {
        logo = null;
        if (!TextUtils.isEmpty(logoPath)) {
            if (!new File(logoPath).delete()) {
                FormsLog.logErrorLocally("Theme", "clearLogo", "Failed to delete logo image file");
            }
        }
        logoPath = null;
    }

    @SuppressWarnings("UnusedReturnValue")
    public final synchronized boolean reset(Context context) {
        boolean doIHaveConfig = !TextUtils.isEmpty(identifier);
        identifier = null;
        backgroundColor = Color.WHITE;
        clearLogo();

        commitPreferences();

        return doIHaveConfig;
    }

    public final synchronized void configure(String identifier, int backgroundColor, int foregroundColor, String logoPath) {
        this.identifier = identifier;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;

        // The old logo is cleared before the new path is assigned, so clearLogo deletes the
        // previous file and not the new one.
        clearLogo();
        this.logoPath = logoPath;

        commitPreferences();
    }

    /**
     * Returns the cached bitmap when there is one and null when no path is stored. Otherwise it
     * decodes the file once and caches the result. BitmapFactory returns null for a file it cannot
     * decode, and a thrown exception is logged, so callers must handle null.
     */
    public final synchronized Bitmap loadLogo(Context context) {
        delayInit(context);
        if (logo != null) {
            return logo;
        }
        else if (TextUtils.isEmpty(logoPath)) {
            return null;
        }

        try {
            logo = BitmapFactory.decodeFile(logoPath);
        }
        catch (Exception ex) {
            FormsLog.logError(context, "Theme", "loadLogo", ex);
        }
        return logo;
    }

    public final synchronized void loadPreferences(Context context) {
        // Without a saved theme, the identifier and logo path are null and the colors default to
        // white and black.
        preferences = context.getSharedPreferences("FormsTheme", Context.MODE_PRIVATE);
        identifier = preferences.getString("Identifier", null);
        backgroundColor = preferences.getInt("BackgroundColor", Color.WHITE);
        foregroundColor = preferences.getInt("ForegroundColor", Color.BLACK);
        logoPath = preferences.getString("LogoPath", null);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; the callers here ignore
     * the result.
     */
    public final synchronized boolean commitPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Identifier", identifier);
        editor.putInt("BackgroundColor", backgroundColor);
        editor.putInt("ForegroundColor", foregroundColor);
        editor.putString("LogoPath", logoPath);
        return editor.commit();
    }

    /**
     * Synchronized, so concurrent first calls load the preferences only once. It returns this so
     * calls can chain.
     */
    public final synchronized Theme delayInit(Context context) {
        if (preferences == null) {
            loadPreferences(context);
        }
        return this;
    }
}
