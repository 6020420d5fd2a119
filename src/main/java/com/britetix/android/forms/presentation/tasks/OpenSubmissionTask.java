/*
 * Opens a saved submission for editing on a background thread. onPreExecute shows a progress
 * dialog, and doInBackground clones each given submission and makes the clone the active one in
 * the FormStore singleton. onPostExecute then dismisses the dialog and either starts the form
 * completion screen for the active submission's form or shows a failure alert. The activity is
 * reached only through a weak reference, so each step first checks that it still exists and
 * otherwise skips its UI work.
 */
package com.britetix.android.forms.presentation.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Open a {@link Submission} as an active {@link Submission} for data entry.
 */
public class OpenSubmissionTask extends AsyncTask<Submission, Void, Boolean> {

  /**
   * Current dialogue box being displayed.
   */
  @Nullable
  public ProgressDialog dialog;

  /**
   * Weakly referenced instance of the parent activity.
   */
  public WeakReference<Activity> activityRef;

  /**
   * A weak reference lets the activity be garbage collected while the task is still running.
   */
  public OpenSubmissionTask(@NonNull Activity activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  @Override
  public void onPreExecute() {
    final Activity activity = activityRef.get();
    if (activity != null) {
      // When the activity is already gone, dialog stays null, and onPostExecute still passes it to
      // dismissDialog.
      dialog = BaseActivity.showProgressDialog(
          activity,
          null,
          activity.getText(R.string.saved_submission_opening_progress_message),
          true
      );
    }
  }

  @Override
  public Boolean doInBackground(Submission... submissions) {
    try {
      final Activity activity = activityRef.get();
      // Cloning needs the activity, so without it the task reports false.
      if (activity != null) {
        for (final Submission submission : submissions) {
          // Each call replaces the active submission, so with several arguments the last clone is
          // the one left active.
          FormStore.getInstance().setActiveSubmission(submission.clone(activity));
        }
        return true;
      }
      return false;
    } catch (Exception exception) {
      // Any exception from cloning is logged, if the activity still exists, and reported as false.
      final Activity activity = activityRef.get();
      if (activity != null) {
        FormsLog.logError(activity, "OpenSubmissionTask", "doInBackground", exception);
      }
      return false;
    }
  }

  @Override
  public void onPostExecute(@Nullable Boolean success) {
    BaseActivity.dismissDialog(dialog, "SavedSubmissionList.OpenSubmissionTask", "onPostExecute");
    // Clearing the field stops it from holding a dialog that has already been dismissed.
    dialog = null;

    final Activity activity = activityRef.get();
    if (activity != null) {
      // A null result counts as failure, and the null check also avoids unboxing null.
      if ((success != null) && success) {
        final Intent intent = Utils.getFormCompletionIntent(
            activity,
            FormStore.getInstance().getActiveSubmission().getForm().getSqlKey()
        );
        activity.startActivity(intent);
      } else {
        final AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(activity);
        alertDialogBuilder.setTitle(R.string.saved_submission_opening_failed_title);
        alertDialogBuilder.setMessage(R.string.saved_submission_opening_failed_message);
        alertDialogBuilder.setPositiveButton(
            R.string.saved_submission_opening_button,
            (dialog, which) -> {
            }
        );
        alertDialogBuilder.show();
      }
    }
  }
}
