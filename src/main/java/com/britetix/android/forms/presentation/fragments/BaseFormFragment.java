/*
 * Shared base for form list screens. It computes a submission's completion percentage, chooses a
 * description depending on whether a form's dependent resources are available, and handles
 * pull-to-refresh. On attach it takes the host activity as the refresh listener and creates a
 * history cache, and it drops both on detach. A refresh notifies the host, asks the subclass to
 * reload its data, and then stops the subclass's spinner after two seconds.
 */
package com.britetix.android.forms.presentation.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.britetix.android.forms.R;
import com.britetix.android.forms.data.Form;
import com.britetix.android.forms.data.ResourceStore;
import com.britetix.android.forms.data.Submission;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.presentation.activities.MainActivity;
import com.britetix.android.forms.presentation.listeners.OnFormStoreRefreshListener;
import com.britetix.android.forms.util.SubmissionHistoryCache;

import java.util.concurrent.TimeUnit;

public abstract class BaseFormFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    @Nullable
    public SubmissionHistoryCache submissionHistoryCache;
    @Nullable
    public OnFormStoreRefreshListener onFormStoreRefreshListener;

    /**
     * Sums the total and completed question counts over every answer, then truncates the ratio to
     * a whole percent. For example, 3 of 4 gives 75 and 2 of 3 gives 66. A null submission gives
     * 0.
     */
    public int calculateFormProgress(@Nullable Submission submission) {
        if (submission == null) {
            return 0;
        }

        double totalAnswers = 0;
        double answersCompleted = 0;
        for (Answer answer : submission) {
            totalAnswers += answer.getFormCompletion().getTotalQuestions();
            answersCompleted += answer.getFormCompletion().getQuestionsCompleted();
        }

        return (int) ((answersCompleted / totalAnswers) * 100);

    }

    @NonNull
    public String getResourceStatusDescription(@NonNull Form form) {
        // When resources are missing, a downloading notice replaces the form's own description.
        // With no context attached, an empty string is returned.
        if (ResourceStore.getInstance().dependentResourcesAreAvailable(form)){
            return form.getDescription();
        }
        Context context = getContext();
        if (context != null) {
            return context.getString(R.string.resource_downloading_description);
        }
        return "";
    }

    @Nullable
    public SubmissionHistoryCache getSubmissionHistoryCache() {
        return submissionHistoryCache;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        onFormStoreRefreshListener = (MainActivity) context;
        submissionHistoryCache = new SubmissionHistoryCache(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onFormStoreRefreshListener = null;
        submissionHistoryCache = null;
    }

    @Override
    public void onRefresh() {
        if (null != onFormStoreRefreshListener) {
            onFormStoreRefreshListener.onRefresh();
        }
        refreshDataSource();

        // After two seconds, stop the progress bar animation
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (null != refreshLayout) {
            // The reset is posted to the layout's handler, so it runs on the UI thread two seconds
            // later, however long refreshDataSource takes.
            refreshLayout.postDelayed(() -> {
                refreshLayout.setRefreshing(false);
            }, TimeUnit.SECONDS.toMillis(2));
        }
    }

    @Nullable
    public abstract SwipeRefreshLayout getRefreshLayout();

    public abstract void refreshDataSource();
}
