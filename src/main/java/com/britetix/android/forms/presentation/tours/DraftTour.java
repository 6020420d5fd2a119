/*
 * Runs a one-time tour of the swipe actions on a draft row. run opens the row's left side, which
 * after a second shows a hint on the submit action. Ending that hint opens the right side, which
 * after a second shows a hint on the delete action. Ending the delete hint marks the tour done,
 * closes the row, removes the swipe listeners and posts a RefreshDraftsEvent. The swipe layout,
 * both action views and the activity are held in fields that the listener and both hints share.
 */
package com.britetix.android.forms.presentation.tours;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.events.BusProvider;
import com.britetix.android.forms.presentation.events.RefreshDraftsEvent;
import com.daimajia.swipe.SwipeLayout;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import jonathanfinerty.once.Once;

public class DraftTour {
  
  /**
   * This Once key is marked only when the delete hint ends, so a tour left unfinished starts again
   * the next time run is called.
   */
  public static final String TAG_DRAFT_TOUR = "com.britetix.android.forms.ui.FormCompletionTabActivity.DraftTour";
  public SwipeLayout swipeLayout;
  public View submitAction;
  public View deleteAction;
  public Activity activity;
  
  public DraftTour(SwipeLayout swipeLayout, View submitAction, View deleteAction, Activity activity) {
    this.swipeLayout = swipeLayout;
    this.submitAction = submitAction;
    this.deleteAction = deleteAction;
    this.activity = activity;
  }
  
  public final void deleteActionTour(View view, Activity activity) {
    TapTargetView.showFor(activity,
        TapTarget.forView(view,
            activity.getString(R.string.tour_swipe_draft_to_delete),
            activity.getString(R.string.tour_swipe_draft_to_delete_description) + "\n" + activity.getString(R.string.tour_swipe_tap_to_complete))
            .textColor(android.R.color.black) // For normal background
            .targetRadius(80)
            .id(1)
            .transparentTarget(true)
            .outerCircleColor(R.color.colorRed),
        TourUtil.listener(() -> {
          Once.markDone(TAG_DRAFT_TOUR);
          swipeLayout.close();
          // Removing the listener stops later opens of this row from restarting the hints.
          swipeLayout.removeAllSwipeListener();
          BusProvider.getInstance().post(new RefreshDraftsEvent());
        }));
  }
  
  public void run() {
    // Test mode skips the tour entirely.
    if (FormsApplication.isTestMode()) {
      return;
    }
    if (!Once.beenDone(Once.THIS_APP_INSTALL, TAG_DRAFT_TOUR)) {
      this.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
          // The drag edge of the open decides which hint comes next: the left edge leads to submit
          // and the right edge to delete.
          if (layout.getDragEdge() == SwipeLayout.DragEdge.Left) {
            // The hint waits one second after the row opens.
            new Handler().postDelayed(() -> submitActionTour(submitAction, activity), 1000L);
          } else if (layout.getDragEdge() == SwipeLayout.DragEdge.Right) {
            new Handler().postDelayed(() -> deleteActionTour(deleteAction, activity), 1000L);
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
  
      // Posting to the view runs the open later on the UI thread, and that open starts the chain
      // through onOpen.
      this.swipeLayout.post(() -> swipeLayout.open(SwipeLayout.DragEdge.Left));
    }
  }
  
  public final void submitActionTour(View view, Activity activity) {
    TapTargetView.showFor(activity,
        TapTarget.forView(view,
            activity.getString(R.string.tour_swipe_draft_to_submit_title),
            activity.getString(R.string.tour_swipe_draft_to_submit_description))
            .textColor(android.R.color.black) // For normal background
            .targetRadius(80)
            .id(1)
            .transparentTarget(true)
            .outerCircleColor(R.color.colorOrange),
        TourUtil.listener(() -> swipeLayout.open(SwipeLayout.DragEdge.Right)));
  }

}
