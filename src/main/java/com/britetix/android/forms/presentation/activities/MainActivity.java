/*
 * Runs the main screen. A four-tab bottom bar swaps fragments into the main content area, and a
 * collapsible toolbar search passes queries and filter choices to whichever fragment has set
 * itself as the search listener. Receivers for push notifications, resource downloads and theme
 * changes are created in onCreate or onResume and removed in onDestroy; a push starts an immediate
 * server sync and another two seconds later. An inline FormStoreListener keeps the tab 1 badge and
 * launcher icon count equal to the number of dispatched forms. onResume reopens an active
 * submission or a form named in the launch intent, and if the store is still loading it polls with
 * a timer before starting it.
 */
package com.britetix.android.forms.presentation.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.transition.Explode;
import android.transition.Slide;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.ApplicationState;
import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.FormStoreListener;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.events.BottombarTabChangedEvent;
import com.britetix.android.forms.presentation.events.BusProvider;
import com.britetix.android.forms.presentation.events.DispatchNotificationEvent;
import com.britetix.android.forms.presentation.events.UploadBadgeClearEvent;
import com.britetix.android.forms.presentation.fragments.AllFormFragment;
import com.britetix.android.forms.presentation.fragments.DispatchFormFragment;
import com.britetix.android.forms.presentation.fragments.DraftsFormFragment;
import com.britetix.android.forms.presentation.fragments.SubmissionsFormFragment;
import com.britetix.android.forms.presentation.listeners.OnFormFilterClickedListener;
import com.britetix.android.forms.presentation.listeners.OnFormSearchListener;
import com.britetix.android.forms.presentation.listeners.OnFormStoreRefreshListener;
import com.britetix.android.forms.presentation.listeners.OnResourceUpdatedListener;
import com.britetix.android.forms.presentation.util.LocationsUtil;
import com.britetix.android.forms.presentation.util.SnackBarFactory;
import com.britetix.android.forms.presentation.viewmodels.FormType;
import com.britetix.android.forms.presentation.views.FormFilterView;
import com.britetix.android.forms.util.LabelUtils;
import com.britetix.android.forms.util.SubmissionHistoryCache;
import com.britetix.android.forms.util.Utils;
import com.roughike.bottombar.BottomBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import static com.britetix.android.forms.presentation.activities.BaseActivity.queueOnUiThread;
import static com.britetix.android.forms.presentation.activities.BaseActivity.safelyUnregisterLocalReceiver;

/**
 * FormFilterView reports filter clicks through onFilterOptionClicked, and onRefresh is the refresh
 * callback; both depend on searchQueryListener or syncWithServer below.
 */
public class MainActivity extends BaseCompatActivity implements OnFormFilterClickedListener, OnFormStoreRefreshListener {

    @BindView(R.id.bottomBar)
    public BottomBar bottomBar;

    @BindView(R.id.form_filter)
    public FormFilterView formFilter;

    @BindView(R.id.coordinator)
    public CoordinatorLayout coordinator;

    @BindView(R.id.main_content)
    public FrameLayout mainContent;

    @BindView(R.id.settings_icon)
    public ImageView settingsIcon;

    @BindView(R.id.nav_parent_layout)
    public LinearLayout navParentLayout;

    @BindView(R.id.logo)
    public ImageView logo;

    @BindView(R.id.company)
    public TextView company;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Saved in onCreateOptionsMenu so onPause can collapse the search action; it stays null until
     * the menu has been created.
     */
    public Menu menu;
    public PushNotificationReceiver pushReceiver;
    public ResourceDownloadReceiver resourceDownloadReceiver;
    public ThemeChangeReceiver themeReceiver;
    /**
     * Keys are the autoboxed Integer view ids of the filter options, so looking up an int id from
     * FormFilterView boxes it to the same key; values are FormType constants.
     */
    public HashMap<Object, Object> filterCategories;
    /**
     * Set by a fragment through setSearchQueryListener. It must be set before the search action is
     * expanded or collapsed, because those callbacks call it without a null check.
     */
    public OnFormSearchListener searchQueryListener;

    /**
     * Most callbacks are empty. Only upload-queue removal and dispatch add/remove change badges,
     * and they post view changes through queueOnUiThread so the bottom bar is touched on the UI
     * thread.
     */
    public FormStoreListener formStoreListener = new FormStoreListener() {

        @Override
        public void formAdded(final Form form) {}

        @Override
        public void formUpdated(final Form original, final Form updated) {}

        @Override
        public void formRemoved(final Form form) {}

        @Override
        public void savedSubmissionAdded(final Submission submission) {}

        @Override
        public void savedSubmissionUpdated(final Submission original, final Submission updated) {}

        @Override
        public void savedSubmissionRemoved(final Submission submission) {}

        @Override
        public void uploadQueueSubmissionAdded(final Submission submission) {}

        @Override
        public void uploadQueueSubmissionChanged(final Submission submission) {}

        @Override
        public void uploadQueueSubmissionRemoved(final Submission submission) {
            // Only badge the submissions tab if the submission is in the upload history
            SubmissionHistoryCache historyCache = new SubmissionHistoryCache(MainActivity.this);

            if (historyCache.getSubmissionAllModelById(submission.getIdToServer()) != null) {
                queueOnUiThread(() -> {
                    bottomBar.getTabAtPosition(3).setBadgeCount(1);
                });
            }
        }

        @Override
        public void dispatchAdded(final Form form) {
            // The list is read before posting, so the badge shows the store's dispatched count at
            // the time of the callback; that one size sets both the tab 1 badge and the launcher
            // icon badge.
            final List<Form> dispatched = FormStore.getInstance().getDispatchedForms(formStoreListener);

            BaseActivity.queueOnUiThread(() -> {
                bottomBar.getTabAtPosition(1).setBadgeCount(dispatched.size());

                try {
                    // ShortcutBadger throws ShortcutBadgeException when the device launcher cannot
                    // show a count; it is caught and printed so the tab badge update still stands.
                    ShortcutBadger.applyCountOrThrow(MainActivity.this, dispatched.size());
                } catch (ShortcutBadgeException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void dispatchUpdated(final Form original, final Form updated) {}

        @Override
        public void dispatchRemoved(final Form form) {

            // Recounts after the removal, so with three dispatched forms before and one removed,
            // both badges show 2.
            final List<Form> dispatched = FormStore.getInstance().getDispatchedForms(null);

            BaseActivity.queueOnUiThread(() -> {
                bottomBar.getTabAtPosition(1).setBadgeCount(dispatched.size());

                try {
                    ShortcutBadger.applyCountOrThrow(MainActivity.this, dispatched.size());
                } catch (ShortcutBadgeException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void requiresLocationPermission() {
            // The permission request is delegated to LocationsUtil with this activity as the
            // context.
            LocationsUtil.runLocator(MainActivity.this);
        }
    };

    /**
     * The list is created on first use. Duplicates are not filtered, so a listener added twice is
     * notified twice, and nothing here removes listeners.
     */
    public void addResourceListener(OnResourceUpdatedListener resourceUpdatedListener) {
        if (onResourceUpdatedListenerList == null) {
            onResourceUpdatedListenerList = new ArrayList<>();
        }

        onResourceUpdatedListenerList.add(resourceUpdatedListener);
    }

    /**
     * Otto subscriber, active only between onStart and onStop. Selecting the tab by id fires the
     * tab select listener from onCreate, which replaces the fragment.
     */
    @Subscribe
    public void bottomBarTabChanged(BottombarTabChangedEvent event) {
        BaseActivity.queueOnUiThread(() -> bottomBar.selectTabWithId(event.getTabId()));
    }

    /**
     * Clears the local submission history and moves app state to CANCEL_ASSIGNMENT before starting
     * BaseActivity. CLEAR_TOP finishes any activities stacked above an existing BaseActivity, this
     * one included.
     */
    public void cancelAssignment() {
        SubmissionHistoryCache historyCache = new SubmissionHistoryCache(this);
        historyCache.clear();
        FormsApplication.updateState(ApplicationState.CANCEL_ASSIGNMENT);

        Intent cancelActivity = new Intent(MainActivity.this, BaseActivity.class);
        cancelActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(cancelActivity);
    }

    /**
     * Also called directly from the tab listener, not only through the bus.
     */
    @Subscribe
    public void clearUploadBadge(UploadBadgeClearEvent event) {
        bottomBar.getTabAtPosition(3).removeBadge();
    }

    /**
     * commitAllowingStateLoss lets the replacement commit even after onSaveInstanceState, where
     * commit() would throw; the cost is that the change can be lost if the state is later
     * restored.
     */
    public final void navigateToFragment(Fragment fragment) {
        // If this Activity is finishing, do nothing
        if (isFinishing()) {
            return;
        }

        // Failures of the fragment transaction are ignored
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_content, fragment);

            // Commit the transaction
            ft.commitAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    /**
     * Search results are shown under tab position 0. Switching to it fires the tab listener, which
     * puts an AllFormFragment in place; nothing happens if that tab is already current.
     */
    public void navigateToSearchablePage() {
        final int currentTab = bottomBar.getCurrentTabPosition();
        if (currentTab != 0) {
            bottomBar.selectTabAtPosition(0);
        }
    }

    /**
     * Called on the UI thread from ResourceDownloadReceiver; with no listeners registered the list
     * is still null and the method returns at once.
     */
    public void notifyResourceListeners() {
        if (onResourceUpdatedListenerList == null) {
            return;
        }

        for (OnResourceUpdatedListener listener : onResourceUpdatedListenerList) {
            listener.resourceUpdated();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Every selection builds a new fragment instance, so a fragment's state is not kept across
        // tab switches.
        bottomBar.setOnTabSelectListener(tabId -> {
            switch (tabId) {
                case R.id.all_tab:
                    navigateToFragment(new AllFormFragment());
                    break;

                case R.id.drafts_tab:
                    navigateToFragment(new DraftsFormFragment());
                    break;

                case R.id.submissions_tab:
                    navigateToFragment(new SubmissionsFormFragment());
                    break;

                case R.id.yours_tab:
                    navigateToFragment(new DispatchFormFragment());
                    break;
            }

            // Choosing any tab other than submissions removes the upload badge. For example,
            // selecting drafts clears the badge on tab 3, while selecting submissions leaves it.
            if (tabId != R.id.submissions_tab) {
                clearUploadBadge(new UploadBadgeClearEvent());
            }
        });

        setSupportActionBar(toolbar);

        // These four ids are the only keys; onFilterOptionClicked with any other id passes null to
        // the search listener.
        filterCategories = new HashMap<>();
        filterCategories.put(R.id.all_forms, FormType.All);
        filterCategories.put(R.id.your_forms, FormType.Dispatch);
        filterCategories.put(R.id.draft_forms, FormType.Draft);
        filterCategories.put(R.id.submission_forms, FormType.Upload);

        // The action bar title is blanked; the organisation name goes into the company view on the
        // line after.
        String title = "";
        setTitle(title);

        company.setText(FormsApplication.getOrgName());
        formFilter.setOnFormFilterClickedListener(this);

        Theme.configureSettingsIcon(this, settingsIcon);

        settingsIcon.setOnClickListener(view -> {
            final Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        // The null checks keep a single registration per receiver, because onResume runs right
        // after onCreate and would otherwise register a second instance.
        if (pushReceiver == null) {
            pushReceiver = new PushNotificationReceiver(this);
            pushReceiver.register();
        }

        if (resourceDownloadReceiver == null) {
            resourceDownloadReceiver = new ResourceDownloadReceiver();
            resourceDownloadReceiver.register();
        }

        // The first sync runs without a snackbar; the showToast argument only decides whether the
        // snackbar appears.
        syncWithServer(false);

        // Calculate the number of assignments assigned to this device and set the notification about
        // it in the update text of the bottom bar
        updateTabDispatchNotificationCounter();

        // Window transitions need API 21; builds whose fingerprint contains "generic" skip them.
        if (Build.VERSION.SDK_INT >= 21 && !Build.FINGERPRINT.contains("generic")) {
            Explode explode = new Explode();
            explode.setDuration(600);
            getWindow().setEnterTransition(explode);

            Slide slide = new Slide();
            slide.setDuration(1000);
            getWindow().setReturnTransition(slide);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MainActivity.this.menu = menu;
        // Inflating adds the search item that the expand and collapse listeners below are attached
        // to.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Set the text of menu items
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // Theme configures the menu first; the loop then recolours every item title with a span in
        // menu_item_color over the whole title text.
        Theme.configureMenuItems(this, menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.menu_item_color)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

        // Expanding moves to tab 0, hides the bottom bar, company and logo, shows the filter and
        // tells the listener search is open. Collapsing undoes this, resets the filter to All and
        // removes results. Both return true so the expand or collapse goes ahead.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                navigateToSearchablePage();

                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }

                // Opens search mode and then loads results, in that order, on the listener the
                // current fragment registered.
                searchQueryListener.onFormSearchOpened();
                searchQueryListener.loadFormSearchResults();

                Theme.toggleToolbarBackgroundForSearch(MainActivity.this, getSupportActionBar(), true);
                Theme.toggleNavBackgroundForSearch(MainActivity.this, navParentLayout, true);

                float customTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                if (company != null) {
                    company.setVisibility(View.GONE);
                }

                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }

                if (navParentLayout != null) {
                    // Gives the nav layout a wrap-content height while searching; collapse sets
                    // the same params.
                    navParentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                if (formFilter != null) {
                    formFilter.setVisibility(View.VISIBLE);
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Theme.toggleNavBackgroundForSearch(MainActivity.this, navParentLayout, false);
                Theme.toggleToolbarBackgroundForSearch(MainActivity.this, getSupportActionBar(), false);

                if (bottomBar != null) {
                    bottomBar.setVisibility(View.VISIBLE);
                }

                // The filter goes back to All before the search is closed and results removed, so
                // the fragment returns to its unfiltered list.
                searchQueryListener.onFilterOptionChanged(FormType.All);
                searchQueryListener.onFormSearchClosed();
                searchQueryListener.removeFormSearchResults();

                company.setVisibility(View.VISIBLE);

                // Theme decides how the logo is shown again instead of simply making it visible.
                Theme.setLogoAsVisible(MainActivity.this, logo);

                if (formFilter != null) {
                    formFilter.reset();
                    formFilter.setVisibility(View.GONE);
                }

                if (navParentLayout != null) {
                    navParentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                return true;
            }
        });

        // The action view of action_search is the SearchView declared in main_menu.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Search View
        Theme.configureSearchView(this, searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Non-empty text is forwarded and marked handled. When the user clears the field,
                // the filter resets and the listener returns to All while the action view stays
                // open; only the forwarded case returns true.
                if (!TextUtils.isEmpty(s)) {
                    if (searchQueryListener != null) {
                        searchQueryListener.onFormSearchQuery(s);

                        return true;
                    }
                } else {
                    formFilter.reset();
                    searchQueryListener.onFormSearchClosed();
                    searchQueryListener.onFilterOptionChanged(FormType.All);
                }

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets the SearchView perform its default submit action; queries
                // are already handled as the text changes.
                return false;
            }
        });

        // search_src_text is AppCompat's id for the query field inside SearchView; its typed text
        // is set to white.
        EditText editText = (EditText) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        editText.setTextColor(Color.WHITE);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each receiver is removed and its field set to null. The theme receiver is unregistered with
     * the activity it holds, which is this one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pushReceiver != null) {
            pushReceiver.unregister();
            pushReceiver = null;
        }

        if (themeReceiver != null) {
            safelyUnregisterLocalReceiver(themeReceiver.activity, themeReceiver);
            themeReceiver = null;
        }

        if (resourceDownloadReceiver != null) {
            safelyUnregisterLocalReceiver(MainActivity.this, resourceDownloadReceiver);
            resourceDownloadReceiver = null;
        }
    }

    @Override
    public void onFilterOptionClicked(int id) {
        // The id is boxed and looked up in filterCategories; the FormType found is handed to the
        // current search listener.
        searchQueryListener.onFilterOptionChanged((FormType) filterCategories.get(id));
    }

    @Override
    public void onPause() {
        // Collapsing search before pausing runs the collapse callback, so the bottom bar, company
        // view and filter are restored and the fragment leaves search mode.
        if (menu != null) {
            menu.findItem(R.id.action_search).collapseActionView();
        }

        super.onPause();
    }

    @Override
    public void onRefresh() {
        // The bottom bar is hidden during search, so a refresh makes it visible again before the
        // sync and snackbar.
        bottomBar.setVisibility(View.VISIBLE);
        syncWithServer(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are only set to null in onDestroy, so these checks create them at most once
        // per instance; the theme receiver is first created here, not in onCreate.
        if (pushReceiver == null) {
            pushReceiver = new PushNotificationReceiver(this);
            pushReceiver.register();
        }

        if (resourceDownloadReceiver == null) {
            resourceDownloadReceiver = new ResourceDownloadReceiver();
            resourceDownloadReceiver.register();
        }

        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        FormStore formStore = FormStore.getInstance();

        boolean shouldOpenForm = false;

        // If an active submission exists and is flagged missing, the flag is cleared and nothing
        // reopens. Otherwise the active submission's form is reopened once the store has loaded.
        if (formStore.hasActiveSubmission()) {
            if (FormsApplication.isActiveSubmissionMissing()) {
                FormsApplication.setActiveSubmissionMissingStatus(false);
            } else {
                Submission active = FormStore.getInstance().getActiveSubmission();
                if (active != null) {
                    startAfterLoading(Utils.getFormCompletionIntent(this, active.getForm().getSqlKey()));
                }
            }
        } else {
            // if we're not coming back from a form...

            // Check if we're also being launched into a specific form
            if (!FormStore.getInstance().hasActiveSubmission()) {

                Form form = null;

                Intent intent = getIntent();
                if (intent != null) {
                    // -1 means the launch intent carried no form id.
                    long formId = intent.getLongExtra("com.britetix.android.forms.LaunchArguments.formId", -1);
                    String formNamespace = intent.getStringExtra("com.britetix.android.forms.LaunchArguments.formNamespace");

                    // Make sure we don't try to open this intent again
                    intent.removeExtra("com.britetix.android.forms.LaunchArguments.formId");
                    // The extras are removed before the lookup so a later onResume with the same
                    // intent does not reopen the form.
                    intent.removeExtra("com.britetix.android.forms.LaunchArguments.formNamespace");

                    // look up by id, if we have an id
                    if (formId != -1) {
                        // Id lookup comes first; the namespace is used when there is no id or the
                        // id matches no form. For example, id 42 with no match plus a non-empty
                        // namespace falls through to findFormByNamespace.
                        form = formStore.findFormById(formId);
                    }

                    // else, look up by namespace
                    if (form == null && !TextUtils.isEmpty(formNamespace)) {
                        form = formStore.findFormByNamespace(formNamespace);
                    }
                }

                // if we have a form, open it
                if (form != null) {
                    FormsLog.logInfo(MainActivity.class.getSimpleName(), "opening form '" + form.getTitle() + "' from launch intent");

                    startAfterLoading(Utils.getFormCompletionIntent(this, form.getSqlKey()));

                    shouldOpenForm = true;
                }
            }

            // If, at this point, we haven't yet opened a form, let the user know that we're
            // loading a form (if the form store is loading)
            if (!shouldOpenForm && formStore.isLoading()) {
                // The loading toast only appears when no form is being opened, since
                // startAfterLoading shows its own progress dialog.
                Toast.makeText(this, R.string.forms_store_loading, Toast.LENGTH_SHORT).show();
            }
        }

        // The theme is reapplied on every resume as well as when ThemeChangeReceiver fires.
        updateTheme();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bus registration is paired with onStart and onStop, so the @Subscribe methods receive
        // nothing while the activity is stopped.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        BusProvider.unregister(this);
    }

    /**
     * One push produces a sync with a snackbar now and a silent sync 2000 ms later; each recounts
     * the dispatch badge and posts DispatchNotificationEvent.
     */
    public void pushNotificationReceived() {
        syncWithServer(true);
        syncWithServerDelayed();
    }

    public void setSearchQueryListener(OnFormSearchListener searchQueryListener) {
        this.searchQueryListener = searchQueryListener;
    }

    /**
     * If the store is not loading the intent starts at once. Otherwise a progress dialog shows and
     * a new Timer polls the store every 50 ms until loading ends, then opens the intent.
     */
    public final void startAfterLoading(final Intent intent) {
        FormStore formStore = FormStore.getInstance();

        // If we aren't loading, we can just start the activity
        if (!formStore.isLoading()) {
            startActivity(intent);
        } else {
            // ...else we should wait until it's done and *then* start
            ProgressDialog progressDialog = BaseActivity.showProgressDialog(this, null, getString(R.string.forms_store_loading), true);

            // Poll for completion and start the activity once we're done loading the form
            int checkLoadingEvery = 50;

            // Each call gets its own Timer thread, which the task cancels once loading is done.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new CheckLoadingTimerTask(
                    timer,
                    this,
                    progressDialog,
                    intent), checkLoadingEvery, checkLoadingEvery);
        }
    }

    /**
     * Static, so it holds no hidden reference to MainActivity; the activity and dialog are held
     * weakly so a pending poll does not keep them alive, while the timer is held strongly so the
     * task can cancel it.
     */
    public static class CheckLoadingTimerTask extends TimerTask {
        public final Timer timer;
        public final WeakReference<Activity> activityRef;
        public final WeakReference<Dialog> dialogRef;
        public final Intent intent;

        public CheckLoadingTimerTask(Timer timer, Activity activity, Dialog dialog, Intent intent) {
            this.activityRef = new WeakReference<>(activity);
            this.timer = timer;
            this.dialogRef = new WeakReference<>(dialog);
            this.intent = intent;
        }

        @Override
        public void run() {
            // Runs on the Timer thread every 50 ms; until the store stops loading, each run does
            // nothing.
            if (!FormStore.getInstance().isLoading()) {

                // Cancel the polling to check whether we're done loading
                timer.cancel();

                // Now we know we're done loading, cancel the progress dialog and open the form
                try {
                    // The dialog may already be collected or dismissed; any failure while
                    // cancelling it is logged locally and does not stop the form from opening.
                    Dialog progressDialog = dialogRef.get();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                } catch (Exception e) {
                    FormsLog.logErrorLocally(MainActivity.class.getSimpleName(), "startAfterLoading", e);
                }

                // startActivity is posted to the UI thread, and skipped if the activity has been
                // collected meanwhile.
                queueOnUiThread(() -> {
                    Activity activity = activityRef.get();

                    if (activity != null) {
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Order is snackbar, then store sync, then the dispatch badge recount, then the bus event so
     * subscribers see the latest count.
     */
    public final void syncWithServer(boolean showToast) {
        if (showToast) {
            // Alert user that sync with server is happening.
            SnackBarFactory.createSnackbar(this, coordinator, R.string.forms_list_server_sync_toast).show();
        }

        FormStore.getInstance().syncWithServer();

        // Calculate the number of assignments assigned to this device and set the notification about
        // it in the update text of the bottom bar
        updateTabDispatchNotificationCounter();

        // DispatchNotificationEvent reaches subscribers registered on the shared BusProvider bus.
        BusProvider.getInstance().post(new DispatchNotificationEvent());
    }

    public void syncWithServerDelayed() {
        // The Handler binds to the calling thread's Looper; local broadcasts arrive on the main
        // thread, so this delayed sync runs there too.
        new Handler().postDelayed(() -> {
                syncWithServer(false);
                BusProvider.getInstance().post(new DispatchNotificationEvent());
        }, 2000);
    }

    /**
     * Does the same badge update as the listener's dispatch callbacks but synchronously, so it
     * must run on the UI thread; any badger failure is ignored.
     */
    public final void updateTabDispatchNotificationCounter() {
        List<Form> dispatched = FormStore.getInstance().getDispatchedForms(formStoreListener);
        bottomBar.getTabAtPosition(1).setBadgeCount(dispatched.size());

        try {
            ShortcutBadger.applyCountOrThrow(MainActivity.this, dispatched.size());
        } catch (Exception e) {

        }
    }

    /**
     * Created by addResourceListener; null means no listener has been added yet.
     */
    public List<OnResourceUpdatedListener> onResourceUpdatedListenerList;

    public void updateTheme() {
        // Invalidating the options menu makes onCreateOptionsMenu run again, so menu colours and
        // the search view pick up the new theme.
        invalidateOptionsMenu();

        Theme.configureLogo(this, logo);

        Theme.configureSettingsIcon(this, settingsIcon);

        Theme.configureStatusBarColor(this);

        Theme.configureBottomNavigationBar(this, bottomBar);
    }

    /**
     * An inner class that also keeps an explicit activity field, used by onDestroy to unregister
     * it with the same context it registered with.
     */
    public class ThemeChangeReceiver extends BroadcastReceiver {

        public MainActivity activity;

        public ThemeChangeReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching the filter reapplies the whole theme through updateTheme.
            activity.updateTheme();
        }

        public void register() {
            final IntentFilter filter = new IntentFilter();
            filter.addCategory("com.britetix.android.forms.CATEGORY_THEME");
            // Matches local broadcasts with this action; an intent that carries categories must
            // list only this one to match.
            filter.addAction("com.britetix.android.forms.ACTION_THEME_CHANGED");

            LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
        }
    }

    public class ResourceDownloadReceiver extends BroadcastReceiver {

        public ResourceDownloadReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Listener callbacks go through queueOnUiThread, so fragments update their views on
            // the UI thread.
            queueOnUiThread(() -> {
                notifyResourceListeners();
            });
        }

        public void register() {
            final IntentFilter filter = new IntentFilter();
            filter.addCategory("com.britetix.android.forms.CATEGORY_RESOURCES");
            filter.addAction("com.britetix.android.forms.ACTION_RESOURCE_DOWNLOADED");
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(this, filter);
        }

    }

    public class PushNotificationReceiver extends BroadcastReceiver {

        public MainActivity activity;

        public PushNotificationReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Push handling, registration and removal all go through the same
            // LabelUtils.runOnlyWithOriginalLabel gate, so when it does not run the block, the
            // receiver is neither registered nor reacts.
            LabelUtils.runOnlyWithOriginalLabel(() -> activity.pushNotificationReceived());
        }

        public void register() {
            LabelUtils.runOnlyWithOriginalLabel(() -> {
                final IntentFilter filter = new IntentFilter();
                filter.addCategory("com.britetix.android.forms.CATEGORY_PUSH_NOTIFICATION");
                filter.addAction("com.britetix.android.forms.ACTION_PUSH_RECEIVED");
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
                // through that manager reach it.
                LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
            });
        }

        public void unregister() {
            // The activity that registered the receiver is also used to unregister it, through
            // safelyUnregisterLocalReceiver.
            LabelUtils.runOnlyWithOriginalLabel(() -> safelyUnregisterLocalReceiver(activity, this));
        }
    }

}
