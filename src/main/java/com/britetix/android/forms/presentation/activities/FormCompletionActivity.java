/*
 * Runs the filling-in of one Submission. onCreate reuses the store's active submission, or builds
 * one from a form key in the launching Intent, and puts a FormsFragment at the root of a
 * StackedFormsLayout. Sub-forms arrive as local broadcasts: each is pushed onto the stack as a
 * SubFormsFragment and recorded in formStateList. That list is saved in the instance-state Bundle
 * and later rebuilt as stacked fragments or as RepeatQuestionActivity launches. Back pops
 * sub-forms first, then discards an untouched submission or offers save or discard. Saving and
 * upload queueing run on AsyncTasks that hold the activity weakly and finish it on success.
 */
package com.britetix.android.forms.presentation.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.fragments.FormsFragment;
import com.britetix.android.forms.presentation.fragments.SubFormsFragment;
import com.britetix.android.forms.presentation.listeners.ControllersAddedListener;
import com.britetix.android.forms.presentation.listeners.FormProgressViewListener;
import com.britetix.android.forms.presentation.listeners.FormStatusChangedListener;
import com.britetix.android.forms.presentation.listeners.OnFormValidationListener;
import com.britetix.android.forms.presentation.listeners.OnFragmentSavedStateListener;
import com.britetix.android.forms.presentation.listeners.OnFragmentTouchListener;
import com.britetix.android.forms.presentation.listeners.OnSubFormRemovedListener;
import com.britetix.android.forms.presentation.listeners.OnWindowFocusChangedListener;
import com.britetix.android.forms.presentation.tours.FormTour;
import com.britetix.android.forms.presentation.util.KeyboardUtil;
import com.britetix.android.forms.presentation.viewmodels.FormFragmentState;
import com.britetix.android.forms.presentation.viewmodels.FormStateList;
import com.britetix.android.forms.presentation.views.FormProgressCircle;
import com.britetix.android.forms.presentation.views.StackedFormsLayout;
import com.britetix.android.forms.util.KotlinUtils;
import com.britetix.android.forms.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static com.britetix.android.forms.presentation.activities.BaseActivity.safelyUnregisterLocalReceiver;
import static com.britetix.android.forms.presentation.activities.BaseActivity.showProgressDialog;

/**
 * Implements the listener interfaces so fragments and the stacked layout can report touches,
 * sub-form removal, saved question positions, progress-view events and newly built question
 * controllers back to this activity.
 */
public class FormCompletionActivity extends FormTrackingActivity implements OnFragmentTouchListener,
        OnSubFormRemovedListener, OnFragmentSavedStateListener, FormProgressViewListener, ControllersAddedListener {

    /**
     * Long extra read in onCreate; the default of -1 marks it as absent, which logs an error and
     * finishes the activity unless an active submission already exists.
     */
    public static final String INTENT_EXTRA_FORM_SQL_KEY = "com.britetix.android.forms.ui.FormCompletionTabActivity.formSqlKey";
    /**
     * Action that SubFormsBroadcastReceiver registers for; the three keys below name the extras it
     * reads from each broadcast.
     */
    public static final String SUBFORMS_BROADCAST_KEY = "com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.Broadcast";
    public static final String SUBFORMS_INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.answerPath";
    public static final String SUBFORMS_INTENT_EXTRA_ANSWER_TITLE_KEY = "com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.answerTitle";
    public static final String SUBFORMS_INTENT_EXTRA_VALIDATING_KEY = "com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.validating";
    /**
     * Tag looked up by progressViewClosed and submitForm to remove the submission progress
     * fragment when one is attached.
     */
    public static final String TAG_SUBMISSION_FRAGMENT = "com.britetix.android.forms.ui.FormCompletionTabActivity.FormProgressFragment";
    /**
     * Key under which formStateList is parcelled in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    public static final String SUBFORMS_BUNDLE_KEY = "com.britetix.android.forms.ui.FormCompletionTabActivity.SubForms.BundleKey";
    /**
     * Tag used in onCreate to find the existing FormsFragment after recreation instead of building
     * a new one.
     */
    public static final String BUNDLE_FORMS_FRAGMENT_KEY = "com.britetix.android.forms.presentation.activities.FormCompletionActivity.FormsFragment.Bundle";

    @BindView(R.id.stacked_layout)
    public StackedFormsLayout stackedLayout;

    @BindView(R.id.progress_circle)
    public FormProgressCircle progressCircle;

    @BindView(R.id.submission_progress)
    public FrameLayout submissionProgress;

    @BindView(R.id.error_image_layout)
    public LinearLayout errorImageLayout;

    @BindView(R.id.toolbar_title)
    public TextView toolbarTitle;

    /**
     * Save, discard and cancel panel that onBackPressed shows when at least one answer is dirty.
     */
    @BindView(R.id.unsaved_layout)
    public ScrollView unsavedLayout;

    /**
     * Second step after pressing save: the user may save as is or save with the description typed
     * here.
     */
    @BindView(R.id.optional_description_layout)
    public ScrollView optionalDescriptionLayout;

    @BindView(R.id.description_edit_text)
    public EditText optionalDescriptionEditText;

    @BindView(R.id.text_layout)
    public LinearLayout textLayout;

    @BindView(R.id.cancel_action)
    public TextView cancelAction;

    @BindView(R.id.save_button)
    public Button saveButton;

    @BindView(R.id.save_without_button)
    public TextView saveWithoutButton;

    @BindView(R.id.save_with_description_button)
    public TextView saveWithDescriptionButton;

    @BindView(R.id.discard_button)
    public Button discardButton;

    @BindView(R.id.description)
    public TextView description;

    @BindView(R.id.coordinator)
    public CoordinatorLayout coordinator;

    @BindView(R.id.keyboard_close)
    public ImageView keyboardClose;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Every QuestionController reported through controllersAdded; onBackPressed scans their
     * answers to decide whether anything needs saving.
     */
    public Vector<QuestionController> controllers;
    /**
     * Listeners are held weakly so registering does not keep them alive; cleared references are
     * skipped when notifying but never removed from the list.
     */
    public List<WeakReference<OnWindowFocusChangedListener>> onWindowFocusChangedListeners;
    /**
     * One FormFragmentState per open sub-form, in push order. Index 0 is the sub-form at stack
     * position 1, because the root FormsFragment occupies position 0.
     */
    public FormStateList formStateList;
    public List<WeakReference<FormStatusChangedListener>> formStatusChangedListeners;
    /**
     * The submission being edited; onCreate either takes it from the store's active submission or
     * creates it and makes it the active one.
     */
    public Submission submission;
    public OnFormValidationListener validationListener;
    /**
     * Created in onResume. The sub-form receiver is unregistered in onPause, but the theme
     * receiver is unregistered only in onDestroy, so theme changes still reach a paused activity.
     */
    public FormCompletionActivity.SubFormsBroadcastReceiver subFormsBroadcastReceiver;
    public FormCompletionActivity.ThemeChangeReceiver themeReceiver;

    public FormCompletionActivity() {
        // Passes this screen's layout resource to the FormTrackingActivity constructor.
        super(R.layout.activity_forms_completion_tab);
    }

    /**
     * Creates the list lazily, but onCreate assigns a fresh list, so only listeners added after
     * onCreate are kept.
     */
    public void addFormStatusChangedListener(FormStatusChangedListener formStatusChangedListener) {
        if (formStatusChangedListeners == null) {
            formStatusChangedListeners = new ArrayList<>();
        }
        formStatusChangedListeners.add(new WeakReference(formStatusChangedListener));
    }

    public void addWindowFocusChangedListener(OnWindowFocusChangedListener onWindowFocusChangedListener) {
        if (onWindowFocusChangedListeners == null) {
            onWindowFocusChangedListeners = new ArrayList<>();
        }
        onWindowFocusChangedListeners.add(new WeakReference(onWindowFocusChangedListener));
    }

    /**
     * Empties the sub-form states and clears the store's active submission before finishing. The
     * next launch therefore builds a new submission from the intent key instead of resuming this
     * one.
     */
    public void clearActiveSubmissionAndFinish() {
        formStateList.getFormFragmentStates().clear();
        FormStore.getInstance().clearActiveSubmission();
        finish();
    }

    public void configBackgroundColour() {
        // Only phones get the white background; tablets keep whatever the layout defines.
        if (!KotlinUtils.isTablet(this)) {
            coordinator.setBackgroundResource(android.R.color.white);
        }
    }

    /**
     * Appends without de-duplication, so a controller reported twice is scanned twice in
     * onBackPressed.
     */
    @Override
    public void controllersAdded(List<QuestionController> controllers) {
        this.controllers.addAll(controllers);
    }

    public void displaySubFormsTutorial() {
        FormTour.showSubFormsTutorial(toolbar, this);
    }

    /**
     * Forwards touches that land on a fragment's views to the stacked layout, so the layout's own
     * touch handling also sees them.
     */
    @Override
    public void fragmentTouchedEvent(MotionEvent motionEvent) {
        stackedLayout.onTouchEvent(motionEvent);
    }

    public Vector<QuestionController> getControllers() {
        return controllers;
    }

    public FormProgressCircle getProgressCircle() {
        return progressCircle;
    }

    public StackedFormsLayout getStackedLayout() {
        return stackedLayout;
    }

    /**
     * Uses the focused view's window token; when nothing has focus, it creates a throwaway View so
     * there is still a view to take a token from.
     */
    @OnClick(R.id.keyboard_close)
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Calls formStatusModified on every listener still reachable; listeners already collected are
     * passed over silently.
     */
    public void notifyFormStatusChangedListeners() {
        if (formStatusChangedListeners != null) {
            for (WeakReference<FormStatusChangedListener> ref : formStatusChangedListeners) {
                if (ref.get() != null) {
                    ref.get().formStatusModified();
                }
            }
        }
    }

    /**
     * Hides the keyboard first, then handles three cases. If sub-forms are stacked, it pops the
     * top one: with a count of 3 it removes index 2. Otherwise, an untouched submission is
     * discarded at once. A touched one cycles through the save panels instead of leaving.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();
        if (stackedLayout.getFormCount() > 1) {
            stackedLayout.removeFormByIndex(stackedLayout.getFormCount() - 1);
        } else {
            // Checks every controller without breaking early; a single dirty answer is enough to
            // require the save or discard choice.
            Boolean hasUsedForm = false;
            for (QuestionController qc : controllers) {
                if (qc.getAnswer().isDirty()) hasUsedForm = true;
            }
            // With nothing entered there is nothing to keep, so answer files are discarded and the
            // activity finishes without a prompt; with a null submission the press does nothing.
            if (!hasUsedForm) {
                if (submission != null) {
                    submission.discardAnswerFiles();
                    clearActiveSubmissionAndFinish();
                }
            } else {
                // A back press closes whichever panel is open, checking the description panel
                // before the unsaved panel, and only opens the unsaved panel when neither is
                // showing. Leaving with dirty answers therefore goes through save or discard.
                if (optionalDescriptionLayout.getVisibility() == View.VISIBLE) {
                    optionalDescriptionLayout.setVisibility(View.GONE);
                } else if (unsavedLayout.getVisibility() == View.VISIBLE) {
                    unsavedLayout.setVisibility(View.GONE);
                } else {
                    // Themes the panel and its two buttons each time it is shown, so a theme
                    // change since the last showing is picked up.
                    Theme.configureForeground(this, unsavedLayout, 235);
                    Theme.configureTextView(this, saveButton);
                    Theme.configureTextView(this, discardButton);
                    unsavedLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Recomputes the stack transformer's overlay factor before repositioning the forms, so the new
     * positions use the factor for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        stackedLayout.getStackTransformer().updateOverlayFactor();
        stackedLayout.updateFormPositions();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come first; every view reference used below is null until this call.
        ButterKnife.bind(this);

        setToolbar(toolbar);

        // Wires the removal listener and activity reference before any form is added, so the first
        // addForm already has them.
        stackedLayout.setSubFormRemovedListener(this);
        stackedLayout.setActivity(this);
        // Fresh containers for this instance; onRestoreInstanceState later replaces formStateList
        // with the saved one.
        formStateList = new FormStateList();
        formStatusChangedListeners = new ArrayList<>();
        controllers = new Vector<>();

        // Reusing the store's active submission keeps entered answers across recreation; the form
        // key in the Intent is read only when no submission is active.
        if (FormStore.getInstance().getActiveSubmission() != null) {
            submission = FormStore.getInstance().getActiveSubmission();
        } else {
            Boolean success = true;

            long formSqlKey = getIntent().getLongExtra(INTENT_EXTRA_FORM_SQL_KEY, -1);
            if (formSqlKey == -1) {
                success = false;
                FormsLog.logError(this, "FormCompletionActivity", "parseIntentData",
                        "neither form or submission SQL key supplied");
            } else {
                try {
                    Form form = FormStore.getInstance().getForm(formSqlKey);
                    // The new submission becomes the store's active one, so a recreated activity
                    // finds it at the check above.
                    submission = new Submission(form, FormCompletionActivity.this, true, null);
                    FormStore.getInstance().setActiveSubmission(submission);
                } catch (Exception e) {
                    success = false;
                    FormsLog.logError(this, "FormCompletionTabActivity", "parseIntentData", e);
                }
            }

            // On any failure the application's missing-submission status is set and the activity
            // finishes. The return skips the view setup below, which would dereference a null
            // submission.
            if (!success) {
                FormsApplication.setActiveSubmissionMissingStatus(true);
                finish();
                return;
            }
        }

        setToolbarTitle(submission.getForm().getTitle());
        stackedLayout.setFragmentManager(getSupportFragmentManager());

        FormsFragment fragment;
        // After recreation the fragment manager has already restored the FormsFragment, so it is
        // looked up by tag rather than added a second time.
        if (savedInstanceState != null) {
            fragment = (FormsFragment) getSupportFragmentManager().findFragmentByTag(BUNDLE_FORMS_FRAGMENT_KEY);
        } else {
            fragment = new FormsFragment();
        }

        // The root form goes onto the stack with false; sub-forms pushed by the broadcast receiver
        // pass true.
        stackedLayout.addForm(fragment, false);
        setupUnsavedView();
        configBackgroundColour();
    }

    /**
     * Unregisters through the receiver's own activity reference and nulls the field, so a repeated
     * call skips the work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(themeReceiver != null) {
            safelyUnregisterLocalReceiver(themeReceiver.activity, themeReceiver);
            themeReceiver = null;
        }
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops sub-form broadcasts while paused; nulling the
        // field makes onResume register a new receiver.
        if (subFormsBroadcastReceiver != null) {
            safelyUnregisterLocalReceiver(subFormsBroadcastReceiver.activity, subFormsBroadcastReceiver);
            subFormsBroadcastReceiver = null;
        }
        super.onPause();
    }

    /**
     * Runs after onCreate and swaps in the saved sub-form list, then recreates the open sub-forms,
     * either as fragments on the stack or as separate activities, depending on stacked mode.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        formStateList = savedInstanceState.getParcelable(SUBFORMS_BUNDLE_KEY);
        if(stackedLayout != null) {
            stackedLayout.setFragmentManager(getSupportFragmentManager());
        }
        if (KotlinUtils.isStackedMode(this)) {
            List<Fragment> formList = new ArrayList<>();
            // Each rebuilt fragment gets the same argument keys the broadcast receiver uses, plus
            // the question title recorded by onSavedState when one exists.
            for (FormFragmentState state : formStateList.getFormFragmentStates()) {
                Fragment fragment = new SubFormsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("com.britetix.android.forms.ui.SubFormsFragment.answerPath", state.getAnswerKey());
                bundle.putString("com.britetix.android.forms.ui.SubFormsFragment.answerTitle", state.getTitle());
                bundle.putBoolean("com.britetix.android.forms.ui.SubFormsFragment.validating", state.getValidating());
                if(!TextUtils.isEmpty(state.getQuestionToMakeVisible())) bundle.putString(
                        "com.britetix.android.forms.ui.SubFormsFragment.questionVisibleTitle",
                        state.getQuestionToMakeVisible());
                fragment.setArguments(bundle);
                formList.add(fragment);
            }
            // Adds the fragments in one call and only when there are any; listeners are notified
            // in both cases.
            if(!formList.isEmpty()) stackedLayout.addAllForms(formList);
            notifyFormStatusChangedListeners();
        } else {
            // The array is allocated on the first iteration and sized to the whole list, so it
            // stays null, and nothing is launched, when no sub-forms were open.
            Intent[] subFormsIntents = null;
            for (FormFragmentState state : formStateList.getFormFragmentStates()) {
                if (subFormsIntents == null) {
                    subFormsIntents = new Intent[formStateList.getFormFragmentStates().size()];
                }
                Intent subFormsIntent = new Intent(this, RepeatQuestionActivity.class);
                subFormsIntent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerPath",
                        state.getAnswerKey());
                subFormsIntent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle",
                        state.getTitle());
                subFormsIntent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.validating",
                        state.getValidating());
                if(!TextUtils.isEmpty(state.getQuestionToMakeVisible()))
                    subFormsIntent.putExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.question",
                            state.getQuestionToMakeVisible());
                // Each intent is placed at its state's position in the list. startActivities then
                // launches them as a stack, with the last saved sub-form on top.
                subFormsIntents[formStateList.getFormFragmentStates().indexOf(state)] = subFormsIntent;
            }

            if (subFormsIntents != null) {
                startActivities(subFormsIntents);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sub-form receiver is recreated on every resume because onPause nulls it; the theme
        // receiver is created once and lives until onDestroy.
        if (subFormsBroadcastReceiver == null) {
            subFormsBroadcastReceiver = new FormCompletionActivity.SubFormsBroadcastReceiver(this);
            subFormsBroadcastReceiver.register();
        }

        if (themeReceiver == null) {
            themeReceiver = new FormCompletionActivity.ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Re-lays out the stacked forms and reapplies the theme colours each time the activity
        // returns to the foreground.
        if(stackedLayout != null) {
            stackedLayout.updateFormPositions();
        }

        updateTheme();

        KeyboardUtil.registerFormKeyboardIconObserver(FormCompletionActivity.this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parcels the sub-form states, including any question titles from onSavedState, so
        // onRestoreInstanceState can rebuild the same stack.
        outState.putParcelable(SUBFORMS_BUNDLE_KEY, formStateList);
    }

    /**
     * Records the question title on the first state whose answer key matches; a rebuilt sub-form
     * receives it as the question to make visible. Unknown keys are ignored.
     */
    @Override
    public void onSavedState(String answerKey, String questionTitle) {
        for (FormFragmentState state : formStateList.getFormFragmentStates()) {
            if (state.getAnswerKey().equals(answerKey)) {
                state.setQuestionToMakeVisible(questionTitle);
                formStateList.getFormFragmentStates().set(formStateList.getFormFragmentStates().indexOf(state), state);
                break;
            }
        }
    }

    /**
     * Passes the focus change to each still-reachable registered listener after the superclass has
     * handled it.
     */
    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        if (onWindowFocusChangedListeners != null) {
            for (WeakReference<OnWindowFocusChangedListener> ref : onWindowFocusChangedListeners) {
                if (ref.get() != null) {
                    ref.get().onWindowFocusChanged(b);
                }
            }
        }
    }

    /**
     * Removes the submission progress fragment if it is attached. commitAllowingStateLoss lets the
     * removal go through even after instance state has been saved.
     */
    @Override
    public void progressViewClosed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_SUBMISSION_FRAGMENT);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Delegates to the stacked layout, which in turn reports the removal through subFormRemoved.
     */
    public void removeSubForm(Fragment fragment) {
        stackedLayout.removeSubFormByFragment(fragment);
    }

    public void setToolbarTitle(String formTitle) {
        if (toolbarTitle != null) toolbarTitle.setText(formTitle);
    }

    public void setValidationListener(OnFormValidationListener validationListener) {
        this.validationListener = validationListener;
    }

    /**
     * Installs the panel handlers. Pressing save swaps the unsaved panel for the description panel
     * and re-sets both inner save handlers each time. The description field is prefilled from the
     * submission.
     */
    public void setupUnsavedView() {
        saveButton.setOnClickListener(aButton -> {
            unsavedLayout.setVisibility(View.GONE);
            optionalDescriptionLayout.setVisibility(View.VISIBLE);

            // Saves the submission with whatever description it already holds.
            saveWithoutButton.setOnClickListener(button -> {
                (new SaveSubmissionTask(submission, FormCompletionActivity.this)).execute();
                optionalDescriptionLayout.setVisibility(View.GONE);
            });

            optionalDescriptionEditText.setText(submission.getDescription());

            // Copies the typed text into the submission before the save task reads it.
            saveWithDescriptionButton.setOnClickListener(button -> {
                submission.setDescription(optionalDescriptionEditText.getText().toString());
                (new SaveSubmissionTask(submission, FormCompletionActivity.this)).execute();
                optionalDescriptionLayout.setVisibility(View.GONE);
            });
        });

        // Discards answer files and finishes only when a submission exists; otherwise the button
        // does nothing.
        discardButton.setOnClickListener(aButton -> {
            if (submission != null) {
                submission.discardAnswerFiles();
                clearActiveSubmissionAndFinish();
            }
        });

        cancelAction.setOnClickListener(button -> unsavedLayout.setVisibility(View.GONE));
    }

    /**
     * Logs the error and offers two choices: abandoning clears the active submission and finishes,
     * while going back only dismisses the dialog and leaves the submission active for another
     * attempt.
     */
    public void showSaveFailure(FormException e) {
        FormsLog.logError(this, "FormCompletionActivity", "showSaveFailure", e);
        AlertDialog.Builder alertBuilder = Utils.getAlertDialogBuilder(this);
        alertBuilder.setTitle(R.string.form_completion_save_error_title);
        alertBuilder.setMessage(R.string.form_completion_save_error_message);
        alertBuilder.setPositiveButton(R.string.form_completion_abandon, (dialog, which) -> clearActiveSubmissionAndFinish());
        alertBuilder.setNegativeButton(R.string.form_completion_go_back, (dialog, which) -> {
            // Dismisses the dialog. Nothing to do here
        });
        alertBuilder.show();
    }

    /**
     * Returns the dialog that SaveSubmissionTask stores and later dismisses; the result may be
     * null.
     */
    @Nullable
    public ProgressDialog showSaveProgressDialog() {
        return showProgressDialog(
                this,
                getResources().getText(R.string.form_completion_save_progress_title),
                getResources().getText(R.string.form_completion_save_progress_message),
                true,
                false
        );
    }

    /**
     * Mirrors showSaveFailure with submit-specific texts; going back keeps the submission active
     * so the user can fix it and retry.
     */
    public void showUploadQueueFailure(FormException e) {
        FormsLog.logError(this, "FormCompletionTabActivity", "showUploadQueueFailure", e);
        AlertDialog.Builder alertBuilder = Utils.getAlertDialogBuilder(this);
        alertBuilder.setTitle(R.string.form_completion_submit_error_title);
        alertBuilder.setMessage(R.string.form_completion_submit_error_message);
        alertBuilder.setPositiveButton(R.string.form_completion_abandon, (dialog, which) -> clearActiveSubmissionAndFinish());
        alertBuilder.setNegativeButton(R.string.form_completion_go_back, (dialog, which) -> {
            // Dismisses the dialog. Nothing to do here
        });
        alertBuilder.show();
    }

    /**
     * Returns the dialog that QueueSubmissionUploadTask stores and dismisses in onPostExecute.
     */
    public ProgressDialog showUploadQueueProgressDialog() {
        return showProgressDialog(
                this,
                getResources().getText(R.string.form_completion_submit_progress_title),
                getResources().getText(R.string.form_completion_submit_progress_message),
                true,
                false
        );
    }

    /**
     * Position is a stack index with the root at 0, so the matching state sits at position - 1;
     * removing stack position 2 drops state index 1. The transformer then takes the current form
     * count before the forms are repositioned.
     */
    @Override
    public void subFormRemoved(int position) {
        formStateList.getFormFragmentStates().remove(position - 1);
        notifyFormStatusChangedListeners();
        stackedLayout.getStackTransformer().setNumberOfStacked(stackedLayout.getFormCount());
        stackedLayout.updateFormPositions();
    }

    /**
     * Removes the progress fragment first, then validates. A valid submission is queued for
     * upload; an invalid one gets a dialog whose go-back button asks the validation listener to
     * validate the form.
     */
    @Override
    public void submitForm() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_SUBMISSION_FRAGMENT);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        if (submission.validate()) {
            (new QueueSubmissionUploadTask(submission, FormCompletionActivity.this)).execute();
        } else {
            AlertDialog.Builder alertBuilder = Utils.getAlertDialogBuilder(this);
            alertBuilder.setTitle(R.string.form_completion_validation_error_title);
            alertBuilder.setMessage(R.string.form_completion_validation_error_message);
            alertBuilder.setNegativeButton(R.string.form_completion_go_back, (dialog, which) ->
                    validationListener.validateForm());
            alertBuilder.show();
        }
    }

    /**
     * Applies the current theme to the progress circle and the action bar's up indicator; called
     * from onResume and from ThemeChangeReceiver.
     */
    public void updateTheme() {
        Theme.configureProgressCircle(this, progressCircle);
        Theme.setUpIndicatorColor(this, getSupportActionBar());
    }

    /**
     * Static, and holding the activity only weakly, so the running task does not keep a finished
     * activity alive. The dialog is shown on the main thread before the work and dismissed after
     * it; if the activity is gone, only the dismissal happens.
     */
    public static class QueueSubmissionUploadTask extends AsyncTask<Void, Void, FormException> {

        @NonNull
        public final Submission submission;
        @NonNull
        public final WeakReference<FormCompletionActivity> activityRef;
        @Nullable
        public ProgressDialog dialog;

        public QueueSubmissionUploadTask(@NonNull Submission submission, @NonNull FormCompletionActivity activity) {
            this.submission = submission;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public FormException doInBackground(Void... params) {
            // The exception is returned rather than thrown, so onPostExecute can report it on the
            // main thread; null means the submission was queued.
            FormException error = null;
            try {
                FormStore.getInstance().queueForUpload(submission);
            } catch (FormException e) {
                error = e;
            }

            return error;
        }

        @Override
        public void onPostExecute(FormException e) {
            // Dismisses and clears the dialog before acting on the result, whether or not the
            // activity still exists.
            BaseActivity.dismissDialog(dialog, "FormCompletionActivity.QueueSubmissionUploadTask", "onPostExecute");
            dialog = null;

            FormCompletionActivity activity = activityRef.get();
            if (e == null) {
                if (activity != null) activity.clearActiveSubmissionAndFinish();
            } else {
                if (activity != null) activity.showUploadQueueFailure(e);
            }
        }

        @Override
        public void onPreExecute() {
            FormCompletionActivity activity = activityRef.get();
            if (activity != null) dialog = activity.showUploadQueueProgressDialog();
        }

    }

    /**
     * Same pattern as QueueSubmissionUploadTask, but it saves the submission instead of queueing
     * it, and reports failure through showSaveFailure.
     */
    public static class SaveSubmissionTask extends AsyncTask<Void, Void, FormException> {
        @NonNull
        public final Submission submission;
        @NonNull
        public final WeakReference<FormCompletionActivity> activityRef;
        @Nullable
        public ProgressDialog dialog;

        public SaveSubmissionTask(@NonNull Submission submission, @NonNull FormCompletionActivity activity) {
            this.submission = submission;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public FormException doInBackground(Void... params) {
            // Null on success; a FormException from saveSubmission is captured and handed to
            // onPostExecute.
            FormException error = null;

            try {
                FormStore.getInstance().saveSubmission(submission);
            } catch (FormException e) {
                error = e;
            }

            return error;
        }

        @Override
        public void onPostExecute(FormException e) {
            BaseActivity.dismissDialog(dialog, "FormCompletionActivity.SaveSubmissionTask", "onPostExecute");
            dialog = null;

            FormCompletionActivity activity = activityRef.get();
            if (e == null) {
                if (activity != null) activity.clearActiveSubmissionAndFinish();
            } else {
                if (activity != null) activity.showSaveFailure(e);
            }
        }

        @Override
        public void onPreExecute() {
            FormCompletionActivity activity = activityRef.get();
            if (activity != null) dialog = activity.showSaveProgressDialog();
        }

    }

    /**
     * Inner, non-static class, so onReceive can reach the enclosing activity's stacked layout and
     * formStateList directly.
     */
    public class SubFormsBroadcastReceiver extends BroadcastReceiver {

        /**
         * Used both to register with LocalBroadcastManager and by onPause to unregister.
         */
        public Activity activity;

        public SubFormsBroadcastReceiver(Activity activity) {
            this.activity = activity;
        }

        /**
         * Shows the sub-forms tutorial, then builds a SubFormsFragment from the broadcast's
         * extras. A missing validating extra defaults to false.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            displaySubFormsTutorial();
            String answerKey = intent.getStringExtra(SUBFORMS_INTENT_EXTRA_ANSWER_PATH_KEY);
            String answerTitle = intent.getStringExtra(SUBFORMS_INTENT_EXTRA_ANSWER_TITLE_KEY);
            boolean isValidating = intent.getBooleanExtra(SUBFORMS_INTENT_EXTRA_VALIDATING_KEY, false);

            Fragment fragment = new SubFormsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("com.britetix.android.forms.ui.SubFormsFragment.answerPath", answerKey);
            bundle.putString("com.britetix.android.forms.ui.SubFormsFragment.answerTitle", answerTitle);
            bundle.putBoolean("com.britetix.android.forms.ui.SubFormsFragment.validating", isValidating);
            fragment.setArguments(bundle);

            // The state is appended in the same order the fragment is pushed, which keeps state
            // indexes aligned with stack positions minus one for subFormRemoved.
            formStateList.getFormFragmentStates().add(
                    new FormFragmentState(
                            answerTitle,
                            isValidating,
                            answerKey
                    ));

            // The state is recorded even when the layout is null, so it is still saved and can be
            // rebuilt on restore.
            if(stackedLayout != null) stackedLayout.addForm(fragment, true);

            notifyFormStatusChangedListeners();
        }

        /**
         * Registers through LocalBroadcastManager for the single sub-forms action, so only
         * broadcasts sent within this app process are delivered.
         */
        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SUBFORMS_BROADCAST_KEY);
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter);
        }

    }

    /**
     * Refreshes the activity's theme colours whenever a theme-change broadcast arrives, using the
     * activity passed in at construction.
     */
    public class ThemeChangeReceiver extends BroadcastReceiver {
        public FormCompletionActivity activity;

        public ThemeChangeReceiver(FormCompletionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            // Under IntentFilter matching, an intent with no categories still matches this filter,
            // while one carrying any other category does not.
            intentFilter.addCategory("com.britetix.android.forms.CATEGORY_THEME");
            intentFilter.addAction("com.britetix.android.forms.ACTION_THEME_CHANGED");
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter);
        }
    }

}
