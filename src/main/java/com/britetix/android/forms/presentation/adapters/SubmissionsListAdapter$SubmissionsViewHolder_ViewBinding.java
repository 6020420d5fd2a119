/*
 * Fills the public view fields of a submissions list row holder by looking up each id in the row's
 * view, and clears them again on unbind. The constructor must run before the holder's fields are
 * read. Unbind drops the link to the holder before clearing, so a second unbind fails instead of
 * clearing twice.
 */
package com.britetix.android.forms.presentation.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.daimajia.swipe.SwipeLayout;

public class SubmissionsListAdapter$SubmissionsViewHolder_ViewBinding implements Unbinder {
  /**
   * The only state. It is non-null from construction until unbind runs.
   */
  public SubmissionsListAdapter.SubmissionsViewHolder target;

  @UiThread
  public SubmissionsListAdapter$SubmissionsViewHolder_ViewBinding(
      SubmissionsListAdapter.SubmissionsViewHolder target, View source) {
    this.target = target;

    // Each lookup casts the found view to the named class. If the row layout lacks the id or the
    // type differs, it fails with the quoted field description, and binding stops at that field.
    target.deleteSubmissionSwipeAction = Utils.findRequiredViewAsType(source, R.id.delete_submission_swipe_action, "field 'deleteSubmissionSwipeAction'", RelativeLayout.class);
    target.retrySwipeAction = Utils.findRequiredViewAsType(source, R.id.retry_swipe_action, "field 'retrySwipeAction'", RelativeLayout.class);
    // The progress bar field is declared as a plain View, so no cast is asked for here.
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.miniForm = Utils.findRequiredViewAsType(source, R.id.mini_form, "field 'miniForm'", ImageView.class);
    target.statusImg = Utils.findRequiredViewAsType(source, R.id.status_img, "field 'statusImg'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    target.formItemLayout = Utils.findRequiredViewAsType(source, R.id.form_item_layout, "field 'formItemLayout'", LinearLayout.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeLayout.class);
    target.progressBarContainer = Utils.findRequiredViewAsType(source, R.id.progress_bar_container, "field 'progressBarContainer'", LinearLayout.class);
    target.statusImgLayout = Utils.findRequiredViewAsType(source, R.id.status_icon_layout, "field 'statusImgLayout'", RelativeLayout.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.materialProgress = Utils.findRequiredViewAsType(source, R.id.progress_app_compat, "field 'materialProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubmissionsListAdapter.SubmissionsViewHolder target = this.target;
    // A null target means unbind already ran, so a repeated call is rejected rather than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field lets the row's views be released. The holder must not touch them after
    // this point.
    target.deleteSubmissionSwipeAction = null;
    target.retrySwipeAction = null;
    target.progressBar = null;
    target.miniForm = null;
    target.statusImg = null;
    target.title = null;
    target.description = null;
    target.status = null;
    target.formItemLayout = null;
    target.swipeLayout = null;
    target.progressBarContainer = null;
    target.statusImgLayout = null;
    target.progress = null;
    target.materialProgress = null;
  }
}
