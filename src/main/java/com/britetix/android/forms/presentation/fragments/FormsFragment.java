/*
 * Shows one form submission as a scrolling list of question views inside a card, keeps a progress
 * circle and validation state current, and opens a progress panel when submit is tapped. onCreate
 * takes the store's active submission or builds one from the form key in the activity intent, and
 * finishes the activity if neither works. onViewCreated then sizes the card for phone or tablet
 * and creates one controller and view per answer: directly when there are fewer than 25 answers,
 * otherwise through AddQuestionsTask, which onResume starts. Each answer reports edits to
 * answerChanged, which refreshes completion and appearance and, once validateForm has run,
 * schedules a revalidation on the handler. The controllers list is shared by all these paths;
 * onDestroy sets it to null, and the callbacks check for null before using it.
 */
package com.britetix.android.forms.presentation.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistryOwner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.presentation.activities.FormCompletionActivity;
import com.britetix.android.forms.presentation.activities.FormTrackingActivity;
import com.britetix.android.forms.presentation.listeners.ControllersAddedListener;
import com.britetix.android.forms.presentation.listeners.FormStatusChangedListener;
import com.britetix.android.forms.presentation.listeners.OnFormValidationListener;
import com.britetix.android.forms.presentation.viewmodels.FormCompletion;
import com.britetix.android.forms.presentation.views.FormScrollView;
import com.britetix.android.forms.presentation.views.StackedFormsLayout;
import com.britetix.android.forms.util.KotlinUtils;
import com.britetix.android.forms.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FormsFragment extends QuestionsFragment implements
        AnswerListener, OnFormValidationListener, FormStatusChangedListener {

    /**
     * Intent extra holding the stored form key that onCreate reads when no submission is active; a
     * missing extra reads as -1.
     */
    public static final String INTENT_EXTRA_FORM_SQL_KEY =
            "com.britetix.android.forms.presentation.activities.FormCompletionActivity.formSqlKey";

    /**
     * Told the full controller list once every question view exists, either at the end of
     * onViewCreated or in AddQuestionsTask.onPostExecute; onAttach sets it to the host activity.
     */
    public ControllersAddedListener controllersAddedListener;

    // true if we're in the update validations loop
    public boolean validating;
    // true if we're adding an update validations request to the UI queue
    public boolean validationUpdateQueued;
    // handler for placing stuff on the UI thread
    public Handler handler;
    /**
     * Host activity saved in onAttach; used for the stacked forms layout and for the portrait card
     * width.
     */
    public FormCompletionActivity activity;

    /**
     * Set in onCreate and cleared in onDestroy; stays null when onCreate could not find or build a
     * submission, which onViewCreated checks before building questions.
     */
    @Nullable
    public Submission submission;
    @BindView(R.id.submit)
    public FloatingActionButton submit;
    @BindView(R.id.card_view)
    public CardView cardView;
    @BindView(R.id.fragment_layout)
    public FrameLayout fragmentLayout;
    @BindView(R.id.form_padding)
    public LinearLayout formPadding;
    @BindView(R.id.footer_logo)
    public ImageView footerLogo;

    /**
     * Non-null only from onViewCreated until the task finishes or onDestroy runs; the task polls
     * this field and stops its work once it is null.
     */
    @Nullable
    public AddQuestionsTask addQuestionsTask;
    /**
     * Kept so onDestroyView can release the view fields bound in onViewCreated.
     */
    @Nullable
    public Unbinder viewBinding;

    public FormsFragment() {
        super(R.layout.fragment_forms);
    }

    /**
     * Each change is handled later on the UI thread. Several changes within 40 ms cause only one
     * revalidation, because validationUpdateQueued stays true until the posted runnable runs and
     * clears it.
     */
    public void answerChanged(@NonNull Answer answer) {
        BaseActivity.queueOnUiThread(() -> {
            // if the fragment has been destroyed, don't bother updating validation or the UI
            if (controllers == null) {
                return;
            }
            calculateFormCompleteness();

            for (QuestionController controller : controllers) {
                if (controller.isAttachedToView()) {
                    controller.updateAppearance(controller.requireView());
                }
            }
            // only queue up a validation update if we've validated the values at least once
            // (if we've already queued one, don't bother)
            if (validating && !validationUpdateQueued) {
                // postDelayed returns false when the runnable could not be queued, so the flag
                // stays false and the next change tries again.
                validationUpdateQueued = handler.postDelayed(() -> {
                    validationUpdateQueued = false;
                    updateValidation(false);
                }, 40);
            }
        });
    }

    /**
     * Sums total and completed question counts over all controllers and shows the percentage,
     * truncated: 3 of 8 gives 37.5, shown as 37. With no questions 0.0/0.0 is NaN, which the int
     * cast turns into 0. Needs a non-null controllers list and a FormCompletionActivity host.
     */
    public void calculateFormCompleteness() {
        double total = 0;
        double completed = 0;
        for (QuestionController qc : controllers) {
            total += qc.getAnswer().getFormCompletion().getTotalQuestions();
            completed += qc.getAnswer().getFormCompletion().getQuestionsCompleted();
        }
        ((FormCompletionActivity) getActivity()).getProgressCircle().setProgress((int) (completed / total * 100));
    }

    /**
     * Called when the stacked forms change; inner scrolling is switched off while the stack
     * reports this form as inactive.
     */
    @Override
    public void formStatusModified() {
        StackedFormsLayout stackedFormsLayout = activity.getStackedLayout();
        if(scrollView != null && stackedFormsLayout != null) {
            scrollView.setScrollingEnabled(!stackedFormsLayout.isFormInActive(this));
        }
    }

    /**
     * Same sums as calculateFormCompleteness, returned as whole counts for the progress panel
     * opened by the submit button.
     */
    public FormCompletion getFormCompletionForForm() {
        int questions = 0;
        int answered = 0;
        for (QuestionController qc : controllers) {
            FormCompletion completion = qc.getAnswer().getFormCompletion();
            questions += completion.getTotalQuestions();
            answered += completion.getQuestionsCompleted();
        }
        return new FormCompletion(questions, answered);
    }

    /**
     * The context must be a FormCompletionActivity, otherwise the cast throws. The activity
     * becomes the controllers-added, validation and status listener target for this fragment.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        final FormCompletionActivity activity = (FormCompletionActivity) context;
        setControllersAddedListener(activity);
        activity.setValidationListener(this);
        activity.addFormStatusChangedListener(this);
        this.activity = activity;
    }

    /**
     * Acts only on tablets with a live view. Landscape fixes the card at 800 dp; portrait uses
     * getCardWidth(100, activity); any other orientation value keeps the current size but still
     * repositions the stack.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks orientation and sets the width of the cardview
        if (KotlinUtils.isTablet(requireContext()) && getView() != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        Utils.dpToPx(800, getContext()),
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                cardView.setLayoutParams(params);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        getCardWidth(100, activity),
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                cardView.setLayoutParams(params);
            }
            // Updates the stacked form positions once the card has been laid out again
            cardView.post(() -> {
                StackedFormsLayout stackedFormsLayout = activity.getStackedLayout();
                if (stackedFormsLayout != null) {
                    stackedFormsLayout.getStackTransformer().setNumberOfStacked(stackedFormsLayout.getFormCount());
                    stackedFormsLayout.updateFormPositions();
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread here, so runnables posted to it, the delayed revalidation and
        // the task's list additions, run on the UI thread.
        handler = new Handler();
        Submission activeSubmission = FormStore.getInstance().getActiveSubmission();
        if (activeSubmission != null) {
            this.submission = activeSubmission;
        } else {
            // no active submission, so create one from the form passed in the intent
            long formSqlKey = getActivity().getIntent().getLongExtra(INTENT_EXTRA_FORM_SQL_KEY, -1);
            boolean createdSubmission;
            if (formSqlKey == -1) {
                FormsLog.logError(getActivity(), "FormsFragment", "parseIntentData",
                        "neither form or submission SQL key supplied");
                createdSubmission = false;
            } else {
                try {
                    Form form = FormStore.getInstance().getForm(formSqlKey);
                    // create a new submission to store data in
                    submission = new Submission(form, getActivity(), true, null);
                    // Marked active so a later onCreate, for example after recreation, takes the
                    // first branch and reuses this submission instead of building another.
                    FormStore.getInstance().setActiveSubmission(submission);
                    createdSubmission = true;
                } catch (Exception e) {
                    FormsLog.logError(getActivity(), "FormsFragment", "parseIntentData", e);
                    createdSubmission = false;
                }
            }

            // The submission stays null here; onViewCreated sees that and skips building
            // questions.
            if (!createdSubmission) {
                requireActivity().finish();
                return;
            }
        }
        Utils.assertTrue(submission != null);
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the worker, and nulling the field makes the worker's own check
        // fail, so the loop stops either way.
        if (addQuestionsTask != null) {
            addQuestionsTask.cancel(true);
            addQuestionsTask = null;
        }
        super.onDestroy();
        // Removing this fragment as listener stops answers from calling back; the null list then
        // tells queued answerChanged runnables and the task that the fragment is gone.
        if (controllers != null) {
            for (QuestionController qc : controllers) {
                Answer answer = qc.getAnswer();
                answer.removeListener(this);
            }
        }
        controllers = null;

        submission = null;
    }

    @Override
    public void onDestroyView() {
        // Only view references are released here; controllers and submission remain until
        // onDestroy.
        super.onDestroyView();
        if (viewBinding != null) {
            viewBinding.unbind();
        }
        viewBinding = null;
        topOfQuestionsMarkerView = null;
    }

    public void onResume() {
        super.onResume();
        // The task is created in onViewCreated but run only here. The PENDING check keeps it from
        // running twice, which AsyncTask rejects with IllegalStateException, for example when
        // onResume repeats.
        if (addQuestionsTask != null && addQuestionsTask.getStatus() == AsyncTask.Status.PENDING) {
            addQuestionsTask.execute();
        }
    }

    public void onViewCreated(@NonNull View parentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(parentView, savedInstanceState);
        viewBinding = ButterKnife.bind(this, parentView);

        final Context context = requireContext();
        final FragmentActivity activity = requireActivity();
        // Phones show the card full size, flat and transparent, so the questions appear without a
        // card frame.
        if (!KotlinUtils.isTablet(context)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            cardView.setLayoutParams(params);
            cardView.setCardElevation(0f);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);

        } else if (KotlinUtils.isTabletAndPortrait(context)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getCardWidth(100, activity),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            cardView.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Utils.dpToPx(800, activity),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            cardView.setLayoutParams(params);
        }
        topOfQuestionsMarkerView = parentView.findViewById(R.id.TopOfFormMarkerView);
        scrollView = parentView.findViewById(R.id.FormCompletionScrollView);

        if (submission == null) {
            // onCreate could not provide a submission and has finished the activity.
            return;
        }
        int answerCount = submission.getAnswerCount();
        controllers = new ArrayList<>(answerCount);

        // Fewer than 25 answers are built inline on the UI thread; 24 answers are built here,
        // while 25 go through AddQuestionsTask with a progress dialog.
        if (answerCount < 25) {
            LinearLayout formCompletionQuestionsView = requireView().findViewById(R.id.FormCompletionQuestionsView);
            for (Answer answer : submission) {
                QuestionController controller = answer.createController();
                controllers.add(controller);
                View controllerView = controller.onCreateView(
                        (FormTrackingActivity) requireActivity(),
                        formCompletionQuestionsView,
                        getViewLifecycleOwner(),
                        this
                );
                formCompletionQuestionsView.addView(controllerView);
                // Listener is attached after the view exists, so answerChanged always finds the
                // controller already in the list.
                answer.addListener(this);
            }
            calculateFormCompleteness();
            controllersAddedListener.controllersAdded(controllers);
            configureFormBottomSpace(formPadding);
        } else {
            // Only created here; onResume executes it.
            addQuestionsTask = new AddQuestionsTask(this);
        }

        final IconicsDrawable submitIcon = new IconicsDrawable(requireActivity(), CommunityMaterial.Icon.cmd_check)
                .colorRes(android.R.color.white)
                .sizeDp(18);
        submit.setImageDrawable(submitIcon);
        // Hides the keyboard when possible, then adds a FormProgressFragment carrying the current
        // counts. commitAllowingStateLoss lets the transaction go through even after the activity
        // state has been saved.
        submit.setOnClickListener(view -> {
            if (getActivity() instanceof FormCompletionActivity) {
                ((FormCompletionActivity) getActivity()).hideKeyboard();
            }
            final FormProgressFragment frag = new FormProgressFragment();
            frag.setFormCompletion(getFormCompletionForForm());
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.submission_progress, frag,
                            "com.britetix.android.forms.ui.FormCompletionTabActivity.FormProgressFragment")
                    .commitAllowingStateLoss();
        });
        updateTheme();
    }

    public void setControllersAddedListener(final ControllersAddedListener listener) {
        controllersAddedListener = listener;
    }

    /**
     * Builds controllers for large forms without blocking the UI. doInBackground creates each
     * controller on the worker thread, posts its addition to the list and publishes progress;
     * onProgressUpdate adds at most one view per update; onPostExecute adds any views still
     * missing, attaches listeners and reports completion. Weak references keep the task from
     * holding the fragment or layout alive.
     */
    @Deprecated
    public static class AddQuestionsTask extends AsyncTask<Void, Void, Void> {

        public final WeakReference<FormsFragment> fragmentRef;
        @Nullable
        public ProgressDialog dialog;
        public WeakReference<LinearLayout> parentLayoutRef;

        public AddQuestionsTask(FormsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * The system calls this to perform work in a worker thread and delivers it the parameters
         * given to AsyncTask.execute()
         */
        @Override
        public Void doInBackground(Void... v) {
            FormsFragment fragment = fragmentRef.get();
            // Requires the list and submission set up in onViewCreated; a destroyed fragment ends
            // the work at once.
            if (fragment == null || fragment.controllers == null || fragment.submission == null) {
                return null;
            }
            for (Answer answer : fragment.submission) {
                // Stops on cancel, on onDestroy nulling the field, or on interruption from
                // cancel(true); Thread.interrupted also clears the flag.
                if (isCancelled() || fragment.addQuestionsTask == null || Thread.interrupted()) {
                    return null;
                }
                final QuestionController controller = answer.createController();
                // The list is only changed on the UI thread, ahead of the matching progress update.
                fragment.handler.post(() -> {
                    // The list can be null by the time this runs if onDestroy came in between.
                    if (fragment.controllers != null) {
                        fragment.controllers.add(controller);
                    }
                });

                SystemClock.sleep(0);
                publishProgress();
                SystemClock.sleep(0);
            }
            return null;
        }

        /**
         * Builds the controller's view and appends it to the layout; the fragment is passed as
         * both lifecycle owner and saved state registry owner.
         */
        public static void addControllerViewToParentLayout(
                @NonNull QuestionController controller,
                @NonNull FormTrackingActivity activity,
                @NonNull ViewGroup parentLayout,
                @NonNull LifecycleOwner lifecycleOwner,
                @NonNull SavedStateRegistryOwner savedStateRegistryOwner
        ) {
            final View view = controller.onCreateView(activity, parentLayout, lifecycleOwner, savedStateRegistryOwner);
            parentLayout.addView(view);
        }

        /**
         * Clears the field so repeated calls, from onCancelled and onPostExecute, pass null the
         * second time.
         */
        public final void dismissDialog() {
            BaseActivity.dismissDialog(dialog, "FormsFragment.AddQuestionsTask", "dismissDialog");
            dialog = null;
        }

        @Override
        public void onCancelled() {
            dismissDialog();
        }

        /**
         * The system calls this to perform work in the UI thread and delivers the result from
         * doInBackground()
         */
        @Override
        public void onPostExecute(Void v) {
            FormsFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getView() == null) {
                dismissDialog();
                return;
            }
            // A null addQuestionsTask means onDestroy ran, so nothing more is attached.
            if (!isCancelled() && fragment.addQuestionsTask != null && fragment.submission != null) {
                LinearLayout parentLayout = parentLayoutRef.get();

                if (parentLayout != null && fragment.controllers != null) {
                    if (isCancelled() || Thread.interrupted()) {
                        return;
                    }

                    // The layout's child count is the index of the next controller without a view,
                    // so children and controllers must stay in the same order. With 30 controllers
                    // and 27 children, views for indices 27, 28 and 29 are added.
                    int childCount = parentLayout.getChildCount();
                    while (childCount < fragment.controllers.size()) {
                        QuestionController controller = fragment.controllers.get(childCount);
                        addControllerViewToParentLayout(
                                controller,
                                (FormTrackingActivity) fragment.requireActivity(),
                                parentLayout,
                                fragment.getViewLifecycleOwner(),
                                fragment
                        );
                        childCount++;
                    }
                }

                // Answer listeners are attached only here, once every view is in place.
                for (Answer answer : fragment.submission) {
                    answer.addListener(fragment);
                }
                // Cleared before the final steps so any progress update still queued returns
                // early.
                fragment.addQuestionsTask = null;
                fragment.calculateFormCompleteness();
                fragment.configureFormBottomSpace(fragment.formPadding);
                fragment.controllersAddedListener.controllersAdded(fragment.controllers);
            }
            dismissDialog();
        }

        @Override
        public void onPreExecute() {
            FormsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Dialog max is the answer count, and the questions layout is captured for the
                // later UI-thread steps.
                dialog = fragment.showLoadProgressDialog();
                final LinearLayout questionsLayout = fragment.requireView().findViewById(R.id.FormCompletionQuestionsView);
                parentLayoutRef = new WeakReference<>(questionsLayout);
            }
        }

        /**
         * The system calls this to perform work in the UI thread and delivers the progress
         * published from doInBackground()
         */
        @Override
        public void onProgressUpdate(Void... v) {
            FormsFragment fragment = fragmentRef.get();
            if (fragment == null || isCancelled() || fragment.addQuestionsTask == null || fragment.getView() == null) {
                return;
            }
            LinearLayout parentLayout = parentLayoutRef.get();
            if (parentLayout == null || fragment.controllers == null) {
                return;
            }
            // Read before adding, so the dialog shows the count from before this update: 0 after
            // the first view is added.
            int childCount = parentLayout.getChildCount();

            // At most one view per update; views left behind are added by onPostExecute.
            if (childCount < fragment.controllers.size()) {
                QuestionController controller = fragment.controllers.get(childCount);
                addControllerViewToParentLayout(
                        controller,
                        (FormTrackingActivity) fragment.requireActivity(),
                        parentLayout,
                        fragment.getViewLifecycleOwner(),
                        fragment
                );
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.setProgress(childCount);
            }
        }
    }

    /**
     * Horizontal bar whose maximum is the answer count; it cannot be cancelled by the user. Needs
     * a non-null submission.
     */
    public ProgressDialog showLoadProgressDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(submission.getAnswerCount());
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getResources().getText(R.string.form_completion_load_progress_title));
        progressDialog.setMessage(getResources().getText(R.string.form_completion_load_progress_message));
        BaseActivity.showDialog(progressDialog, FormsFragment.class.getName(), "showLoadProgressDialog");
        return progressDialog;
    }

    public void updateTheme() {
        // Applies the theme to the submit button and footer logo; both must already be bound.
        Theme.configureFab(requireActivity(), submit);
        Theme.configureLogo(requireActivity(), footerLogo);
    }

    /**
     * Every controller is revalidated, since the loop does not stop early; the first one whose
     * updateValidation returns true is kept. Focus is requested whenever scrolling is asked for
     * and a scroll view exists, but scrolling happens only if that controller's view is attached.
     */
    public final void updateValidation(boolean shouldScrollToBadQuestion) {
        QuestionController firstInvalidQuestionController = null;

        if (controllers != null) {
            for (QuestionController controller : controllers) {
                if (controller.updateValidation() && firstInvalidQuestionController == null) {
                    firstInvalidQuestionController = controller;
                }
            }
        }

        // if we needed to scroll to an invalid question, do so
        if (shouldScrollToBadQuestion
                && firstInvalidQuestionController != null
                && scrollView != null) {
            firstInvalidQuestionController.requestViewFocus();
            if (firstInvalidQuestionController.isAttachedToView()) {
                scrollToQuestion(firstInvalidQuestionController);
            }
        }
    }

    /**
     * Listener to validate the form answers.
     *
     */
    public void validateForm() {
        // Setting validating makes later answer changes revalidate through answerChanged, without
        // scrolling.
        validating = true;
        updateValidation(true);
    }
}
