/*
 * Shows one list that merges submissions still in the upload queue with those from the submission
 * history cache, and keeps it current. onViewCreated builds the adapter, subscribes to FormStore
 * and the event bus, and loads once through getFormStoreData, which rebuilds the whole list;
 * pull-to-refresh and RefreshSubmissionsEvent also rebuild it that way. FormStore callbacks
 * instead patch single rows, matched by idToServer, on the UI thread. Every load and most
 * callbacks end by showing or hiding the empty view from the adapter's item count, and
 * onDestroyView undoes the three registrations.
 */
package com.britetix.android.forms.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.britetix.android.forms.data.FormStore
import com.britetix.android.forms.data.FormStoreListener
import com.britetix.android.forms.data.Submission
import com.britetix.android.forms.presentation.activities.BaseActivity
import com.britetix.android.forms.presentation.adapters.SubmissionsListAdapter
import com.britetix.android.forms.presentation.events.BusProvider
import com.britetix.android.forms.presentation.events.RefreshSubmissionsEvent
import com.britetix.android.forms.presentation.viewmodels.SubmissionsModel
import com.britetix.android.forms.presentation.views.AutofitRecyclerView
import com.britetix.android.forms.util.default
import com.squareup.otto.Subscribe

/**
 * Fragment that displays submissions
 */
class SubmissionsFormFragment : BaseFormFragment(), FormStoreListener {

    /**
     * Only read here when the adapter is created in onViewCreated, which wraps it.
     */
    private val models = mutableListOf<SubmissionsModel>()
    /**
     * Null until onViewCreated; the loader and every store callback return early while it is null,
     * so nothing is shown before the view exists.
     */
    private var adapter: SubmissionsListAdapter? = null

    /**
     * Clears the adapter and refills it with queued submissions first, each mapped to a
     * SubmissionsModel, then any models from the history cache, so queue rows come before history
     * rows.
     */
    fun getFormStoreData() {
        val localAdapter = adapter ?: return

        localAdapter.removeAll()
        FormStore.getInstance().getUploadQueue(this).forEach {
            val m = SubmissionsModel().apply {
                uploadState = it.state
                idToServer = it.idToServer
                sqlKey = default(it.sqlKey, 0L)
                title = it.form.title
                description = it.form.description
                progressPercentage = calculateFormProgress(it)
                dateSubmitted = it.form.lastUpdate
            }

            localAdapter.add(m)
        }
        // Copied to a local so that one value serves both the null check and the loop.
        val submissionHistoryCache = submissionHistoryCache
        submissionHistoryCache?.submissionList?.forEach { localAdapter.add(it) }

        if (localAdapter.itemCount == 0) {
            toggleEmptyView(true)
        } else {
            toggleEmptyView(false)
        }
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(com.britetix.android.forms.R.id.swipe_refresh)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.britetix.android.forms.R.layout.fragment_submissions, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with addListener in onViewCreated, so each view lifetime registers with FormStore
        // once.
        FormStore.getInstance().removeListener(this)
        view?.findViewById<SwipeRefreshLayout>(com.britetix.android.forms.R.id.swipe_refresh)?.setOnRefreshListener(null)
        BusProvider.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        FormStore.getInstance().addListener(this)

        val mAdapter = SubmissionsListAdapter(models, requireActivity())
        (view.findViewById<View>(com.britetix.android.forms.R.id.recycler_view) as AutofitRecyclerView).adapter = mAdapter
        adapter = mAdapter

        (view.findViewById<View>(com.britetix.android.forms.R.id.swipe_refresh) as SwipeRefreshLayout).setOnRefreshListener(this)

        // Runs only after adapter is assigned, otherwise getFormStoreData would stop at its null
        // check and show nothing.
        getFormStoreData()

        // Subscribed after the first load; from then on, each RefreshSubmissionsEvent reaches
        // refreshSubmissions and reloads the full list.
        BusProvider.register(this)
    }

    override fun refreshDataSource() {
        refreshDataSourceInternal()
    }

    private fun refreshDataSourceInternal() {
        getFormStoreData()
    }

    @Subscribe
    fun refreshSubmissions(event: RefreshSubmissionsEvent) {
        getFormStoreData()
    }

    /**
     * Does nothing when the view or empty_view is missing; the view!! reads below hold because a
     * found emptyView means view was non-null.
     */
    fun toggleEmptyView(show : Boolean) {
        val emptyView = view?.findViewById<RelativeLayout>(com.britetix.android.forms.R.id.empty_view)
        if (emptyView != null) {
            if (show) {
                emptyView.visibility = View.VISIBLE
                view!!.findViewById<TextView>(com.britetix.android.forms.R.id.empty_view_second_line).setText(com.britetix.android.forms.R.string.submission_empty_text_line_two)
                view!!.findViewById<TextView>(com.britetix.android.forms.R.id.empty_view_third_line).setText(com.britetix.android.forms.R.string.submission_empty_text_line_three)
                view!!.findViewById<TextView>(com.britetix.android.forms.R.id.empty_view_fourth_line).setText(com.britetix.android.forms.R.string.submission_empty_text_line_four)
            } else {
                emptyView.visibility = View.GONE
            }
        }
    }

    override fun uploadQueueSubmissionAdded(submission: Submission) {
        // Posted to the UI thread because it changes the adapter; the null check on adapter runs
        // there, when the task executes.
        BaseActivity.queueOnUiThread(Runnable {
            val localAdapter = adapter ?: return@Runnable

            val sm = localAdapter.getModelByIdToServer(submission.idToServer)
            val model = SubmissionsModel().apply {
                idToServer = submission.idToServer
                sqlKey = default(submission.sqlKey, 0L)
                uploadState = submission.state
                lastUpdated = submission.submittedAt
                title = submission.form.title
                description = submission.form.description
                progressPercentage = calculateFormProgress(submission)
            }
            // Keyed on idToServer: an unknown id appends a row, a known one passes the existing
            // model and the new one to update.
            if (sm == null) {
                localAdapter.add(model)
            } else {
                localAdapter.update(sm, model)
            }
            if (localAdapter.itemCount == 0) {
                toggleEmptyView(true)
            } else {
                toggleEmptyView(false)
            }
        })
    }

    override fun uploadQueueSubmissionChanged(submission: Submission) {
        BaseActivity.queueOnUiThread(Runnable {
            val localAdapter = adapter ?: return@Runnable
            val sm = localAdapter.getModelByIdToServer(submission.idToServer)
            val model = SubmissionsModel().apply {
                idToServer = submission.idToServer
                uploadState = submission.state
                lastUpdated = submission.submittedAt
                sqlKey = default(submission.sqlKey, 0L)
                title = submission.form.title
                description = submission.form.description
                progressPercentage = calculateFormProgress(submission)
            }
            // Same lookup as uploadQueueSubmissionAdded, but the empty view is hidden only when a
            // row is added, since an update leaves the count unchanged.
            if (sm == null) {
                localAdapter.add(model)
                toggleEmptyView(false)
            } else {
                localAdapter.update(sm, model)
            }
        })
    }

    override fun uploadQueueSubmissionRemoved(submission: Submission) {
        BaseActivity.queueOnUiThread(Runnable {
            val localAdapter = adapter ?: return@Runnable
            val ch = submissionHistoryCache
            // Read before the queue row is removed: if the history cache has a model with the same
            // idToServer, it is appended afterwards, so the entry stays listed, now from history.
            val updatedhistoryModel = ch?.getSubmissionModelById(submission.idToServer)

            val oldModel = localAdapter.getModelByIdToServer(submission.idToServer)
            if (oldModel != null) {
                localAdapter.remove(oldModel)
            }

            updatedhistoryModel?.let { localAdapter.add(it) }
            toggleEmptyView(localAdapter.itemCount == 0)
        })
    }
}
