/*
 * Shows the child answers of one repeated entry from the active submission as editable questions.
 * onCreate resolves the intent's answer path against the active submission and treats each child
 * of the resolved node as an Answer. For each one it builds a controller and view and registers
 * the activity as a listener; if any step of that fails, the activity finishes. When an answer
 * changes, every attached controller refreshes, and also revalidates while the validating flag is
 * set. A local theme receiver exists only between onResume and onPause, and onDestroy detaches the
 * listeners and drops the answers.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.controllers.QuestionController;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.data.answers.AnswerListener;
import com.britetix.android.forms.data.expressions.DataModelNode;
import com.britetix.android.forms.data.expressions.PathResolver;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.util.KeyboardUtil;
import com.britetix.android.forms.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Iterator;
import java.util.Vector;

public class RepeatQuestionActivity extends QuestionsActivity implements AnswerListener {
  /**
   * Intent extra keys; onCreate reads extras by these same literal strings, so the two must stay
   * equal.
   */
  public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerPath";
  public static final String INTENT_EXTRA_ANSWER_TITLE_KEY = "com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle";
  /**
   * This key differs from the base class key, and onCreate applies it after the base onCreate, so
   * it overrides that value.
   */
  public static final String INTENT_EXTRA_FIRST_VISIBLE_QUESTION_KEY = "com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.question";
  public static final String INTENT_EXTRA_VALIDATING_KEY = "com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.validating";
  /**
   * When true, controllers show validation when created and after every answer change.
   */
  public boolean validating;
  public String answerTitle;
  public RepeatQuestionActivity.ThemeChangeReceiver themeReceiver;
  /**
   * One entry per child of the resolved node, in child order; this is null after onDestroy.
   */
  @Nullable public Answer[] answers;
  @BindView(R.id.toolbar) public Toolbar toolbar;
  @BindView(R.id.submit) public FloatingActionButton doneButton;
  @BindView(R.id.keyboard_close) public ImageView keyboardClose;
  @BindView(2131296572) public ImageView footerLogo;
  @BindView(R.id.RepeatQuestionsView) public ViewGroup questionsContainerLayout;

  public RepeatQuestionActivity() {
    super(R.layout.repeat_question_activity);
  }

  public void answerChanged(@NonNull Answer answer) {
    // The refresh is queued onto the UI thread, where view updates must run. The null check sits
    // inside the task because onDestroy may have cleared controllers before the task executes.
    BaseActivity.queueOnUiThread(() -> {
      if (controllers == null) return;
      Iterator iterator = controllers.iterator();

      while(iterator.hasNext()) {
        QuestionController controller = (QuestionController)iterator.next();
        // Controllers without an attached view are skipped, since there is no view to update.
        if (controller.isAttachedToView()) {
          controller.updateAppearance(controller.requireView());
          if (validating) {
            controller.updateValidation();
          }
        }
      }

    });
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String answerPath = getIntent().getStringExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerPath");
    boolean intentDataValid = false;
    if (answerPath == null) {
      FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "missing answer path");
    } else {
      Submission activeSubmission = FormStore.getInstance().getActiveSubmission();
      if (activeSubmission == null) {
        FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "no active submission");
      } else {
        DataModelNode dataModelNode = PathResolver.resolve(activeSubmission, answerPath);
        // A missing node and a node with no children are both logged as "no answers", and the
        // activity then finishes.
        if (dataModelNode != null && dataModelNode.childCount() != 0) {
          try {
            // A child that is not an Answer makes the cast throw; the catch logs it and leaves
            // intentDataValid false.
            this.answers = new Answer[dataModelNode.childCount()];

            for(int i = 0; i < this.answers.length; ++i) {
              this.answers[i] = (Answer)dataModelNode.getChild(i);
            }

            this.answerTitle = getIntent().getStringExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle");
            // Validation display defaults to off when the extra is absent.
            this.validating = getIntent().getBooleanExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.validating", false);
            intentDataValid = true;
          } catch (Exception e) {
            FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", e);
          }
        } else {
          FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "no answers at path " + answerPath);
        }
      }
    }

    if (!intentDataValid) {
      // Returning right after finish keeps any views from being built out of missing data.
      this.finish();
      return;
    } else if (this.getIntent().hasExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.question")) {
      this.setQuestionToMakeVisible(this.getIntent().getStringExtra("com.britetix.android.forms.presentation.activities.RepeatQuestionActivity.question"));
    }
    Utils.assertTrue(this.answers != null && this.answers.length > 0);

    this.setTitle(this.answerTitle);
    this.setContentView(R.layout.repeat_question_activity);
    // Binding must follow setContentView so the bound ids exist; it fills toolbar, doneButton and
    // the other fields used just below.
    ButterKnife.bind(this);
    this.setToolbar(this.toolbar);
    this.toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
    // The marker and scroll view feed the base class's focus and scroll handling, and both are set
    // before onStart uses the marker.
    this.topOfQuestionsMarkerView = this.findViewById(R.id.TopOfRepeatMarkerView);
    this.findViewById(R.id.RepeatQuestionsContainerView);
    this.scrollView = (NestedScrollView)this.findViewById(R.id.RepeatQuestionsScrollView);
    if (this.answers != null) {
      this.controllers = new Vector(this.answers.length);
      Answer[] answerArray = this.answers;
      int answerCount = answerArray.length;

      // Each controller is appended and its view added in the same step, so controllers keep the
      // on-screen order that findTopmostVisibleQuestion relies on.
      for(int i = 0; i < answerCount; ++i) {
        Answer answer = answerArray[i];
        this.controllers.add(answer.createController());
        this.questionsContainerLayout.addView(this.controllers.lastElement().onCreateView(this, this.questionsContainerLayout, this, this));
        // The listener added here is removed again in onDestroy.
        answer.addListener(this);
      }
    }

    IconicsDrawable doneDrawable = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_check);
    this.doneButton.setImageDrawable(doneDrawable.colorRes(android.R.color.white).sizeDp(18));
    this.doneButton.setOnClickListener((view) -> {
      this.finish();
    });
    // The first validation pass runs here, so errors show as soon as the screen opens in
    // validating mode.
    if (this.validating) {
      Iterator iterator = this.controllers.iterator();

      while(iterator.hasNext()) {
        QuestionController controller = (QuestionController)iterator.next();
        controller.updateValidation();
      }
    }

  }

  public void onDestroy() {
    super.onDestroy();
    if (this.controllers != null) {
      Iterator iterator = this.controllers.iterator();

      while(iterator.hasNext()) {
        QuestionController controller = (QuestionController)iterator.next();
        // Each removal has its own try, so one failing answer does not stop the rest from being
        // unregistered.
        try {
          controller.getAnswer().removeListener(this);
        } catch (Exception e) {
          FormsLog.logErrorLocally("RepeatQuestionActivity", "onDestroy", e);
        }
      }
    }

    // With controllers null, any answerChanged task still queued returns early.
    this.controllers = null;
    this.answers = null;
  }

  public void onPause() {
    // The receiver is registered only while resumed; clearing the field lets onResume create a
    // fresh one.
    if (this.themeReceiver != null) {
      BaseActivity.safelyUnregisterLocalReceiver(this.themeReceiver.activity, this.themeReceiver);
      this.themeReceiver = null;
    }

    super.onPause();
  }

  public void onResume() {
    super.onResume();
    if (this.themeReceiver == null) {
      this.themeReceiver = new ThemeChangeReceiver(this);
      this.themeReceiver.register();
    }

    // The theme is reapplied on every resume to pick up changes broadcast while paused.
    this.updateTheme();
    KeyboardUtil.registerFormKeyboardIconObserver(this);
  }

  public void updateTheme() {
    Theme.configureFab(this, this.doneButton);
    Theme.setUpIndicatorColor(this, this.getSupportActionBar());
    Theme.configureLogo(this, this.footerLogo);
  }

  @OnClick(R.id.keyboard_close)
  public void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    View view = this.getCurrentFocus();
    // With nothing focused, a new view is used so the call still has a view to take a window token
    // from.
    if (view == null) {
      view = new View(this);
    }
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public class ThemeChangeReceiver extends BroadcastReceiver {
    public RepeatQuestionActivity activity;

    public ThemeChangeReceiver(RepeatQuestionActivity activity) {
      this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
      this.activity.updateTheme();
    }

    public void register() {
      IntentFilter intentFilter = new IntentFilter();
      // Delivery needs the theme-changed action, and every category on the broadcast must be among
      // the categories listed here.
      intentFilter.addCategory("com.britetix.android.forms.CATEGORY_THEME");
      intentFilter.addAction("com.britetix.android.forms.ACTION_THEME_CHANGED");
      // LocalBroadcastManager delivers only broadcasts sent through it inside this app's process.
      LocalBroadcastManager.getInstance(this.activity).registerReceiver(this, intentFilter);
    }
  }
}
