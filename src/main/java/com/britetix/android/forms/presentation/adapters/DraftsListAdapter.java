/*
 * Shows saved form drafts in a RecyclerView, one swipeable row per DraftsModel, and turns row
 * gestures into work on the form store. Binding a row fills its text and draws a progress bar
 * sized from the draft's completion percentage. It also wires three actions: tapping the row opens
 * the submission, the action on the left edge submits it for upload, and the action on the right
 * edge asks before deleting it. Queueing and deleting run in the two nested AsyncTasks on a
 * background thread, which report back through a toast, a snackbar or a bus event. The list in
 * models is re-sorted by DraftsListComparator on add and update, and each mutator sends the
 * matching RecyclerView notification.
 */
package com.britetix.android.forms.presentation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.events.BottombarTabChangedEvent;
import com.britetix.android.forms.presentation.events.BusProvider;
import com.britetix.android.forms.presentation.tasks.OpenSubmissionTask;
import com.britetix.android.forms.presentation.tours.DraftTour;
import com.britetix.android.forms.presentation.util.DraftsListComparator;
import com.britetix.android.forms.presentation.util.SnackBarFactory;
import com.britetix.android.forms.presentation.viewmodels.DraftsModel;
import com.britetix.android.forms.util.Utils;
import com.daimajia.swipe.SwipeLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DraftsListAdapter extends RecyclerView.Adapter<DraftsListAdapter.DraftsViewHolder> {

    /**
     * Holds the caller's own list object, not a copy, so add, remove, update and removeAll change
     * that list too, and adapter positions are indexes into it.
     */
    public final List<DraftsModel> models;
    public Activity activity;

    /**
     * Deletes each given submission from the form store on a background thread; the first failure
     * stops the loop, is logged, and ends in a failure toast.
     */
    public static class DeleteSubmissionTask extends AsyncTask<Submission, Void, Boolean> {
        /**
         * Weak, so a running task does not keep the context from being garbage collected; each use
         * checks for null first.
         */
        public final WeakReference<Context> contextRef;

        public DeleteSubmissionTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Boolean doInBackground(Submission... params) {
            try {
                for (Submission s : params) {
                    FormStore.getInstance().deleteSavedSubmission(s);

                }
                return true;
            } catch (Exception e) {
                final Context context = contextRef.get();
                if (context != null) {
                    FormsLog.logError(context, "DeleteSubmissionTask", "doInBackground", e);
                }
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            Context context = contextRef.get();
            // A null result counts as failure, and nothing is shown if the context is gone;
            // success shows no message.
            if (context != null && (success == null || !success)) {
                Toast.makeText(context, R.string.saved_submission_delete_failed_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Queues each submission for upload in the background and returns the first FormException
     * instead of throwing it, so onPostExecute on the main thread can decide what to show; a null
     * result means every submission was queued.
     */
    public static class QueueSubmissionUploadTask extends AsyncTask<Submission, Void, FormException> {

        public final WeakReference<Activity> activityRef;

        public QueueSubmissionUploadTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public FormException doInBackground(Submission... params) {
            try {
                for (Submission s : params) {
                    FormStore.getInstance().queueForUpload(s);
                }
            } catch (FormException e) {
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(FormException e) {
            if (e == null) {
                // On success, switches the bottom bar to the submissions tab through the event
                // bus, even if the activity reference is gone.
                BusProvider.getInstance().post(new BottombarTabChangedEvent(R.id.submissions_tab));
                return;
            }
            final Activity activity = activityRef.get();
            if (activity != null) {
                FormsLog.logError(activity, "DraftsListAdapter.QueueSubmissionUploadTask", "doInBackground", e);

                // The snackbar is anchored to the activity's content root view.
                SnackBarFactory.createSnackbar(activity, activity.findViewById(android.R.id.content), R.string.form_completion_save_error_message).show();
            }
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, showing a progress snackbar while
            // queueing runs.
            Activity activity = activityRef.get();
            if (activity != null) {
                SnackBarFactory.createSnackbar(activity, activity.findViewById(android.R.id.content), R.string.form_completion_submit_progress_message).show();
            }
        }
    }

    public DraftsListAdapter(List<DraftsModel> models, Activity activity) {
        this.models = models;
        this.activity = activity;
    }

    @NonNull
    @Override
    public DraftsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the stored activity rather than the parent's context; attachToRoot is
        // false because the RecyclerView adds the row itself.
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.drafts_row, parent, false);
        return new DraftsViewHolder(view);
    }

    /**
     * Holders are recycled, so every view state and listener is set again on each bind, and each
     * listener captures this position's model rather than looking it up later.
     */
    @Override
    public void onBindViewHolder(@NonNull final DraftsViewHolder holder, final int position) {
        final DraftsModel model = models.get(position);

        holder.title.setText(model.getTitle());
        Theme.configureTextView(activity, holder.title);

        if (!TextUtils.isEmpty(model.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(model.getDescription());
        } else {
            holder.description.setVisibility(View.GONE);
        }

        holder.progressBarContainer.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.VISIBLE);
        // The container's width is known only after layout, so sizing is posted to run later; for
        // a draft at 40 percent in a 500 px container the bar becomes 0.4 * 500 = 200 px.
        holder.progressBarContainer.post(() -> {
            int totalWidth = holder.progressBarContainer.getWidth();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
            // Dividing by 100.0 keeps the fraction in floating point before the cast truncates it
            // to whole pixels.
            layoutParams.width = (int) ((model.getProgressPercentage() / 100.0) * totalWidth);
            holder.progressBar.setLayoutParams(layoutParams);

            // Checked inside the posted block against the current list, so the tour runs only for
            // the row holding index 0 at the time the block runs.
            if (models.indexOf(model) == 0) {
                DraftTour draftTour = new DraftTour(holder.swipeLayout, holder.submitDraftSwipeAction, holder.deleteDraftSwipeAction, activity);
                draftTour.run();
            }
        });

        if (model.getLastUpdated() != null) {
            holder.status.setVisibility(View.VISIBLE);
            // Formats the last-updated time with the default locale's short date and short time
            // styles.
            holder.status.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(model.getLastUpdated()));
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // The saved submission is loaded on each click; a FormException is logged and no form
        // opens.
        holder.formItemLayout.setOnClickListener(view -> {
            try {
                Submission submission = FormStore.getInstance().getSavedSubmission(model.getSqlKey());
                OpenSubmissionTask task = new OpenSubmissionTask(activity);
                task.execute(submission);
            } catch (FormException e) {
                FormsLog.logError(activity, "DraftsListAdapter", "OnClickListener", e);
            }
        });

        // The submit action pulls out from the left edge and the delete action from the right
        // edge.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.submitDraftSwipeAction);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.deleteDraftSwipeAction);

        holder.submitDraftSwipeAction.setOnClickListener(v -> {
            // A valid draft is loaded and queued at once with no confirmation; an invalid one
            // closes the row and offers to open the form instead.
            if (model.isSubmissionValid()) {
                Long key = model.getSqlKey();
                try {
                    Submission submission = FormStore.getInstance().getSavedSubmission(key);
                    final QueueSubmissionUploadTask task = new QueueSubmissionUploadTask(activity);
                    task.execute(submission);
                } catch (FormException e) {
                    FormsLog.logError(activity, "DraftsListAdapter", "submitDraft", e);
                }
            } else {
                holder.swipeLayout.close();
                final long key = model.getSqlKey();

                AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(activity);
                alertDialogBuilder.setTitle(R.string.form_completion_validation_error_title);
                alertDialogBuilder.setMessage(R.string.form_completion_validation_error_message);
                alertDialogBuilder.setPositiveButton(R.string.form_completion_open_form, (dialogInterface, i) -> {
                    try {
                        Submission submission = FormStore.getInstance().getSavedSubmission(key);
                        final OpenSubmissionTask task = new OpenSubmissionTask(activity);
                        task.execute(submission);
                    } catch (FormException e) {
                        FormsLog.logError(activity, "DraftsListAdapter", "openForm", e);
                    }
                });
                // The empty listener leaves only the dialog's default dismissal.
                alertDialogBuilder.setNegativeButton(R.string.form_completion_close, (dialog, which) -> {
                });
                alertDialogBuilder.show();
            }
        });

        holder.deleteDraftSwipeAction.setOnClickListener(v -> {
            final Long key = model.getSqlKey();
            try {
                // The submission is loaded before the confirmation dialog, so a load failure is
                // logged and no dialog appears; the delete itself runs only after the positive
                // button.
                final Submission submission = FormStore.getInstance().getSavedSubmission(key);

                AlertDialog.Builder alertDialogBuilder = Utils.getAlertDialogBuilder(activity);
                alertDialogBuilder.setTitle(R.string.saved_submission_delete_confirm_title);
                alertDialogBuilder.setMessage(R.string.saved_submission_delete_confirm_message);
                alertDialogBuilder.setPositiveButton(R.string.saved_submission_delete, (dialog, which) -> {
                    DeleteSubmissionTask task = new DeleteSubmissionTask(activity);
                    task.execute(submission);
                });
                alertDialogBuilder.setNegativeButton(R.string.saved_submission_cancel_delete, (dialog, which) -> {
                });
                alertDialogBuilder.show();
            } catch (Exception e) {
                FormsLog.logError(activity, "FormsFragment", "parseIntentData", e);
            }
        });

        // Every row's status icon is the same white 25 dp pencil.
        holder.statusImg.setImageDrawable(new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_pencil).colorRes(android.R.color.white).sizeDp(25));

    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * After sorting, indexOf finds where the model landed, and that position is reported as
     * inserted; an equal model already in the list would be found first instead.
     */
    public void add(DraftsModel model) {
        models.add(model);
        Collections.sort(models, new DraftsListComparator());
        notifyItemInserted(models.indexOf(model));
    }

    public void remove(DraftsModel model) {
        // The model must be present: indexOf returns -1 otherwise, and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = models.indexOf(model);
        models.remove(position);
        notifyItemRemoved(position);
    }

    public void update(DraftsModel oldItem, DraftsModel newItem) {
        // oldItem must be in the list, or set(-1, ...) throws. The re-sort afterwards can move the
        // row, so the move is notified with the change at newItem's sorted index.
        int position = models.indexOf(oldItem);
        models.set(position, newItem);
        Collections.sort(models, new DraftsListComparator());
        // For example, if oldItem sat at 3 and newItem sorts to 0, the row is reported as moved
        // from 3 to 0 and then as changed at 0.
        int newPosition = models.indexOf(newItem);
        notifyItemMoved(position, newPosition);
        notifyItemChanged(newPosition);
    }

    public void removeAll() {
        if (!models.isEmpty()) {
            // Removing through the iterator from the front means indexOf finds each model at 0, so
            // every notification is a removal at position 0, which matches the shrinking list.
            Iterator<DraftsModel> iterator = models.iterator();
            while (iterator.hasNext()) {
                DraftsModel model = iterator.next();
                int position = models.indexOf(model);
                iterator.remove();
                notifyItemRemoved(position);
            }
        }

    }

    /**
     * Linear search that returns the first model whose server id equals the argument, or null if
     * none does; TextUtils.equals treats two nulls as equal, so a null argument matches the first
     * model with a null id.
     */
    public DraftsModel getModelByIdToServer(String IdToServer) {
        if (models.isEmpty())
            return null;
        for (DraftsModel model : models) {
            if (TextUtils.equals(model.getIdToServer(), IdToServer))
                return model;
        }
        return null;
    }


    /**
     * Holds one row's views; the ButterKnife bind call in the constructor fills every annotated
     * field from the inflated row.
     */
    public static class DraftsViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.submit_draft_swipe_action)
        public RelativeLayout submitDraftSwipeAction;
        @BindView(R.id.delete_draft_swipe_action)
        public RelativeLayout deleteDraftSwipeAction;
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
        @BindView(R.id.swipe_layout)
        public SwipeLayout swipeLayout;
        @BindView(R.id.form_item_layout)
        public LinearLayout formItemLayout;
        @BindView(R.id.progress_bar_container)
        public LinearLayout progressBarContainer;
        /**
         * Declared as a plain View since only its width and visibility are changed.
         */
        @BindView(R.id.progress_bar)
        public View progressBar;

        public DraftsViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
