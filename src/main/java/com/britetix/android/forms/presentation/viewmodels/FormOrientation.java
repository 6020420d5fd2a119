/*
 * Names the orientation choices for a form and provides two helpers. One reads the activity's
 * current configuration; the other asks the activity to lock to a chosen orientation.
 */
package com.britetix.android.forms.presentation.viewmodels;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public enum FormOrientation {
  ScreenRotation,
  Landscape,
  Portrait;

  public static FormOrientation resolveCurrentOrientation(Activity activity) {
    // Any value other than landscape, such as portrait or undefined, maps to Portrait.
    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return FormOrientation.Landscape;
    } else {
      return FormOrientation.Portrait;
    }
  }

  public static void setOrientation(Activity activity, FormOrientation formOrientation) {
    // ScreenRotation matches neither branch, so the activity's requested orientation is left
    // unchanged.
    if (formOrientation.equals(FormOrientation.Landscape)) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (formOrientation.equals(FormOrientation.Portrait)) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }
}
