package com.britetix.android.forms.presentation.tours;

import com.getkeepsafe.taptargetview.TapTargetView;

public class TourUtil {

  /**
   * Runs the runnable on every way a hint can end: tapping the target, the outer circle or cancel,
   * a long press, or a dismissal that the user did not start.
   */
  public static TapTargetView.Listener listener(Runnable runnable) {
    return new TapTargetView.Listener() {
      @Override
      public void onOuterCircleClick(TapTargetView view) {
        super.onOuterCircleClick(view);
        // Passing false closes the view without counting the close as a tap on the target.
        view.dismiss(false);
        runnable.run();
      }

      @Override
      public void onTargetCancel(TapTargetView view) {
        super.onTargetCancel(view);
        view.dismiss(false);
        runnable.run();
      }

      @Override
      public void onTargetClick(TapTargetView view) {
        super.onTargetClick(view);
        runnable.run();
      }

      @Override
      public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        super.onTargetDismissed(view, userInitiated);
        view.dismiss(false);
        if (!userInitiated) {
          runnable.run();
        }
      }

      @Override
      public void onTargetLongClick(TapTargetView view) {
        // The default calls onTargetClick above, which already runs the runnable.
        super.onTargetLongClick(view);
      }
    };
  }

}
