/*
 * Lets the user pick one or more options for a select-type answer in the form currently being
 * filled in. onCreate reads an answer path from the launching intent, looks it up in the active
 * submission held by FormStore, and finishes at once if any step fails. A SelectOptionsAdapter
 * holds the selection state and backs the list. In single-select mode a tap writes the answer and
 * closes the screen, while in multi-select mode taps only toggle rows in the adapter until the
 * done button commits them. A theme receiver is registered in onResume and unregistered in
 * onPause, so it is live only while the screen is in the foreground.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.SelectAnswer;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.adapters.SelectOptionsAdapter;
import com.britetix.android.forms.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.BitSet;

public class SelectQuestionActivity extends BaseCompatActivity {

    /**
     * The caller must put the answer's path under this key; without it onCreate logs an error and
     * finishes before showing anything.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.presentation.activities.SelectQuestionActivity.answerPath";

    @BindView(R.id.toolbar)
    public Toolbar toolbar;
    @BindView(R.id.clear_fab)
    public FloatingActionButton clearButton;
    @BindView(R.id.submit)
    public FloatingActionButton doneButton;
    /**
     * Set in onCreate from the active submission; every line after the success check may rely on
     * it being non-null.
     */
    public SelectAnswer answer;
    /**
     * In multi-select mode taps change only the adapter's selection state; the answer is not
     * updated until the done button calls updateSelectAnswer.
     */
    public SelectOptionsAdapter adapter;
    /**
     * Non-null only between onResume and onPause.
     */
    public ThemeChangeReceiver themeReceiver;

    public ListView listView;
    public View containerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get info from previous activity
        boolean success = true;
        String answerPath = getIntent().getStringExtra (INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            // should never get here
            FormsLog.logError (this, "SelectQuestionActivity", "parseIntentData", "missing answer path");
            success = false;
        }
        else {
            Submission submission = FormStore.getInstance().getActiveSubmission();
            if (submission == null) {
                // should never get here
                FormsLog.logError (this, "SelectQuestionActivity", "parseIntentData", "no active submission");
                success = false;
            }
            else {
                try {
                    // If the answer at this path is not a SelectAnswer the cast throws, and the
                    // catch below logs it and marks the lookup as failed.
                    this.answer = (SelectAnswer) submission.getAnswer(answerPath);
                } catch (Exception e) {
                    FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData", e);
                    success = false;
                }
            }
        }

        // finish() does not stop onCreate, so the return is needed; otherwise the layout setup
        // below would run with no answer.
        if (!success) {
            finish();
            return;
        }

        Utils.assertTrue(this.answer != null);
        setTitle (answer.getTitle());

        // setup the controls on this activity
        setContentView(R.layout.select_list);
        // Binding must follow setContentView, because the toolbar and buttons it assigns are
        // looked up in the inflated layout.
        ButterKnife.bind(this);
        setToolbar (toolbar);

        this.containerView = findViewById(R.id.SelectListContainerView);

        // On recreation the selections saved by onSaveInstanceState under the same key are handed
        // back to the adapter, so multi-select taps that were not yet committed survive.
        if (savedInstanceState != null) {
            BitSet previousSelections = (BitSet)savedInstanceState.getSerializable ("SelectQuestionActivity.CurrentSelections");
            adapter = new SelectOptionsAdapter (this, answer, previousSelections, findViewById(R.id.loadingPanel));
        }
        else {
            adapter = new SelectOptionsAdapter (this, answer, findViewById(R.id.loadingPanel));
        }

        listView = findViewById(R.id.SelectList);
        listView.setAdapter(adapter);
        // The clicked row's position is passed through adapter.getIndexInAnswer before it is
        // written to the answer, rather than being used directly as the item index.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (answer.getQuestion().isMultiselect()) {
                adapter.toggleItem(position);
            } else {
                // Single-select commits the tapped item straight away and closes, so this mode
                // needs no done button.
                answer.setAnswerItem(adapter.getIndexInAnswer(position), true);
                finish();
            }
        });

        doneButton.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_check).colorRes(android.R.color.white).sizeDp(18));
        clearButton.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_close).colorRes(R.color.active_text).sizeDp(12));

        // Only one of the two buttons is visible. Multi-select shows done, which commits the
        // adapter's selections, and single-select shows clear, which removes any existing answer
        // before closing.
        if (answer.getQuestion().isMultiselect()) {
            clearButton.setVisibility (View.GONE);
            doneButton.setOnClickListener((View view) -> {
                adapter.updateSelectAnswer();
                finish();
            });
        }
        else {
            clearButton.setOnClickListener((View view) -> {
                answer.clearAnswer();
                finish();
            });
            doneButton.setVisibility (View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menuConfig) {

        // The search item is added only for longer lists. For example, a max count of 9 gives no
        // search box and 12 gives one. Both branches return the superclass result.
        if (adapter.getMaxCount() >= 10) {
            getMenuInflater().inflate(R.menu.search_view_menu_item, menuConfig);
            MenuItem searchItem = menuConfig.findItem(R.id.action_search_item);
            SearchView searchViewConfig = (SearchView) MenuItemCompat.getActionView(searchItem);

            // search_src_text is the AppCompat SearchView's inner text field; its text colour is
            // set to white here.
            EditText searchPlate = (EditText) searchViewConfig.findViewById(androidx.appcompat.R.id.search_src_text);
            searchPlate.setTextColor(Color.WHITE);

            searchViewConfig.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The filter follows each keystroke, not submit. An empty or null query clears
                    // both the adapter filter and the list's text filter, and returning false
                    // leaves the SearchView's default handling in place.
                    if (newText != null && newText.length() != 0) {
                        adapter.setFilter(newText);
                        listView.setFilterText(newText);
                    } else {
                        adapter.clearFilter();
                        listView.clearTextFilter();
                    }
                    return false;
                }
            });

            return super.onCreateOptionsMenu(menuConfig);
        } else {
            return super.onCreateOptionsMenu(menuConfig);
        }
    }

    @Override
    public void onPause() {
        // This pairs with the registration in onResume. Nulling the field lets the next onResume
        // create and register a fresh receiver.
        if (themeReceiver != null) {
            BaseActivity.safelyUnregisterLocalReceiver (themeReceiver.activity, themeReceiver);
            themeReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver (this);
            themeReceiver.register();
        }

        updateTheme();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // Saves the adapter's current selections so onCreate can pass them back to a new adapter
        // when the screen is rebuilt.
        savedInstanceState.putSerializable("SelectQuestionActivity.CurrentSelections", adapter.getSelections());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Registered through LocalBroadcastManager, so it receives only theme-changed broadcasts sent
     * inside this app through that manager. On each one it reapplies the theme.
     */
    public class ThemeChangeReceiver extends BroadcastReceiver {
        public SelectQuestionActivity activity;

        public ThemeChangeReceiver(SelectQuestionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("com.britetix.android.forms.CATEGORY_THEME");
            filter.addAction("com.britetix.android.forms.ACTION_THEME_CHANGED");
            LocalBroadcastManager.getInstance (activity).registerReceiver (this, filter);
        }
    }

    /**
     * Reapplies the background and list styling. It is called on every resume and on every theme
     * broadcast.
     */
    public void updateTheme() {
        Theme.configureBackground (this, containerView);
        Theme.configureList(this, listView);
    }
}
