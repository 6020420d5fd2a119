/*
 * Wires a drafts-list view holder to the views of its row layout and later detaches them. The
 * constructor looks up each view by id in the given root and stores it in the matching holder
 * field, and unbind undoes this by nulling every field it set; unbind may run only once per
 * binding.
 */
package com.britetix.android.forms.presentation.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britetix.android.forms.R;
import com.daimajia.swipe.SwipeLayout;

public class DraftsListAdapter$DraftsViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled in; unbind sets it to null, and that is how a second unbind
   * call is detected.
   */
  public DraftsListAdapter.DraftsViewHolder target;

  @UiThread
  public DraftsListAdapter$DraftsViewHolder_ViewBinding(DraftsListAdapter.DraftsViewHolder target,
      View source) {
    this.target = target;

    // Each lookup requires the view to exist and to match the given class, or it throws, and the
    // quoted field description appears in the error message.
    target.deleteDraftSwipeAction = Utils.findRequiredViewAsType(source, R.id.delete_draft_swipe_action, "field 'deleteDraftSwipeAction'", RelativeLayout.class);
    target.submitDraftSwipeAction = Utils.findRequiredViewAsType(source, R.id.submit_draft_swipe_action, "field 'submitDraftSwipeAction'", RelativeLayout.class);
    // progressBar is typed as a plain View in the holder, so no class is passed for a cast.
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.miniForm = Utils.findRequiredViewAsType(source, R.id.mini_form, "field 'miniForm'", ImageView.class);
    target.statusImg = Utils.findRequiredViewAsType(source, R.id.status_img, "field 'statusImg'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    target.formItemLayout = Utils.findRequiredViewAsType(source, R.id.form_item_layout, "field 'formItemLayout'", LinearLayout.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeLayout.class);
    target.progressBarContainer = Utils.findRequiredViewAsType(source, R.id.progress_bar_container, "field 'progressBarContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DraftsListAdapter.DraftsViewHolder target = this.target;
    // Clearing target before the fields means a repeated call fails here instead of touching the
    // holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deleteDraftSwipeAction = null;
    target.submitDraftSwipeAction = null;
    target.progressBar = null;
    target.miniForm = null;
    target.statusImg = null;
    target.title = null;
    target.description = null;
    target.status = null;
    target.formItemLayout = null;
    target.swipeLayout = null;
    target.progressBarContainer = null;
  }
}
