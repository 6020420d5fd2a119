/*
 * Shows the saved draft submissions from FormStore as a recycler list, with an empty-state panel
 * when there are none. The whole list is rebuilt from the store when the view is created, on swipe
 * refresh and on a bus RefreshDraftsEvent. FormStore listener callbacks add or remove single rows
 * on the UI thread instead. The fragment registers with FormStore and the bus in onViewCreated and
 * unregisters from both in onDestroyView, so these updates reach it only while its view exists.
 * Each rebuild or single-row change ends by showing or hiding the empty view based on the
 * adapter's item count.
 */
package com.britetix.android.forms.presentation.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.britetix.android.forms.R
import com.britetix.android.forms.data.FormStore
import com.britetix.android.forms.data.FormStoreListener
import com.britetix.android.forms.data.Submission
import com.britetix.android.forms.presentation.activities.BaseActivity
import com.britetix.android.forms.presentation.adapters.DraftsListAdapter
import com.britetix.android.forms.presentation.events.BusProvider
import com.britetix.android.forms.presentation.events.RefreshDraftsEvent
import com.britetix.android.forms.presentation.viewmodels.DraftsModel
import com.britetix.android.forms.presentation.views.AutofitRecyclerView
import com.squareup.otto.Subscribe

class DraftsFormFragment : BaseFormFragment(), FormStoreListener {
    override fun getRefreshLayout(): SwipeRefreshLayout? = view?.findViewById(R.id.swipe_refresh)

    /**
     * Null until onViewCreated runs, so every method that reads it does nothing before then.
     */
    private var adapter: DraftsListAdapter? = null
    private val models: MutableList<DraftsModel> = ArrayList()

    /**
     * Does nothing if the adapter has not been created yet; otherwise it clears the adapter and
     * adds one model per saved submission, in the order the store returns them.
     */
    fun getFormStoreData() {
        adapter?.let {
            it.removeAll()

            for (s in FormStore.getInstance().getSavedSubmissions(this)) {
                val m = DraftsModel()
                m.title = s.form.title
                // A submission with a null key is listed with key 0.
                m.sqlKey = s.sqlKey ?: 0L
                m.progressPercentage = calculateFormProgress(s)
                m.submissionValid = s.validate()
                m.idToServer = s.idToServer

                // The form's own description is used only when the submission has no description
                // and has never been updated, so an updated draft with no description shows no
                // description at all.
                if (!TextUtils.isEmpty(s.description)) {
                    m.description = s.description
                } else if (s.lastUpdate == null) {
                    m.description = s.form.description
                }

                m.lastUpdated = s.lastUpdate
                it.add(m)
            }

            // The empty panel is shown only when the store returned no saved submissions.
            if (it.itemCount == 0) {
                toggleEmptyView(true)
            } else {
                toggleEmptyView(false)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_drafts, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        FormStore.getInstance().removeListener(this)
        // Clearing the refresh listener drops the refresh layout's reference to this fragment.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.setOnRefreshListener(null)
        BusProvider.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FormStore.getInstance().addListener(this)
        // A new adapter is built over the same models list each time the view is recreated.
        adapter = DraftsListAdapter(models, activity)
        view.findViewById<AutofitRecyclerView>(R.id.recycler_view)?.adapter = adapter
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)
        getFormStoreData()
        BusProvider.register(this)
    }

    /**
     * A refresh reloads the whole list from the store rather than patching it.
     */
    override fun refreshDataSource() {
        getFormStoreData()
    }

    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    internal fun refreshDrafts(event: RefreshDraftsEvent) {
        getFormStoreData()
    }

    @Override
    override fun savedSubmissionAdded(submission: Submission) {
        // The adapter is touched only inside the queued block, so these callbacks change the list
        // on the UI thread.
        BaseActivity.queueOnUiThread {
            adapter?.let {
                val existingModel = it.getModelByIdToServer(submission.idToServer)
                // Adds a row only when no row with the same idToServer exists; for example, a
                // second callback for idToServer 5 adds nothing. Unlike the full rebuild,
                // progressPercentage and submissionValid are not set here.
                if (existingModel == null || existingModel.idToServer != submission.idToServer) {
                    val m = DraftsModel()
                    m.title = submission.form.title
                    m.sqlKey = submission.sqlKey ?: 0L
                    m.idToServer = submission.idToServer

                    if (!TextUtils.isEmpty(submission.description)) {
                        m.description = submission.description
                    } else if (submission.lastUpdate == null) {
                        m.description = submission.form.description
                    }

                    m.lastUpdated = submission.lastUpdate
                    it.add(m)

                    if (it.itemCount == 0) {
                        toggleEmptyView(true)
                    } else {
                        toggleEmptyView(false)
                    }
                }
            }
        }
    }

    @Override
    override fun savedSubmissionRemoved(s: Submission) {
        BaseActivity.queueOnUiThread {
            adapter?.let {
                // Rows are matched by idToServer; if none matches, only the empty view is updated.
                it.getModelByIdToServer(s.idToServer)?.let { m -> it.remove(m) }

                if (it.itemCount == 0) {
                    toggleEmptyView(true)
                } else {
                    toggleEmptyView(false)
                }
            }
        }
    }

    /**
     * Does nothing once the view is gone or if the layout has no empty_view; each time the panel
     * is shown, its three text lines are set again.
     */
    fun toggleEmptyView(show: Boolean) {
        val emptyView = view?.findViewById<RelativeLayout>(R.id.empty_view)

        if (emptyView != null) {
            if (show) {
                emptyView.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.empty_view_second_line)?.setText(R.string.drafts_empty_text_line_two)
                view?.findViewById<TextView>(R.id.empty_view_third_line)?.setText(R.string.drafts_empty_text_line_three)
                view?.findViewById<TextView>(R.id.empty_view_fourth_line)?.setText(R.string.drafts_empty_text_line_four)
            } else {
                emptyView.visibility = View.GONE
            }
        }
    }
}
