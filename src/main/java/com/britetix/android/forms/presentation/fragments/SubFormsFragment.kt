/*
 * Shows the answers stored under one path of the active submission as a stacked sub-form card,
 * with one question controller per answer. onCreate reads that path from the arguments, resolves
 * it against FormStore's active submission and collects the node's child answers. If any step
 * fails, it logs the failure and finishes the host activity. onViewCreated builds each
 * controller's view and subscribes to each answer, so later answer changes refresh the attached
 * controllers, and their validation too when validating is on. The fragment also listens to the
 * host's stacked layout: status changes lock scrolling while this form is inactive, and shift
 * values resize the card on portrait tablets. The host must be a FormCompletionActivity.
 */
package com.britetix.android.forms.presentation.fragments

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity

import butterknife.internal.DebouncingOnClickListener

import com.britetix.android.forms.FormsLog
import com.britetix.android.forms.R
import com.britetix.android.forms.controllers.QuestionController
import com.britetix.android.forms.data.FormStore
import com.britetix.android.forms.data.Submission
import com.britetix.android.forms.data.answers.Answer
import com.britetix.android.forms.data.answers.AnswerListener
import com.britetix.android.forms.data.expressions.DataModelNode
import com.britetix.android.forms.data.expressions.PathResolver
import com.britetix.android.forms.presentation.Theme
import com.britetix.android.forms.presentation.activities.BaseActivity
import com.britetix.android.forms.presentation.activities.FormCompletionActivity
import com.britetix.android.forms.presentation.listeners.FormStatusChangedListener
import com.britetix.android.forms.presentation.listeners.ShiftValueListener
import com.britetix.android.forms.presentation.views.StackedFormsLayout
import com.britetix.android.forms.util.isTabletAndPortrait
import com.britetix.android.forms.util.Utils
import com.mikepenz.iconics.view.IconicsImageView

class SubFormsFragment : QuestionsFragment(R.layout.fragment_sub_forms), AnswerListener, FormStatusChangedListener,
        ShiftValueListener {

    /**
     * Keys read from the fragment arguments in onCreate.
     */
    companion object {
        const val BUNDLE_EXTRA_FIRST_VISIBLE_QUESTION_KEY = "com.britetix.android.forms.ui.SubFormsFragment.questionVisibleTitle"
        const val BUNDLE_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.ui.SubFormsFragment.answerPath"
        const val BUNDLE_EXTRA_ANSWER_TITLE_KEY = "com.britetix.android.forms.ui.SubFormsFragment.answerTitle"
        const val BUNDLE_EXTRA_VALIDATING_KEY = "com.britetix.android.forms.ui.SubFormsFragment.validating"
    }

    /**
     * Children of the node at answerPath, in child order; set only by onCreate.
     */
    private var answers: List<Answer>? = null
    /**
     * When true, controllers show validation when they are built and again after every answer
     * change.
     */
    private var validating = false

    /**
     * Registers this fragment with the stacked layout's transformer again when window focus
     * changes; onAttach does the same.
     */
    override fun activityWindowFocusChanged(hasFocus: Boolean) {
        setupValueListener()
    }

    /**
     * Runs on the UI thread and refreshes only controllers whose view is attached; detached ones
     * are skipped.
     */
    override fun answerChanged(answer: Answer) {
        BaseActivity.queueOnUiThread {
            controllers?.forEach { controller ->
                if (controller.isAttachedToView) {
                    controller.updateAppearance(controller.requireView())

                    if (validating) {
                        controller.updateValidation()
                    }
                }
            }
        }
    }

    /**
     * Asks the host to remove this sub form; does nothing when the fragment is detached.
     */
    fun closeForm() {
        val activity: FormCompletionActivity? = formCompletionActivity
        if (activity != null) {
            activity.removeSubForm(this)
        }
    }

    /**
     * Scrolling is turned off while the stacked layout reports this form as inactive, and stays
     * unchanged if there is no layout.
     */
    @Override
    override fun formStatusModified() {
        val activity: FormCompletionActivity? = formCompletionActivity
        val layout: StackedFormsLayout? = activity?.stackedLayout

        if (layout != null) {
            scrollView?.setScrollingEnabled(!layout.isFormInActive(this))
        }
    }

    /**
     * Null when detached; the cast throws ClassCastException if the host is some other activity
     * type.
     */
    val formCompletionActivity: FormCompletionActivity?
        get() = activity as FormCompletionActivity?

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers for the status changes handled by formStatusModified; this throws if the host
        // is not a FormCompletionActivity.
        requireFormCompletionActivity().addFormStatusChangedListener(this)
        setupValueListener()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // In landscape the card is fixed at 800dp wide and full height; portrait width is set only
        // through result.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutParams = LinearLayout.LayoutParams(
                    Utils.dpToPx(800, requireContext()),
                    ViewGroup.LayoutParams.MATCH_PARENT
            )

            requireView().findViewById<CardView>(R.id.sub_forms_card_view)
                    .layoutParams = layoutParams
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each failed check below logs its cause and sets this flag, which leads to the activity
        // being finished.
        var errorEncountered = false

        // Parse intent data
        if (arguments == null) {
            FormsLog.logError(requireContext(), "SubFormsFragment", "parseIntentData", "missing arguments")
            errorEncountered = true
        } else {
            val bundle = requireArguments()
            questionToMakeVisible = bundle.getString(BUNDLE_EXTRA_FIRST_VISIBLE_QUESTION_KEY)
            answerPath = bundle.getString(BUNDLE_EXTRA_ANSWER_PATH_KEY)

            if (answerPath == null) {
                FormsLog.logError(requireContext(), "SubFormsFragment", "parseIntentData", "missing answer path")
                errorEncountered = true
            } else {
                val submission: Submission? = FormStore.getInstance().activeSubmission
                if (submission == null) {
                    FormsLog.logError(requireContext(), "SubFormsFragment", "parseIntentData", "no active submission")
                    errorEncountered = true
                } else {
                    // The node must exist and have at least one child; for example, a node with 3
                    // children gives 3 answers.
                    val answersNode: DataModelNode? = PathResolver.resolve(submission, answerPath)
                    if (answersNode == null || answersNode.childCount() == 0) {
                        FormsLog.logError(requireContext(), "SubFormsFragment", "parseIntentData",
                                "no answers at path $answerPath")
                        errorEncountered = true
                    } else {
                        try {
                            val answersList = ArrayList<Answer>()
                            for (i in 0 until answersNode.childCount()) {
                                // A child that is not an Answer throws ClassCastException, which
                                // the catch below turns into an error.
                                answersList.add(answersNode.getChild(i) as Answer)
                            }
                            answers = answersList
                        } catch (e: Exception) {
                            FormsLog.logError(requireContext(), "SubFormsFragment", "parseIntentData", e)
                            errorEncountered = true
                        }

                        if (!errorEncountered) {
                            bundle.getString(BUNDLE_EXTRA_ANSWER_TITLE_KEY)
                            // Defaults to false when the key is absent.
                            validating = bundle.getBoolean(BUNDLE_EXTRA_VALIDATING_KEY, false)
                        }
                    }
                }
            }
        }

        if (errorEncountered) {
            // Finishes the whole host activity, not just this fragment; onCreate then returns
            // normally with answers possibly null.
            requireActivity().finish()
        } else {
            // With no error flagged, an empty or null answers list throws here instead of leaving
            // an empty card.
            if (answers == null || answers!!.isEmpty()) {
                throw IllegalArgumentException("Failed requirement.")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Controllers are kept until onDestroy, and each new view replaces them in onViewCreated.
        controllers = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with addListener in onViewCreated.
        answers?.forEach { it.removeListener(this) }
        // Clears view references so they do not outlive the view.
        scrollView = null
        topOfQuestionsMarkerView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scrollView = view.findViewById(R.id.repeatQuestionsScrollView)
        topOfQuestionsMarkerView = view.findViewById(R.id.topOfRepeatMarkerView)

        // Set up UI events
        view.findViewById<IconicsImageView>(R.id.sub_forms_close_button)
                .setOnClickListener(object : DebouncingOnClickListener() {
                    override fun doClick(v: View?) {
                        closeForm()
                    }
                })

        Theme.configureLogo(requireContext(), view.findViewById(R.id.footer_logo))

        // Display the question controller views
        val reps: List<Answer> = answers ?: emptyList()
        // Built locally and assigned to the controllers field only after every controller has been
        // created.
        val createdControllers: MutableList<QuestionController> = ArrayList()
        for (rep in reps) {
            val controller = rep.createController()
            // Each controller's view is added to repeatQuestionsView in answer order.
            view.findViewById<LinearLayout>(R.id.repeatQuestionsView)
                    .addView(controller.onCreateView(requireFormCompletionActivity(),
                            view.findViewById(R.id.repeatQuestionsView), viewLifecycleOwner, this
                    ))

            // Pairs with the removeListener calls in onDestroyView.
            rep.addListener(this)
            createdControllers.add(controller)
        }
        // Runs after all question views are added, so the target question's view is already in the
        // layout.
        scrollToPreviouslyVisibleQuestion()

        if (validating) {
            createdControllers.forEach { controller ->
                controller.updateValidation()
            }
        }

        controllers = createdControllers
        // Runs after scrollView is set, so this fragment, registered as a status listener in
        // onAttach, can apply its scroll lock when notified.
        requireFormCompletionActivity().notifyFormStatusChangedListeners()
    }

    fun requireFormCompletionActivity(): FormCompletionActivity {
        return requireActivity() as FormCompletionActivity
    }

    @Override
    override fun result(value: Int) {
        val activity: FragmentActivity? = getActivity()

        if (activity != null && activity.isTabletAndPortrait) {
            if (view?.findViewById<CardView>(R.id.sub_forms_card_view) != null) {
                val width = getCardWidth(value.toFloat(), activity)
                val layoutParams = LinearLayout.LayoutParams(
                        width,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )

                view?.findViewById<CardView>(R.id.sub_forms_card_view)
                        ?.layoutParams = layoutParams
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or the stacked layout or its transformer is null.
     */
    fun setupValueListener() {
        val activity: FormCompletionActivity? = formCompletionActivity
        if (activity != null) {
            val layout: StackedFormsLayout? = activity.stackedLayout

            if (layout != null) {
                layout.stackTransformer?.addValueListener(this)
            }
        }
    }
}
