// Stand-in for com.roughike.bottombar.BottomBarTab (not served): one tab of a BottomBar, an icon over a title,
// painted in the colour the bar gives it, with a count badge at its top.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Extends FrameLayout so the badge can sit over the title. The library's own tab extends
 * LinearLayout, so app code that treats this tab or its layout params as LinearLayout ones behaves
 * differently here.
 */
public class BottomBarTab extends FrameLayout {

    private final TextView title;
    private final TextView badge;
    private final Drawable icon;

    BottomBarTab(Context context, int id, int iconRes, String titleText) {
        super(context);
        setId(id);
        float dp = getResources().getDisplayMetrics().density;
        title = new TextView(context);
        title.setText(titleText);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        icon = iconRes == 0 ? null : ContextCompat.getDrawable(context, iconRes).mutate();
        title.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (16 * dp));
        badge.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * dp);
        badge.setBackground(background);
        badge.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * dp), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.leftMargin = (int) (20 * dp);
        params.topMargin = (int) (4 * dp);
        addView(badge, params);
    }

    void setColor(int color) {
        title.setTextColor(color);
        if (icon != null) {
            icon.setTint(color);
        }
    }

    /** Shows the count on the tab; a count of 0 or less hides the badge. */
    public void setBadgeCount(int count) {
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    public void removeBadge() {
        badge.setVisibility(GONE);
    }
}
