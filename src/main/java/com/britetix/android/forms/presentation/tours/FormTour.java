/*
 * Shows one-time hints on the form completion screen, each tracked by its own Once tag and skipped
 * in test mode. The barcode, keyboard and sub-forms hints appear on their first call in an install
 * and then mark their tag. The swipe hint counts its own calls and can appear only on one
 * particular call, and only once the sub-forms hint has been recorded. TAG_SUB_FORMS_TUTORIAL
 * therefore links showSubFormsTutorial to showSubFormSwipeTutorial.
 */
package com.britetix.android.forms.presentation.tours;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.util.Utils;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import jonathanfinerty.once.Amount;
import jonathanfinerty.once.Once;

public class FormTour {
 
  public static final String TAG_KEYBOARD_TUTORIAL = "com.britetix.android.forms.ui.FormCompletionTabActivity.keyboardTutorial";
  public static final String TAG_SWIPE_TUTORIAL = "com.britetix.android.forms.ui.FormCompletionTabActivity.swipeTutorial";
  public static final String TAG_SUB_FORMS_TUTORIAL = "com.britetix.android.forms.ui.FormCompletionTabActivity.subFormsTutorial";
  public static final String TAG_BARCODE_TUTORIAL = "com.britetix.android.forms.ui.FormCompletionTabActivity.barcodeTutorial";

  public static void barcodeManualOverrideTour(View view, Activity activity) {
    if (FormsApplication.isTestMode()) {
      return;
    }
    if (!Once.beenDone(Once.THIS_APP_INSTALL, TAG_BARCODE_TUTORIAL)) {
      // The tag is marked before the hint shows, so the hint never comes back, even if it is
      // dismissed at once.
      Once.markDone(TAG_BARCODE_TUTORIAL);
      TapTargetView.showFor(activity,
          TapTarget.forView(view,
              activity.getString(R.string.tutorial_barcode_manual_title),
              activity.getString(R.string.tutorial_barcode_manual_description))
              .textColor(android.R.color.black) // For normal background
              .targetRadius(80)
              .transparentTarget(true)
              .outerCircleColor(R.color.colorOrange)
              .cancelable(true));
    }
  }

  public static void keyboardCloseTour(ImageView view, Activity activity) {
    if (FormsApplication.isTestMode()) {
      return;
    }
    if (!Once.beenDone(Once.THIS_APP_INSTALL, TAG_KEYBOARD_TUTORIAL)) {
      // The tag is marked first, so the hint appears only on the first call in this install.
      Once.markDone(TAG_KEYBOARD_TUTORIAL);
      TapTargetView.showFor(activity,
          TapTarget.forView(view,
              activity.getString(R.string.tutorial_close_keyboard_title),
              activity.getString(R.string.tutorial_close_keyboard_description))
              .textColor(android.R.color.black) // For normal background
              .outerCircleColor(R.color.colorOrange)
              .cancelable(true));
    }
  }

  /**
   * The hint is drawn around a rectangle built from the touch event rather than around a view.
   */
  public static void showSubFormSwipeTutorial(MotionEvent ev, Activity activity, int subformCount) {
    if (FormsApplication.isTestMode()) {
      return;
    }
    // Each call is marked before the check, so the count includes the current call. Calls one and
    // two see counts 1 and 2 and show nothing. The third call sees exactly 3 and may show the
    // hint. From the fourth call on, the count is above 3 and the hint never shows.
    Once.markDone(TAG_SWIPE_TUTORIAL);
    if (Once.beenDone(Once.THIS_APP_INSTALL, TAG_SWIPE_TUTORIAL, Amount.exactly(3))
        && subformCount > 1) {
      // The swipe hint shows only if the sub-forms hint has been marked at least once, so it
      // always follows that toolbar hint.
      if (Once.beenDone(TAG_SUB_FORMS_TUTORIAL)) {
        TapTargetView.showFor(activity,
            TapTarget.forBounds(Utils.createRect(ev),
                activity.getString(R.string.tutorial_swipe_title),
                activity.getString(R.string.tutorial_swipe_description))
                .icon(Utils.resizeDrawable(activity, ContextCompat.getDrawable(activity, R.drawable.swipe_right), 90))
                .targetRadius(100)
                .textColor(android.R.color.black) // For normal background
                .drawShadow(true)
                .outerCircleColor(R.color.colorOrange), TourUtil.listener(() -> {
            })); // do nothing, just close it
      }
    }
  }

  public static void showSubFormsTutorial(Toolbar toolbar, Activity activity) {
    if (FormsApplication.isTestMode()) {
      return;
    }
    if (!Once.beenDone(Once.THIS_APP_INSTALL, TAG_SUB_FORMS_TUTORIAL)) {
      TapTargetView.showFor(activity,
          TapTarget.forToolbarNavigationIcon(toolbar,
              activity.getString(R.string.sub_forms_tutorial_close_button_title),
              activity.getString(R.string.sub_forms_tutorial_close_button))
              .textColor(android.R.color.black) // For normal background
              .outerCircleColor(R.color.colorOrange));
      // The tag is marked after showFor returns, so later calls skip this hint.
      Once.markDone(TAG_SUB_FORMS_TUTORIAL);
    }
  }
}
