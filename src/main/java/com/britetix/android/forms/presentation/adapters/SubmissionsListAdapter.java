/*
 * Shows form submissions as swipeable rows, kept in order by upload state and date. The adapter
 * keeps no copy of its list: it sorts and edits the list it is given, and each mutator sends the
 * matching RecyclerView notification for the new positions. A row that is not in the saved state
 * wires its left edge to retry and its right edge to remove from the upload queue. Both actions
 * look the submission up in the store by its SQL key and hand it to a background task. A failed
 * first row also starts a swipe tour.
 */
package com.britetix.android.forms.presentation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.ObjectsCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.tours.SubmissionTour;
import com.britetix.android.forms.presentation.util.SubmissionDateComparator;
import com.britetix.android.forms.presentation.util.SubmissionStateComparator;
import com.britetix.android.forms.presentation.viewmodels.SubmissionViewType;
import com.britetix.android.forms.presentation.viewmodels.SubmissionsModel;
import com.britetix.android.forms.util.Utils;
import com.daimajia.swipe.SwipeLayout;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * @see RecyclerView.Adapter
 *
 * Adapter that manages displaying form submissions.
 */
public class SubmissionsListAdapter extends RecyclerView.Adapter<SubmissionsListAdapter.SubmissionsViewHolder> {

    /**
     * Holds the views of one row. The generated binding fills the fields while the holder is
     * built, so they are set before any bind call.
     */
    public static class SubmissionsViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.retry_swipe_action)
        public RelativeLayout retrySwipeAction;
        @BindView(R.id.delete_submission_swipe_action)
        public RelativeLayout deleteSubmissionSwipeAction;
        @BindView(R.id.progress_bar)
        public View progressBar;
        @BindView(R.id.mini_form)
        public ImageView miniForm;
        @BindView(R.id.status_img)
        public ImageView statusImg;
        @BindView(R.id.title)
        public TextView title;
        @BindView(R.id.description)
        public TextView description;
        @BindView(R.id.status)
        public TextView status;
        @BindView(R.id.form_item_layout)
        public LinearLayout formItemLayout;
        @BindView(R.id.swipe_layout)
        public SwipeLayout swipeLayout;
        @BindView(R.id.progress_bar_container)
        public LinearLayout progressBarContainer;
        @BindView(R.id.status_icon_layout)
        public RelativeLayout statusImgLayout;
        @BindView(R.id.progress)
        public ProgressBar progress;
        @BindView(R.id.progress_app_compat)
        public ProgressBar materialProgress;

        public SubmissionsViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Retries uploads of the given submissions off the main thread and reports nothing back. The
     * context is held weakly so a pending task does not keep the activity alive; once the context
     * is collected, errors are not logged. The first exception ends the loop, so later submissions
     * in the same call are not retried.
     */
    public static class RetryUpload extends AsyncTask<Submission, Void, Void> {

        public final WeakReference<Context> contextRef;

        public RetryUpload(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Void doInBackground(Submission... params) {
            try {
                for (Submission submission : params) {
                    FormStore.getInstance().retryUpload(submission);
                }
            } catch (Exception e) {
                Context context = contextRef.get();
                if (context != null) {
                    FormsLog.logError(context, "RetryUpload", "doInBackground", e);
                }
            }

            return null;
        }
    }

    /**
     * Removes submissions from the upload queue off the main thread, then shows a toast on the
     * main thread when nothing was removed.
     */
    public static class RemoveFromQueue extends AsyncTask<Submission, Void, Boolean> {

        public final WeakReference<Context> contextRef;

        public RemoveFromQueue(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Boolean doInBackground(Submission... params) {
            try {
                boolean removed = false;
                for (Submission submission : params) {
                    // Once a removal has succeeded, the remaining submissions are not removed
                    removed = removed || FormStore.getInstance().removeFromUploadQueue(submission);
                }

                return removed;
            } catch (Exception e) {
                Context context = contextRef.get();
                if (context != null) {
                    FormsLog.logError(context, "RemoveFromQueue", "doInBackground", e);
                }
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            Context context = contextRef.get();
            // A null result counts as failure too. If the context is gone, no toast is shown.
            if (context != null && (result == null || !result)) {
                Toast.makeText(context, R.string.upload_queue_remove_failed_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shared with the caller and reordered in place by sort. An index in this list is the adapter
     * position.
     */
    public final List<SubmissionsModel> models;

    @NonNull
    public final Activity context;

    /**
     * The given list is sorted at once, so positions match display order from the first bind.
     */
    public SubmissionsListAdapter(List<SubmissionsModel> models, @NonNull Activity context) {
        this.models = models;
        this.context = context;

        // sort
        sort();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    @NonNull
    public SubmissionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without attaching, because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.submissions_row, parent, false);
        return new SubmissionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubmissionsViewHolder holder, int position) {
        final SubmissionsModel model = models.get(position);
        // A null entry returns early and leaves the recycled row showing what it last bound.
        if (model == null) {
            return;
        }

        holder.title.setText(model.getTitle());
        holder.title.setTextColor(ContextCompat.getColor(context, R.color.upload_status_background_color));
        Theme.configureTextView(context, holder.title);

        SubmissionViewType style = AdapterCommons.getSubmissionStateStyle(context, model.getUploadState());

        String desc = model.getDescription();
        holder.description.setText(desc);
        Date lastUpdate = model.getLastUpdated();
        // Uses the default locale's short date and time. With no last update the string is empty.
        String statusDate = lastUpdate == null ? "" :
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lastUpdate);
        holder.status.setText(statusDate);

        // The date line and the description never show together: the description shows only when
        // there is no date and the description is non-empty. For example, no last update with
        // description "Draft" shows the description, while any date hides it.
        holder.status.setVisibility(TextUtils.isEmpty(statusDate) ? View.GONE : View.VISIBLE);
        holder.description.setVisibility(TextUtils.isEmpty(statusDate) && !TextUtils.isEmpty(desc) ? View.VISIBLE : View.GONE);

        holder.statusImg.setImageDrawable(new IconicsDrawable(context, style.getIconDrawableId())
                .colorRes(android.R.color.white)
                .sizeDp(25));
        holder.statusImgLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.upload_status_background_color));

        // Both branches set swipe state and action visibility, because a recycled holder keeps the
        // previous row's settings.
        if (model.getUploadState().equals(Submission.State.SAVED)) {
            // Don't allow swipe if not yet submitted
            holder.swipeLayout.setRightSwipeEnabled(false);
            holder.swipeLayout.setLeftSwipeEnabled(false);
            holder.deleteSubmissionSwipeAction.setVisibility(View.GONE);
            holder.retrySwipeAction.setVisibility(View.GONE);
        } else {
            // Allow swipe for the other states
            holder.swipeLayout.setRightSwipeEnabled(true);
            holder.swipeLayout.setLeftSwipeEnabled(true);
            holder.deleteSubmissionSwipeAction.setVisibility(View.VISIBLE);
            holder.retrySwipeAction.setVisibility(View.VISIBLE);

            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.retrySwipeAction);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.deleteSubmissionSwipeAction);

            // The listener captures this bind's model and looks up the stored submission by its
            // key at click time. A failed lookup is logged, and the swipe closes either way.
            holder.retrySwipeAction.setOnClickListener(view -> {
                Long id = model.getSqlKey();
                try {
                    Submission submission = FormStore.getInstance().getUploadQueueSubmission(id);
                    new RetryUpload(context).execute(submission);
                } catch (FormException e) {
                    FormsLog.logError(context, "SubmissionsListAdapter", "retryFormUpload", e);
                }
                // Close the swipe layout
                holder.swipeLayout.close(true);
            });

            // Removal runs only from the positive button of the confirmation dialog, and cancel
            // does nothing. If the lookup fails, no dialog is shown.
            holder.deleteSubmissionSwipeAction.setOnClickListener(view -> {
                Long id = model.getSqlKey();
                try {
                    final Submission submission = FormStore.getInstance().getUploadQueueSubmission(id);

                    AlertDialog.Builder builder = Utils.getAlertDialogBuilder(context);
                    builder.setTitle(R.string.upload_queue_remove_confirm_title);
                    builder.setMessage(R.string.upload_queue_remove_confirm_message);
                    builder.setPositiveButton(R.string.upload_queue_remove, (dialog, label) -> {
                        new RemoveFromQueue(context).execute(submission);
                    });
                    builder.setNegativeButton(R.string.upload_queue_cancel_remove, (dialog, label) -> {
                        ;
                    });
                    builder.show();
                } catch (FormException e) {
                    FormsLog.logError(context, "SubmissionsListAdapter", "removeFormUploadQueue", e);
                }

            });
        }

        AdapterCommons.rotateSubmissionStateIcon(holder.statusImg, model.getUploadState());

        // indexOf matches by equality, so the tour starts when this failed model is the first
        // equal one in the list. It starts again on every bind of that row.
        if (model.getUploadState().equals(Submission.State.UPLOAD_FAILED) &&
                models.indexOf(model) == 0) {
            SubmissionTour tour = new SubmissionTour(holder.swipeLayout,
                    holder.retrySwipeAction,
                    holder.deleteSubmissionSwipeAction,
                    context);
            tour.run();
        }

        if (model.getUploadState().equals(Submission.State.UPLOADING)) {
            holder.progressBarContainer.setVisibility(View.VISIBLE);
            // Lollipop and later use the compat bar, stretched to three times its height; earlier
            // versions use the plain bar. Other states only hide the container.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.materialProgress.setVisibility(View.VISIBLE);
                holder.materialProgress.setScaleY(3f);
            } else {
                holder.progress.setVisibility(View.VISIBLE);
            }
        } else {
            holder.progressBarContainer.setVisibility(View.GONE);
        }
    }

    public void remove(SubmissionsModel submissionsModel) {
        // The model must be present. For a missing one indexOf gives -1, and List.remove then
        // throws.
        int pos = models.indexOf(submissionsModel);
        models.remove(pos);
        notifyItemRemoved(pos);
    }

    public void removeAll() {
        if (!models.isEmpty()) {
            // Each step visits the current first element, so every removal is notified at position
            // 0 before the next element shifts up into that slot.
            for (Iterator<SubmissionsModel> iter = models.iterator(); iter.hasNext(); ) {
                SubmissionsModel model = iter.next();
                int pos = models.indexOf(model);
                iter.remove();
                notifyItemRemoved(pos);
            }
        }
    }

    public void add(SubmissionsModel submission) {
        models.add(submission);
        // Sorting before the lookup notifies at the model's sorted position rather than at the end
        // of the list.
        sort();
        int pos = models.indexOf(submission);
        notifyItemInserted(pos);
    }

    @Nullable
    public SubmissionsModel getModelByIdToServer(String idToServer) {
        if (models.isEmpty()) {
            return null;
        }

        // Null models and models with no server id are skipped, so a null or empty argument never
        // matches.
        for (SubmissionsModel model : models) {
            if (model == null
                    || TextUtils.isEmpty(model.getIdToServer())) {
                continue;
            }

            if (ObjectsCompat.equals(model.getIdToServer(), idToServer)) {
                return model;
            }
        }

        return null;
    }

    /**
     * oldModel must be in the list. The re-sort can move the row, so the move is notified with the
     * change; otherwise rows in between would keep another model's binding.
     */
    public void update(SubmissionsModel oldModel, SubmissionsModel model) {
        int pos = models.indexOf(oldModel);
        models.set(pos, model);
        sort();
        // For example, if the replaced row sat at 2 and sorts to 0, notifyItemMoved(2, 0) shifts
        // the rows between, and the change notice then rebinds row 0 with the new model.
        notifyItemMoved(pos, models.indexOf(model));
        pos = models.indexOf(model);
        notifyItemChanged(pos);
    }

    public final void sort() {
        // Collections.sort is stable, so the second pass orders by state while models of equal
        // state keep the date order from the first pass. The method is final, so the call from the
        // constructor cannot reach a subclass override.
        Collections.sort(models, new SubmissionDateComparator());
        Collections.sort(models, new SubmissionStateComparator());
    }
}
