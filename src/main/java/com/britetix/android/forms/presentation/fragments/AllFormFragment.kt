/*
 * Lists forms from the FormStore in a grid and keeps the list in step with store callbacks, search
 * events from MainActivity and resource updates. onAttach registers with the activity, and
 * onViewCreated registers with the store, builds the adapter and loads the first data. Store
 * callbacks are posted to the UI thread and add, update or remove one model, matched by
 * identifier. getFormStoreData rebuilds the whole list. It loads only templates when not
 * searching, and adds dispatches, drafts, upload-queue items and cached submission history when
 * searching. onDestroyView removes the store listener.
 */
package com.britetix.android.forms.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.britetix.android.forms.R
import com.britetix.android.forms.data.Form
import com.britetix.android.forms.data.FormStore
import com.britetix.android.forms.data.FormStoreListener
import com.britetix.android.forms.presentation.activities.BaseActivity
import com.britetix.android.forms.presentation.activities.MainActivity
import com.britetix.android.forms.presentation.adapters.MainRecyclerAdapter
import com.britetix.android.forms.presentation.listeners.OnFormSearchListener
import com.britetix.android.forms.presentation.listeners.OnResourceUpdatedListener
import com.britetix.android.forms.presentation.util.LocationsUtil
import com.britetix.android.forms.presentation.viewmodels.AllListModel
import com.britetix.android.forms.presentation.viewmodels.FormType
import com.britetix.android.forms.presentation.views.AutofitRecyclerView

/*
 * Show the consolidated view page with all types of items
 */
class AllFormFragment() : BaseFormFragment(), FormStoreListener, OnFormSearchListener,
    OnResourceUpdatedListener {

    /**
     * Created in onViewCreated, so store or search callbacks that arrive before then fall through
     * the safe calls and do nothing.
     */
    private var mAdapter: MainRecyclerAdapter? = null
    /**
     * Passed to the adapter's constructor. resourceUpdated clears it directly before notifying the
     * adapter and reloading.
     */
    private val mAllListModels = mutableListOf<AllListModel>()

    /**
     * Inserts or updates one model: if the adapter already holds a model with this identifier it
     * is replaced, otherwise a new one is appended. Store items always arrive here as Template
     * entries, and a null sqlKey is stored as 0.
     */
    override fun formAdded(form: Form) {
        BaseActivity.queueOnUiThread {
            mAdapter?.let {
                val modelById = it.getModelById(form.identifier)
                val model = AllListModel().apply {
                    setTitle(form.title)
                    setDescription(getResourceStatusDescription(form))
                    setFormType(FormType.Template)
                    setFormState(form.state)
                    setLastError(form.lastError)
                    setSqlKey(form.sqlKey ?: 0)
                    setIdentifier(form.identifier)
                }

                if (modelById == null) {
                    it.add(model)
                } else {
                    it.update(modelById, model)
                }
            }
        }
    }

    /**
     * Removes the model matching the form's identifier. Nothing happens if the adapter is not
     * built yet or no model matches.
     */
    override fun formRemoved(form: Form) {
        BaseActivity.queueOnUiThread {
            mAdapter?.getModelById(form.identifier)?.let {
                it?.let { mAdapter?.remove(it) }
            }
        }
    }

    /**
     * The lookup uses the original identifier, but the new model is built from the updated form.
     * If no model matches, the update is dropped rather than added.
     */
    override fun formUpdated(original: Form, updated: Form) {
        BaseActivity.queueOnUiThread {
            mAdapter?.getModelById(original.identifier)?.let {
                val model = AllListModel().apply {
                    setTitle(updated.title)
                    setDescription(getResourceStatusDescription(updated))
                    setFormType(FormType.Template)
                    setFormState(updated.state)
                    setLastError(updated.lastError)
                    setSqlKey(updated.sqlKey ?: 0)
                    setIdentifier(updated.identifier)
                }

                mAdapter?.update(it, model)
            }
        }
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? {
        return view?.findViewById(R.id.swipe_refresh)
    }

    /**
     * Passes true so the rebuild includes every resource kind, not just templates.
     */
    override fun loadFormSearchResults() {
        getFormStoreData(true)
    }

    /**
     * The cast requires the host to be MainActivity; any other host throws ClassCastException
     * here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as MainActivity).apply {
            setSearchQueryListener(this@AllFormFragment)
            addResourceListener(this@AllFormFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_all, container, false)
    }

    /**
     * Undoes the store listener from onViewCreated and detaches the refresh listener so the
     * destroyed view no longer calls back into this fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FormStore.getInstance().removeListener(this)

        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.run {
            setOnRefreshListener(null)
        }
    }

    /**
     * Reruns the stored searchQuery under the new filter type, so the visible list matches both.
     */
    override fun onFilterOptionChanged(filterType: FormType) {
        mAdapter?.apply {
            setFilter(filterType)
            getFilter().filter(searchQuery)
        }
    }

    /**
     * Clears the stored query so a later onFormSearchOpened filters with null, and hides the
     * result count.
     */
    override fun onFormSearchClosed() {
        mAdapter?.apply {
            setSearching(false)
            searchQuery = null
        }

        view?.findViewById<TextView>(R.id.form_count)?.visibility = View.GONE
    }

    /**
     * Reapplies whatever query was stored last; it may be null if the search was closed before.
     */
    override fun onFormSearchOpened() {
        mAdapter?.apply {
            setSearching(true)
            getFilter().filter(searchQuery)
        }
    }

    override fun onFormSearchQuery(query: String) {
        mAdapter?.apply {
            setSearching(true)
            searchQuery = query
            getFilter().filter(query)
        }
    }

    /**
     * The adapter is given the count view and the grid's layout manager before it is attached to
     * the RecyclerView. The first load passes false, so it shows templates only.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FormStore.getInstance().addListener(this)

        mAdapter = MainRecyclerAdapter(this, activity, mAllListModels).apply {
            setFormCount(requireView().findViewById(R.id.form_count))
            shouldShowHeadersForEmptySections(true)
            setLayoutManager(requireView().findViewById<AutofitRecyclerView>(R.id.recycler_view)?.layoutManager as GridLayoutManager?)
        }

        view.findViewById<AutofitRecyclerView>(R.id.recycler_view)?.apply {
            // A cache size of 0 means views scrolled off screen are not held in the view cache, so
            // they are rebound when they return.
            setItemViewCacheSize(0)
            adapter = mAdapter
        }

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.run {
            setOnRefreshListener(this@AllFormFragment)
        }

        getFormStoreData(false)
    }

    /**
     * Posted to the UI thread because getFormStoreData touches the adapter.
     */
    override fun refreshDataSource() {
        BaseActivity.queueOnUiThread {
            getFormStoreData(false)
        }
    }

    /**
     * Leaving search reloads templates only.
     */
    override fun removeFormSearchResults() {
        getFormStoreData(false)
    }

    override fun requiresLocationPermission() {
        activity?.let {
            LocationsUtil.runLocator(it)
        }
    }

    /**
     * Clears the backing list and notifies before the rebuild, so stale rows are not shown while
     * loading.
     */
    @UiThread
    override fun resourceUpdated() {
        mAllListModels.clear()
        mAdapter?.notifyDataSetChanged()
        getFormStoreData(false)
    }

    /**
     * Clears the adapter, then fetches all four store lists, even when only templates will be
     * used. Templates are always added first. For example, with 3 templates and 2 drafts, false
     * yields 3 rows and true yields 5 plus any dispatches, queued uploads and cached history.
     */
    fun getFormStoreData(searching: Boolean) {
        mAdapter?.apply {
            removeAll()
            notifyDataSetChanged()

            val formStore = FormStore.getInstance()
            val formsResourceList = formStore.getForms(this@AllFormFragment)
            val dispatchedFormsResourceList = formStore.getDispatchedForms(this@AllFormFragment)
            val submissionsResourceList = formStore.getSavedSubmissions(this@AllFormFragment)
            val uploadQueueSubmissionList = formStore.getUploadQueue(this@AllFormFragment)

            for (formItem in formsResourceList) {
                val model = AllListModel().apply {
                    setTitle(formItem.title)
                    setDescription(getResourceStatusDescription(formItem))
                    setFormType(FormType.Template)
                    setLastError(formItem.lastError)
                    setSqlKey(formItem.sqlKey ?: 0)
                    setIdentifier(formItem.identifier)
                    setFormState(formItem.state)
                }

                add(model)
            }

            // Without a search, the list ends after the templates.
            if (!searching) {
                return
            }

            for (dispatchItem in dispatchedFormsResourceList) {
                val model = AllListModel().apply {
                    setSqlKey(dispatchItem.sqlKey ?: 0)
                    setFormType(FormType.Dispatch)
                    setFormState(dispatchItem.state)
                    setLastError(dispatchItem.lastError)
                    setDescription(getResourceStatusDescription(dispatchItem))
                    setTitle(dispatchItem.title)
                    setIdentifier(dispatchItem.identifier)
                }

                add(model)
            }

            for (submissionItem in submissionsResourceList) {
                val model = AllListModel().apply {
                    setTitle(submissionItem.form.title)
                    setIdToServer(submissionItem.idToServer)
                    setSqlKey(submissionItem.sqlKey ?: 0)
                    setProgressPercentage(calculateFormProgress(submissionItem))
                    setSubmissionValid(submissionItem.validate())

                    // Uses the draft's own description when it is non-empty, and the form's
                    // description only if the draft was never updated. Otherwise no description is
                    // set.
                    if (!submissionItem.description.isNullOrEmpty()) {
                        setDescription(submissionItem.description)
                    } else if (submissionItem.lastUpdate == null) {
                        setDescription(submissionItem.form.description)
                    }

                    setFormType(FormType.Draft)
                    setLastUpdated(submissionItem.lastUpdate)
                }

                add(model)
            }

            // Upload entries use submittedAt as their last-updated time.
            for (queueSubmissionItem in uploadQueueSubmissionList) {
                val model = AllListModel().apply {
                    setFormType(FormType.Upload)
                    setUploadState(queueSubmissionItem.state)
                    setIdToServer(queueSubmissionItem.idToServer)
                    setLastUpdated(queueSubmissionItem.submittedAt)
                    setTitle(queueSubmissionItem.form.title)
                    setDescription(queueSubmissionItem.form.description)
                    setSqlKey(queueSubmissionItem.sqlKey ?: 0)
                    setProgressPercentage(calculateFormProgress(queueSubmissionItem))
                }

                add(model)
            }

            // add back submission history
            submissionHistoryCache?.submissionAllList?.let {
                // Cached models are added as stored, not rebuilt from the store. The loop is
                // skipped if the cache or its list is null.
                for (model in it) {
                    add(model)
                }
            }
        }
    }

    /**
     * Shows the no-search-results text in the empty view, or hides that view. It does nothing if
     * the view or empty_view is absent.
     */
    @UiThread
    fun toggleEmptyView(show: Boolean) {
        view?.findViewById<RelativeLayout>(R.id.empty_view)?.run {
            if (show) {
                visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_view_first_line).setText(R.string.all_forms_fragment_search_no_results_line_one)
                requireView().findViewById<TextView>(R.id.empty_view_second_line).setText(R.string.all_forms_fragment_search_no_results_line_two)
            } else {
                visibility = View.GONE
            }
        }
    }
}
