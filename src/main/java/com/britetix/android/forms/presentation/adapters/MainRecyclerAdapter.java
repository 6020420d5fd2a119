/*
 * Shows forms, dispatches, drafts and uploads in a RecyclerView as four sections, each with its
 * own header. The adapter supports search and type filtering, swipe actions on rows, and
 * background tasks for drafts and queued uploads. models holds the rows on screen and original
 * holds the full set; add, update and remove change both lists, while the Filter rebuilds models
 * from original using the query text and the filter field. Both lists are sorted by title and then
 * by form type, and relativeToHeadersIndex turns a models index into an adapter position by adding
 * the row's form type ordinal plus one. Row clicks and swipe buttons load Submission objects from
 * FormStore and pass them to the nested AsyncTasks, which hold the Activity weakly and report
 * failures to the user.
 */
package com.britetix.android.forms.presentation.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.FormException;
import com.britetix.android.forms.data.FormStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.presentation.Theme;
import com.britetix.android.forms.presentation.adapters.base.SectionedRecyclerAdapter;
import com.britetix.android.forms.presentation.fragments.AllFormFragment;
import com.britetix.android.forms.presentation.listeners.EventListener;
import com.britetix.android.forms.presentation.tasks.OpenSubmissionTask;
import com.britetix.android.forms.presentation.util.AllListFormTypeComparator;
import com.britetix.android.forms.presentation.util.AllListTitleComparator;
import com.britetix.android.forms.presentation.util.SnackBarFactory;
import com.britetix.android.forms.presentation.viewmodels.AllListModel;
import com.britetix.android.forms.presentation.viewmodels.FormDownloadState;
import com.britetix.android.forms.presentation.viewmodels.FormType;
import com.britetix.android.forms.presentation.viewmodels.SubmissionViewType;
import com.britetix.android.forms.util.Utils;
import com.daimajia.swipe.SwipeLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MainRecyclerAdapter extends SectionedRecyclerAdapter<MainRecyclerAdapter.ViewHolder> implements Filterable {

    /**
     * Rows currently on screen, in sorted order. Filtering clears and refills this same list
     * object, and every adapter position here comes from an index into it.
     */
    public List<AllListModel> models;
    public Activity activity;
    /**
     * Application context taken from the activity, used for theming, colors and icon drawables.
     * Dialogs, strings and tasks use activity itself.
     */
    public Context context;
    public String searchQuery;
    public TextView formCount;
    public FormType filter;
    /**
     * Maps section index 0 to 3 to the form type that getItemCount counts. onBindHeaderViewHolder
     * repeats this mapping in its switch, so the two must change together.
     */
    public ArrayMap<Integer, FormType> sections;
    /**
     * Full set of rows that every filter pass reads from. add, update and remove keep it in step
     * with models.
     */
    public List<AllListModel> original;
    /**
     * Optional callback that receives the models index of a row after add or update. When it is
     * null, no one is notified.
     */
    public EventListener<Integer> indexModifiedListener;
    /**
     * While true, header text stays hidden even for sections that have rows.
     */
    public Boolean searching;
    public AllFormFragment allFragment;

    /**
     * Time of the last accepted row click, from SystemClock.elapsedRealtime. It is one field
     * shared by all rows, so a click on any row blocks clicks on every row for three seconds.
     */
    public long mLastClickTime = 0L;

    public MainRecyclerAdapter(AllFormFragment allFragment, Activity activity, List<AllListModel> models) {
        this.models = models;
        // original is copied before sorting, so it keeps the caller's order until a row is added
        // or updated.
        this.original = new ArrayList<>();
        this.original.addAll(models);
        this.activity = activity;
        this.allFragment = allFragment;
        this.context = activity.getApplicationContext();
        sections = new ArrayMap<>();
        sections.put(0, FormType.Template);
        sections.put(1, FormType.Dispatch);
        sections.put(2, FormType.Draft);
        sections.put(3, FormType.Upload);
        this.searchQuery = null;
        this.filter = FormType.All;
        this.searching = false;
        // Collections.sort is stable. Sorting by title first and by form type second keeps the
        // title order among rows the type comparator treats as equal.
        Collections.sort(models, new AllListTitleComparator());
        Collections.sort(models, new AllListFormTypeComparator());
    }

    /**
     * Get the rows in this adapter
     *
     * @return Row models
     */
    public List<AllListModel> getModels() {
        return models;
    }

    /**
     * Add a row to the adapter
     *
     * @param model New row to add
     */
    public void add(AllListModel model) {
        models.add(model);
        Collections.sort(models, new AllListTitleComparator());
        Collections.sort(models, new AllListFormTypeComparator());
        // The index is read after sorting, so the insert notification and the listener both get
        // the row's new place. For example, a row that lands at models index 2 with a type ordinal
        // of 0 is announced at adapter position 3.
        int index = models.indexOf(model);
        // original is sorted the same way, so the next filter pass builds models in the same
        // order.
        original.add(model);
        Collections.sort(original, new AllListTitleComparator());
        Collections.sort(original, new AllListFormTypeComparator());
        notifyItemInserted(relativeToHeadersIndex(index));
        notifyIndexModifiedListener(index);
    }

    public void notifyIndexModifiedListener(Integer modifiedIndex) {
        if (indexModifiedListener != null) {
            indexModifiedListener.onResult(modifiedIndex);
        }
    }

    @Nullable
    public AllListModel getModelById(long id) {
        if (this.models.isEmpty()) {
            return null;
        }
        for (AllListModel model : this.models) {
            if (model != null && model.getIdentifier() == id) {
                return model;
            }
        }
        return null;
    }

    public AllListModel getModelByIdToServer(String idToServer) {
        // Rows with an empty idToServer never match, so an empty argument finds nothing. Like
        // getModelById, this looks only at the rows on screen.
        if (this.models.isEmpty()) {
            return null;
        }
        for (AllListModel model : this.models) {
            if (model != null && !TextUtils.isEmpty(model.getIdToServer()) && model.getIdToServer().equals(idToServer)) {
                return model;
            }
        }
        return null;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Only stores the query. publishResults reads it to decide whether to show the match count;
     * filtering still has to be started through getFilter().
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;

    }

    public void setFilter(FormType formType) {
        // Read by the next performFiltering call. The list does not change until a filter pass
        // runs.
        this.filter = formType;
    }

    /**
     * Get the number of rows in a section
     *
     * @param section
     */
    @Override
    public int getItemCount(int section) {
        // sections.get returns null for an index outside 0 to 3, and sectionCount(null) is 0
        // because no row's type equals null. For example, two Template rows and one Draft give 2
        // for section 0 and 1 for section 2.
        return sectionCount(sections.get(section));
    }

    /**
     * Update a single row in the adapter
     *
     * @param model Model of row to update
     */
    public void update(AllListModel oldModel, AllListModel model) {
        // oldModel must be in models. Otherwise indexOf returns -1 and set(-1, ...) throws
        // IndexOutOfBoundsException.
        final int index = models.indexOf(oldModel);
        models.set(index, model);
        Collections.sort(models, new AllListTitleComparator());
        Collections.sort(models, new AllListFormTypeComparator());
        // The position is read after re-sorting, so a change that moves the row reports where it
        // now sits. Only that one position gets notifyItemChanged.
        int updatedIndex = models.indexOf(model);
        int relativeIndex = relativeToHeadersIndex(updatedIndex);
        // A null model at the new index gives -1. The method then returns before original is
        // updated or the listener is called.
        if(relativeIndex == -1) return;
        notifyItemChanged(relativeIndex);
        original.set(original.indexOf(oldModel), model);
        Collections.sort(original, new AllListTitleComparator());
        Collections.sort(original, new AllListFormTypeComparator());
        notifyIndexModifiedListener(updatedIndex);
    }

    /**
     * Remove a row from the adapter
     *
     * @param model past model to remove
     */
    public void remove(AllListModel model) {
        // The index and adapter position are taken before removal because relativeToHeadersIndex
        // reads the model at that index. A model missing from models gives -1, and get(-1) throws.
        final int index = models.indexOf(model);
        final int relativeIndex = relativeToHeadersIndex(index);
        models.remove(index);
        // Removes the first equal element from original. No re-sort is needed, since removing a
        // row keeps the rest in order.
        original.remove(model);
        notifyItemRemoved(relativeIndex);
    }

    /**
     * Remove all the rows from a adapter
     */
    public void removeAll() {
        // original is emptied first, so any later filter pass shows nothing until rows are added
        // again.
        original.clear();
        if (!models.isEmpty()) {
            Iterator<AllListModel> iterator = models.iterator();
            while (iterator.hasNext()) {
                AllListModel model = iterator.next();
                // Removal goes through the iterator, which avoids ConcurrentModificationException.
                // Each step removes the current head, so index is 0 every time and the notified
                // position is 1 plus the type ordinal of the row being removed.
                final int index = models.indexOf(model);
                final int relativeIndex = relativeToHeadersIndex(index);
                iterator.remove();
                notifyItemRemoved(relativeIndex);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                Filter.FilterResults results = new FilterResults();
                List<AllListModel> formsArr = new ArrayList<>();
                List<AllListModel> widgetsArr = new ArrayList<>();

                // Matches the query as a case-insensitive substring of the title and description
                // joined by a space. For example, the query "INSP" matches the title "Site
                // inspection".
                if (!TextUtils.isEmpty(charSequence)) {
                    for (AllListModel model : original) {
                        String text = model.getTitle() + " " + model.getDescription();
                        if (text.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            formsArr.add(model);
                        }
                    }
                } else {
                    // An empty or null query keeps every row, and original itself is passed on
                    // rather than a copy.
                    formsArr = original;
                }

                // The type filter is applied after the text match, so a row must pass both.
                // FormType.All skips the type filter.
                if (filter.equals(FormType.All)) {
                    results.values = formsArr;
                    results.count = formsArr.size();
                } else {
                    for (AllListModel model : formsArr) {
                        if (model.getFormType().equals(filter)) {
                            widgetsArr.add(model);
                        }
                    }
                    results.values = widgetsArr;
                    results.count = widgetsArr.size();
                }
                return results;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // models is cleared and refilled in place, so the list that getModels returns and
                // the caller passed in remains the same object.
                models.clear();
                // The cast holds because values is either original, built as an ArrayList, or a
                // new ArrayList from performFiltering.
                ArrayList<AllListModel> filteredModelsArr = (ArrayList) filterResults.values;
                if (filteredModelsArr != null) {
                    models.addAll(filteredModelsArr);
                    notifyDataSetChanged();
                    // formCount must be set through setFormCount before any result is published,
                    // because it is used here without a null check.
                    if (models.size() == 0) {
                        formCount.setVisibility(View.GONE);
                        allFragment.toggleEmptyView(true);
                    } else {
                        // The count appears only while a query is set; for example, 3 matches show
                        // "3" followed by the found string. With no query, formCount keeps its
                        // previous visibility.
                        if (!TextUtils.isEmpty(searchQuery)) {
                            formCount.setVisibility(View.VISIBLE);
                            formCount.setText(models.size() + activity.getString(R.string.main_recycler_forms_found));
                        }
                        allFragment.toggleEmptyView(false);
                    }
                }
            }
        };
    }

    @Override
    public int getSectionCount() {
        // Fixed at four, matching keys 0 to 3 of sections and the four cases in
        // onBindHeaderViewHolder.
        return 4;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers and rows use one layout, whatever viewType is. Each bind hides the parts of that
        // layout it does not use.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_forms_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolder holder, int section) {
        // Holders are recycled between header and row positions, so a header must hide the row
        // parts a previous row bind showed.
        holder.formItemLayout.setVisibility(View.GONE);
        holder.deleteDraftAction.setVisibility(View.GONE);
        holder.submitDraftAction.setVisibility(View.GONE);
        holder.swipeLayout.setVisibility(View.GONE);

        FormType formType = null;
        switch (section) {
            case 0:
                formType = FormType.Template;
                break;
            case 1:
                formType = FormType.Dispatch;
                break;
            case 2:
                formType = FormType.Draft;
                break;
            case 3:
                formType = FormType.Upload;
                break;
        }
        // A header shows only when its section has rows and no search is active.
        if (sectionCount(formType) > 0 && !searching) {
            holder.sectionHeader.setVisibility(View.VISIBLE);
            holder.sectionHeader.setText(section == 0 ? activity.getString(R.string.main_recycler_section_forms) : section == 1 ? activity.getString(R.string.main_recycler_section_dispatches) :
                    section == 2 ? activity.getString(R.string.main_recycler_section_drafts) : section == 3 ? activity.getString(R.string.main_recycler_section_uploads) : "");
        } else {
            holder.sectionHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int section, int relativePosition, int absolutePosition) {
        // A row hides the header part of the shared layout for the same recycling reason.
        holder.sectionHeaderLayout.setVisibility(View.GONE);
        // absolutePosition indexes models directly. A null model leaves the rest of the holder as
        // the last bind left it.
        final AllListModel model = models.get(absolutePosition);
        if (model == null) return;

        holder.formItemLayout.setVisibility(View.VISIBLE);
        holder.title.setText(model.getTitle());
        Theme.configureTextView(context, holder.title);
        if (!TextUtils.isEmpty(model.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(model.getDescription());
        } else {
            holder.description.setVisibility(View.GONE);
        }


        // Draft rows reveal submit when dragged from the left edge and delete from the right edge.
        // The listeners capture this bind's model, and each rebind replaces them.
        if (model.getFormType().equals(FormType.Draft)) {
            holder.swipeLayout.setRightSwipeEnabled(true);
            holder.swipeLayout.setLeftSwipeEnabled(true);
            holder.deleteDraftAction.setVisibility(View.VISIBLE);
            holder.submitDraftAction.setVisibility(View.VISIBLE);
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.submitDraftAction);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.deleteDraftAction);

            holder.submitDraftAction.setOnClickListener(view -> {
                // A valid draft is loaded from FormStore by its SQL key and queued for upload on a
                // background task. An invalid one closes the swipe and offers to reopen the form
                // in a dialog instead.
                if (model.isSubmissionValid()) {
                    // get the model's sql key
                    Long sqlKey = model.getSqlKey();
                    try {
                        Submission modelSubmission = FormStore.getInstance().getSavedSubmission(sqlKey);
                        new QueueSubmissionUploadTask(activity).execute(modelSubmission);
                    } catch (FormException e) {
                        FormsLog.logError(activity, "MainRecyclerAdapter", "submitDraft", e);
                    }
                } else {
                    // close swipe view
                    holder.swipeLayout.close();
                    final Long modelSqlKey = model.getSqlKey();
                    AlertDialog.Builder builder = Utils.getAlertDialogBuilder(activity);
                    builder.setTitle(R.string.form_completion_validation_error_title);
                    builder.setMessage(R.string.form_completion_validation_error_message);
                    builder.setPositiveButton(R.string.form_completion_open_form, (dialog, which) -> {
                        // get submission state of selected model
                        Submission uploadSubmission;
                        try {
                            uploadSubmission = FormStore.getInstance().getSavedSubmission(modelSqlKey);
                            new OpenSubmissionTask(activity).execute(uploadSubmission);
                        } catch (FormException e) {
                            FormsLog.logError(activity, MainRecyclerAdapter.class.getName(), "openForm", e);
                        }

                    });
                    builder.setNegativeButton(R.string.form_completion_close, (dialog, which) -> {
                        // do nothing, just close
                    });
                    builder.show();
                }
            });

            holder.deleteDraftAction.setOnClickListener(view -> {
                // get the model's sql key
                final Long sqlKey = model.getSqlKey();
                // The submission is loaded before the dialog opens, so a failed load is only
                // logged and no dialog appears. Deletion runs only after the user confirms.
                try {
                    // get submission state of selected model
                    final Submission modelSubmission = FormStore.getInstance().getSavedSubmission(sqlKey);
                    // create dialog with options
                    AlertDialog.Builder builder = Utils.getAlertDialogBuilder(activity);
                    builder.setTitle(R.string.saved_submission_delete_confirm_title);
                    builder.setMessage(R.string.saved_submission_delete_confirm_message);
                    builder.setPositiveButton(R.string.saved_submission_delete, (dialog, which) -> {
                        new DeleteSubmissionTask(activity).execute(modelSubmission);
                    });
                    builder.setNegativeButton(R.string.saved_submission_cancel_delete, (dialog, which) -> {
                        // Nothing to do.
                    });
                    builder.show();
                } catch (Exception e) {
                    FormsLog.logError(activity, "MainRecyclerAdapter", "deleteDraft", e);
                }
            });
        }

        if (model.getFormType().equals(FormType.Upload)) {
            // A SAVED upload gets no swipe actions. Any other state offers retry on the left edge
            // and removal from the upload queue on the right, reusing the delete view.
            if (model.getUploadState().equals(Submission.State.SAVED)) {
                holder.swipeLayout.setRightSwipeEnabled(false);
                holder.swipeLayout.setLeftSwipeEnabled(false);
                holder.deleteDraftAction.setVisibility(View.GONE);
                holder.retrySwipeAction.setVisibility(View.GONE);
            } else {
                holder.swipeLayout.setRightSwipeEnabled(true);
                holder.swipeLayout.setLeftSwipeEnabled(true);
                holder.deleteDraftAction.setVisibility(View.VISIBLE);
                holder.retrySwipeAction.setVisibility(View.VISIBLE);
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.retrySwipeAction);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.deleteDraftAction);

                holder.retrySwipeAction.setOnClickListener(view -> {
                    // get submission sql key of selected model
                    Long sqlKey = model.getSqlKey();
                    try {
                        // Upload rows are read from the upload queue rather than from saved
                        // submissions, using the same SQL key.
                        Submission uploadSubmission = FormStore.getInstance().getUploadQueueSubmission(sqlKey);
                        new RetryUpload(activity).execute(uploadSubmission);
                    } catch (FormException e) {
                        FormsLog.logError(activity, "MainRecyclerAdapter", "retryFormUpload", e);
                    }
                });

                holder.deleteDraftAction.setOnClickListener(view -> {
                    // get submission sql key of selected model
                    final Long sqlKey = model.getSqlKey();
                    // Follows the same load-then-confirm order as draft deletion, but a confirm
                    // removes the queue entry through RemoveFromQueue.
                    try {
                        // get submission state of selected model
                        final Submission uploadSubmission = FormStore.getInstance().getUploadQueueSubmission(sqlKey);
                        // create dialog with options
                        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(activity);
                        builder.setTitle(R.string.upload_queue_remove_confirm_title);
                        builder.setMessage(R.string.upload_queue_remove_confirm_message);
                        builder.setPositiveButton(R.string.upload_queue_remove, (dialog, which) -> {
                            new RemoveFromQueue(activity).execute(uploadSubmission);
                        });
                        builder.setNegativeButton(R.string.upload_queue_cancel_remove, (dialog, which) -> {
                            // Nothing to do.
                        });
                        builder.show();
                    } catch (FormException e) {
                        FormsLog.logError(activity, "MainRecyclerAdapter", "removeFormUploadQueue", e);
                    }
                });
            }
        }

        // Template and Dispatch rows have swiping turned off in both directions.
        if (model.getFormType().equals(FormType.Template) || model.getFormType().equals(FormType.Dispatch)) {
            holder.swipeLayout.setRightSwipeEnabled(false);
            holder.swipeLayout.setLeftSwipeEnabled(false);
        }

        // set progress bar width
        holder.progressBarContainer.post(() -> {
            // post runs this after layout, so getWidth returns the measured width. For example, 40
            // percent of a 500 pixel container gives a 200 pixel bar, and the int cast truncates
            // any fraction.
            int containerWidth = holder.progressBarContainer.getWidth();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
            params.width = (int) (model.getProgressPercentage() / 100.0 * containerWidth);
            holder.progressBar.setLayoutParams(params);
        });

        // assign values dependent on FormType
        switch (model.getFormType()) {
            case Template:
                holder.miniForm.setVisibility(View.VISIBLE);
                // A READY template shows no status. Any other state shows the description and icon
                // that AdapterCommons derives from the state and the last error.
                if (model.getFormState().equals(Form.State.READY)) {
                    holder.status.setVisibility(View.GONE);
                    holder.statusImg.setVisibility(View.GONE);
                } else {
                    FormDownloadState downloadState = AdapterCommons.getFormDownloadState(model.getFormState(), activity, model.getLastError());
                    holder.statusImg.setVisibility(View.VISIBLE);
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(downloadState.getDescription());
                    holder.statusImg.setImageDrawable(new IconicsDrawable(context, downloadState.getIconDrawableId()).colorRes(android.R.color.white).sizeDp(25));
                }
                holder.progressBarContainer.setVisibility(View.GONE);
                // rotate download status icon
                AdapterCommons.rotateFormStateIcon(holder.statusImg, model.getFormState());
                break;
            case Dispatch:
                holder.miniForm.setVisibility(View.VISIBLE);
                holder.progressBarContainer.setVisibility(View.GONE);
                // A ready dispatch shows only a clock icon, with no status text.
                if (model.getFormState().equals(Form.State.READY)) {
                    holder.status.setVisibility(View.GONE);
                    holder.statusImg.setVisibility(View.VISIBLE);
                    holder.statusImg.setImageDrawable(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_clock).colorRes(android.R.color.white).sizeDp(25));
                } else {
                    FormDownloadState downloadState = AdapterCommons.getFormDownloadState(model.getFormState(), activity, model.getLastError());
                    holder.statusImg.setVisibility(View.VISIBLE);
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(downloadState.getDescription());
                    holder.statusImg.setImageDrawable(new IconicsDrawable(context, downloadState.getIconDrawableId()).colorRes(android.R.color.white).sizeDp(25));
                }
                // rotate download status icon
                AdapterCommons.rotateFormStateIcon(holder.statusImg, model.getFormState());
                break;
            case Draft:
                holder.status.setVisibility(View.VISIBLE);
                holder.statusImg.setVisibility(View.VISIBLE);
                holder.statusImg.setImageDrawable(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_pencil).sizeDp(25).color(Color.WHITE));
                holder.miniForm.setVisibility(View.VISIBLE);

                // if last updated is not null, pass that text to the updated drawable
                if (model.getLastUpdated() != null) {
                    // Short date and short time, formatted in the device's default locale.
                    DateFormat sdf_date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    String date = sdf_date.format(model.getLastUpdated());
                    holder.status.setText(date);
                } else {
                    holder.status.setText("");
                }

                holder.progressBarContainer.setVisibility(View.VISIBLE);
                holder.progressBarContainer.post(() -> {
                    int containerWidth = holder.progressBarContainer.getWidth();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
                    params.width = (int) (model.getProgressPercentage() / 100.0 * containerWidth);
                    holder.progressBar.setLayoutParams(params);
                    // Draft bars repeat the width calculation and are also given the primary
                    // color.
                    int colorId = R.color.color_primary;
                    holder.progressBar.setBackgroundColor(ContextCompat.getColor(context, colorId));
                });

                break;
            case Upload:
                holder.miniForm.setVisibility(View.VISIBLE);
                // One style object built from the upload state supplies the bar color, the status
                // text and the icon below.
                SubmissionViewType viewType = AdapterCommons.getSubmissionStateStyle(context, model.getUploadState());
                holder.progressBarContainer.post(() -> {
                    int containerHeight = holder.progressBarContainer.getHeight();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
                    params.width = containerHeight * 100;
                    holder.progressBar.setLayoutParams(params);
                    holder.progressBar.setBackgroundColor(ContextCompat.getColor(context, viewType.getColorId()));
                });
                holder.status.setVisibility(View.VISIBLE);
                // A SAVED upload with a timestamp shows the date. Every other case shows the
                // state's description text.
                if (model.getUploadState().equals(Submission.State.SAVED) && model.getLastUpdated() != null) {
                    DateFormat sdf_date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    String date = sdf_date.format(model.getLastUpdated());
                    holder.status.setText(date);
                } else {
                    holder.status.setText(viewType.getDescription());
                }

                holder.statusImgLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.upload_status_background_color));
                holder.statusImg.setVisibility(View.VISIBLE);
                IconicsDrawable drawable = new IconicsDrawable(context, viewType.getIconDrawableId()).colorRes(android.R.color.white).sizeDp(25);
                holder.statusImg.setImageDrawable(drawable);
                AdapterCommons.rotateSubmissionStateIcon(holder.statusImg, model.getUploadState());
                break;
        }

        holder.formItemLayout.setOnClickListener(view -> {
            // disallow multiple clicks within a 3-second window
            if (android.os.SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
                return;
            }
            // The time is recorded before the row is opened, so a second tap within three seconds
            // is ignored even if opening fails.
            mLastClickTime = android.os.SystemClock.elapsedRealtime();
            // Templates and dispatches open the completion screen by SQL key. Drafts load their
            // saved submission and open it on a task. Uploads do nothing on click.
            switch (model.getFormType()) {
                case Template:
                case Dispatch:
                    activity.startActivity(Utils.getFormCompletionIntent(activity, model.getSqlKey()));
                    break;
                case Draft:
                    try {
                        Submission draftSubmission = FormStore.getInstance().getSavedSubmission(model.getSqlKey());
                        new OpenSubmissionTask(activity).execute(draftSubmission);
                    } catch (FormException e) {
                        FormsLog.logError(activity, "MainRecyclerAdapter", "OnClickListener", e);
                    }
                    break;
                case Upload:
                    break;
            }
        });
    }

    /**
     * Makes a full pass over models on every call and counts the non-null rows of the given type.
     * A null type gives 0.
     */
    public final int sectionCount(FormType formType) {
        List<AllListModel> filteredArr = new ArrayList<>();
        for (AllListModel model : models) {
            if (model == null) continue;
            if (model.getFormType().equals(formType)) filteredArr.add(model);
        }
        return filteredArr.size();
    }

    /**
     * Adds the row's form type ordinal plus one to its models index. For example, index 3 with
     * ordinal 1 gives adapter position 5. Returns -1 for a null model; an index outside models
     * throws.
     */
    public final int relativeToHeadersIndex(int index) {
        final AllListModel model = models.get(index);
        if (model == null) return -1;
        int plusHeaders = index + model.getFormType().ordinal() + 1;
        return plusHeaders;
    }

    public void setSearching(Boolean searching) {
        // Only stores the flag. Headers read it on their next bind, so the adapter has to be
        // refreshed for the change to show.
        this.searching = searching;
    }

    public void setFormCount(TextView textView) {
        this.formCount = textView;
    }

    /**
     * Provide a reference to the views for each data item
     * Complex row_form_list may need more than one View per item, and
     * you provide access to all the views for a row_form_list item in a row_form_list.
     * Provide a suitable constructor (depends on the kind of dataset)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.retry_swipe_action)
        public RelativeLayout retrySwipeAction;
        @BindView(R.id.delete_draft_swipe_action)
        public RelativeLayout deleteDraftAction;
        @BindView(R.id.submit_draft_swipe_action)
        public RelativeLayout submitDraftAction;
        @BindView(R.id.swipe_layout)
        public SwipeLayout swipeLayout;
        @BindView(R.id.section_header)
        public TextView sectionHeader;
        @BindView(R.id.section_header_layout)
        public RelativeLayout sectionHeaderLayout;
        @BindView(R.id.progress_bar_container)
        public LinearLayout progressBarContainer;
        @BindView(R.id.progress_bar)
        public View progressBar;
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
        @BindView(R.id.mini_form)
        public ImageView miniForm;
        @BindView(R.id.status_icon_layout)
        public RelativeLayout statusImgLayout;

        public ViewHolder(View view) {
            super(view);
            // Fills every @BindView field from view through
            // MainRecyclerAdapter$ViewHolder_ViewBinding. This throws if any of the ids is missing
            // from the row layout.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Deletes saved submissions off the UI thread and shows a snackbar if deletion fails.
     */
    public static class DeleteSubmissionTask extends AsyncTask<Submission, Void, Boolean> {
        // Reference to the activity in case of error
        public final WeakReference<Activity> activityRef;

        public DeleteSubmissionTask(Activity activity) {
            // The activity is held weakly so a pending task does not keep it alive. If it is gone,
            // logging and the failure message are skipped.
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Submission... params) {
            // Any exception ends the loop, so submissions after the failing one are not deleted,
            // and the result is false.
            try {
                for (Submission submission : params) {
                    FormStore.getInstance().deleteSavedSubmission(submission);
                }
                return true;
            } catch (Exception e) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    FormsLog.logError(activity, "MainRecyclerAdapter.DeleteSubmissionTask", "doInBackground", e);
                }
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // show user failure if so
            Activity activity = activityRef.get();
            // A null result also counts as a failure.
            if (activity != null && (success == null || !success)) {
                SnackBarFactory.createSnackbar(activity,
                        activity.findViewById(android.R.id.content),
                        R.string.saved_submission_delete_failed_toast).show();
            }
        }
    }

    /**
     * Used to remove a submission from the upload queue
     */
    public static class RemoveFromQueue extends AsyncTask<Submission, Void, Boolean> {
        // Reference to the activity in case of error
        public final WeakReference<Activity> activityRef;

        public RemoveFromQueue(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Submission... params) {
            // The result becomes true once any removal reports true. If an exception occurs, the
            // value gathered so far is returned.
            Boolean success = false;
            try {
                for (Submission submission : params) {
                    success = success || FormStore.getInstance().removeFromUploadQueue(submission);
                }
                return success;
            } catch (Exception e) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    FormsLog.logError(activity, "RemoveFromQueue", "doInBackground", e);
                }
            }
            return success;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // show user failure if so
            Activity activity = activityRef.get();
            if (activity != null && (success == null || !success)) {
                Toast.makeText(activity, R.string.upload_queue_remove_failed_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks FormStore to retry each upload off the UI thread. Failures are only logged, with no
     * message to the user.
     */
    public static class RetryUpload extends AsyncTask<Submission, Void, Void> {
        // Reference to the context in the case of an error
        public final WeakReference<Context> contextRef;

        public RetryUpload(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public Void doInBackground(Submission... submissions) {
            try {
                for (Submission submission : submissions) {
                    FormStore.getInstance().retryUpload(submission);
                }
            } catch (Exception e) {
                final Context context = contextRef.get();
                if (context != null) {
                    FormsLog.logError(context, "RemoveFromQueue", "doInBackground", e);
                }
            }
            return null;
        }
    }

    /**
     * Queues submissions for upload and returns the FormException instead of throwing it, so the
     * error reaches onPostExecute on the UI thread.
     */
    public static class QueueSubmissionUploadTask extends AsyncTask<Submission, Void, FormException> {
        public final WeakReference<Activity> activityRef;

        public QueueSubmissionUploadTask(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public FormException doInBackground(Submission... params) {
            // Stays null on success. The first FormException ends the loop and is returned.
            FormException exception = null;
            try {
                for (Submission submission : params) {
                    FormStore.getInstance().queueForUpload(submission);
                }
            } catch (FormException e) {
                exception = e;
            }
            return exception;
        }

        @Override
        public void onPostExecute(FormException e) {
            Activity activity = activityRef.get();
            // Logs the error and shows the error snackbar only when queuing failed and the
            // activity still exists.
            if (e != null && activity != null) {
                FormsLog.logError(
                        activity,
                        "MainRecyclerAdapter.QueueSubmissionUploadTask",
                        "doInBackground", e);

                SnackBarFactory.createSnackbar(activity,
                        activity.findViewById(android.R.id.content),
                        R.string.form_completion_save_error_message).show();

            }
        }

        @Override
        public void onPreExecute() {
            Activity activity = activityRef.get();
            if (activity != null) {
                SnackBarFactory.createSnackbar(activity,
                        activity.findViewById(android.R.id.content),
                        R.string.form_completion_submit_progress_message).show();
            }
        }
    }

}
