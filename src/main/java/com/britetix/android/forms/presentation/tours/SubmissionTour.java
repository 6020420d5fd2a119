/*
 * Runs a swipe tour on an uploaded submission row, in the same way as the draft tour. Opening the
 * left side shows a hint on the retry action, and ending that hint opens the right side. That open
 * shows a hint on the remove action. Ending the remove hint marks the tag, closes the row, removes
 * the listeners and posts a RefreshSubmissionsEvent. Unlike the draft tour, it starts only when
 * this tag's count for the install is exactly four.
 */
package com.britetix.android.forms.presentation.tours;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.events.BusProvider;
import com.britetix.android.forms.presentation.events.RefreshSubmissionsEvent;
import com.daimajia.swipe.SwipeLayout;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import jonathanfinerty.once.Amount;
import jonathanfinerty.once.Once;

public class SubmissionTour {
  /**
   * Each time the remove hint ends, this tag gets one more mark.
   */
  public static final String TAG_SUBMISSIONS_TOUR = "com.britetix.android.forms.ui.FormCompletionTabActivity.SubmissionsTour";

  public SwipeLayout swipeLayout;
  public View retryAction;
  public View removeAction;
  public Activity activity;

  public SubmissionTour(SwipeLayout swipeLayout, View retryAction, View removeAction, Activity activity) {
    this.swipeLayout = swipeLayout;
    this.retryAction = retryAction;
    this.removeAction = removeAction;
    this.activity = activity;
  }

  /**
   * The hint points at whichever view is passed in, and run passes removeAction.
   */
  public final void deleteActionTour(View view, Activity activity) {
    TapTargetView.showFor(activity,
        TapTarget.forView(view,
            activity.getString(R.string.tour_swipe_upload_to_remove),
            activity.getString(R.string.tour_swipe_upload_to_remove_description) + "\n" + activity.getString(R.string.tour_swipe_tap_to_complete))
            .textColor(android.R.color.black) // For normal background
            .targetRadius(80)
            .id(1)
            .transparentTarget(true)
            .outerCircleColor(R.color.colorRed),
        TourUtil.listener(() -> {
          Once.markDone(TAG_SUBMISSIONS_TOUR);
          swipeLayout.close();
          swipeLayout.removeAllSwipeListener();
          BusProvider.getInstance().post(new RefreshSubmissionsEvent());
        }));
  }

  public void run() {
    if (FormsApplication.isTestMode()) {
      return;
    }
    // The tour starts only at a count of exactly four, so counts of 3 or 5 skip it. A finished
    // tour at count 4 raises the count to 5, and the tour does not start again.
    if (Once.beenDone(Once.THIS_APP_INSTALL, TAG_SUBMISSIONS_TOUR, Amount.exactly(4))) {
      this.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
          if (layout.getDragEdge() == SwipeLayout.DragEdge.Left) {
            // The left edge leads to the retry hint after a one-second delay.
            new Handler().postDelayed(() -> submitActionTour(retryAction, activity), 1000L);
          } else if (layout.getDragEdge() == SwipeLayout.DragEdge.Right) {
            // The right edge leads to the remove hint after a one-second delay.
            new Handler().postDelayed(() -> deleteActionTour(removeAction, activity), 1000L);
          }
        }

        @Override
        public void onClose(SwipeLayout layout) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }
      });

      // Posting to the view runs the open later on the UI thread, and that open triggers the
      // listener above.
      this.swipeLayout.post(() -> swipeLayout.open(SwipeLayout.DragEdge.Left));
    }
  }

  public final void submitActionTour(View view, Activity activity) {
    TapTargetView.showFor(activity,
        TapTarget.forView(view,
            activity.getString(R.string.tour_swipe_upload_to_retry_title),
            activity.getString(R.string.tour_swipe_upload_to_retry_description))
            .textColor(android.R.color.black) // For normal background
            .targetRadius(80)
            .id(1)
            .transparentTarget(true)
            .outerCircleColor(R.color.colorOrange),
        TourUtil.listener(() -> swipeLayout.open(SwipeLayout.DragEdge.Right)));
  }
}
