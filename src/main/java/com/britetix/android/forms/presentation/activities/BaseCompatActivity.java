/*
 * Base for the app's activities: it reports orientation-change state to the application and sets
 * up the support toolbar. A retained-instance request during teardown marks an orientation change,
 * and the next window focus change clears the mark. setToolbar installs the toolbar with a title
 * and an up button, and applies a secondary background except for a listed set of activities. The
 * home button maps to back navigation, and two helpers recolour the up arrow.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.ContentView;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.Theme;

/**
 * The base Activity that sets up the toolbar and tracks orientation changes.
 *
 */
public class BaseCompatActivity extends AppCompatActivity {

    public BaseCompatActivity() {
    }

    @ContentView
    public BaseCompatActivity(@LayoutRes int layoutId) {
        super(layoutId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Any focus change, including the first one after recreation, clears the flag raised in
        // onRetainCustomNonConfigurationInstance.
        FormsApplication.setOrientationChanged(false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs while the activity is torn down for a configuration change, so the flag is raised
        // before the new instance gains focus.
        FormsApplication.setOrientationChanged(true);

        return super.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch(id) {
            // The toolbar's up button behaves like the back button instead of navigating to a
            // parent.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called with a bound toolbar. The action bar is used without a null check right after
     * setSupportActionBar installs it.
     */
    public void setToolbar(Toolbar toolbar){
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //These activities keep the default toolbar background
        if(!(this instanceof AssignmentPendingActivity || this instanceof AssignmentRequestActivity ||
                this instanceof AssignmentWithSsoRequestActivity ||  this instanceof MainActivity ||
                this  instanceof FormCompletionActivity || this instanceof RepeatQuestionActivity)) {
            Theme.configureSecondaryToolbarBackground(this, getSupportActionBar());
        }
        // The status bar colour is applied for every activity, including those that keep the
        // default toolbar background.
        Theme.configureStatusBarColor(this);
    }

    /**
     * Tints the standard back arrow with a colour int using SRC_IN. The resource variant below
     * resolves the colour first and uses SRC_ATOP instead.
     */
    public void setToolbarBackButtonColorInt(@ColorInt int color , Context context) {
        Drawable upArrow = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    public void setToolbarBackButtonColorResource(@ColorRes int res, Context context) {
        Drawable upArrow = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        // Needs an action bar already installed, normally through setToolbar, because
        // getSupportActionBar is used unchecked.
        upArrow.setColorFilter(ContextCompat.getColor(context, res), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }
}
