/*
 * Shows the dispatched forms held in the FormStore and keeps them current through the store's
 * dispatch callbacks. After most changes it shows or hides the empty view based on the adapter's
 * item count. onViewCreated registers with the store, builds the adapter, loads the data and then
 * registers on the event bus; onDestroyView undoes the store and bus registrations. A
 * DispatchNotificationEvent starts a short polling loop that reloads from the store every 3
 * seconds without clearing the list.
 */
package com.britetix.android.forms.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.britetix.android.forms.R
import com.britetix.android.forms.data.Form
import com.britetix.android.forms.data.FormStore
import com.britetix.android.forms.data.FormStoreListener
import com.britetix.android.forms.presentation.activities.BaseActivity
import com.britetix.android.forms.presentation.activities.MainActivity
import com.britetix.android.forms.presentation.adapters.DispatchListAdapter
import com.britetix.android.forms.presentation.events.BusProvider
import com.britetix.android.forms.presentation.events.DispatchNotificationEvent
import com.britetix.android.forms.presentation.listeners.OnResourceUpdatedListener
import com.britetix.android.forms.presentation.viewmodels.DispatchModel
import com.britetix.android.forms.presentation.views.AutofitRecyclerView
import com.squareup.otto.Subscribe

/**
 * This fragment is used to show dispatches stored in the Form Store
 **/
class DispatchFormFragment : BaseFormFragment(), FormStoreListener, OnResourceUpdatedListener {

    /**
     * Null until onViewCreated, so callbacks before then are ignored.
     */
    private var mAdapter: DispatchListAdapter? = null
    private val mModels = mutableListOf<DispatchModel>()

    /**
     * Inserts or replaces the model with this identifier, then sets the empty view from the
     * resulting item count.
     */
    override fun dispatchAdded(dispatch: Form) {
        /** New Dispatch added to the Form Store */
        BaseActivity.queueOnUiThread {
            mAdapter?.let {
                val model = it.getModelById(dispatch.identifier)
                val dispatchModel = DispatchModel().apply {
                    setSqlKey(dispatch.sqlKey ?: 0)
                    setDescription(getResourceStatusDescription(dispatch))
                    setTitle(dispatch.title)
                    setIdentifier(dispatch.identifier)
                    setFormState(dispatch.state)
                    setLastError(dispatch.lastError)
                }

                if (model == null) {
                    it.add(dispatchModel)
                } else {
                    it.update(model, dispatchModel)
                }

                if (it.itemCount == 0) {
                    toggleEmptyView(true)
                } else {
                    toggleEmptyView(false)
                }
            }
        }
    }

    /**
     * If no model matches, nothing is removed, but the empty view is still rechecked.
     */
    override fun dispatchRemoved(dispatch: Form) {
        /** Dispatch removed from the Form Store */
        BaseActivity.queueOnUiThread {
            mAdapter?.let {
                val model = it.getModelById(dispatch.identifier)
                model?.let { s -> it.remove(s) }

                if (it.itemCount == 0) {
                    toggleEmptyView(true)
                } else {
                    toggleEmptyView(false)
                }
            }
        }
    }

    /**
     * A missing model is added instead of dropped, and the empty view is hidden because the list
     * now holds at least that one item.
     */
    override fun dispatchUpdated(original: Form, updated: Form) {
        /** A Dispatch has been updated in the form store */
        BaseActivity.queueOnUiThread {
            mAdapter?.let {
                val model = it.getModelById(original.identifier)
                val dispatchModel = DispatchModel().apply {
                    setTitle(updated.title)
                    setDescription(getResourceStatusDescription(updated))
                    setSqlKey(updated.sqlKey ?: 0)
                    setFormState(updated.state)
                    setLastError(updated.lastError)
                    setIdentifier(updated.identifier)
                }
                if (model == null) {
                    it.add(dispatchModel)
                    toggleEmptyView(false)
                } else {
                    it.update(model, dispatchModel)
                }
            }
        }
    }

    override fun getRefreshLayout(): SwipeRefreshLayout? = view?.findViewById(R.id.swipe_refresh)

    /**
     * Requires a MainActivity host; any other host throws ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as MainActivity).run {
            addResourceListener(this@DispatchFormFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dispatch, container, false)
    }

    /**
     * Reverses the store and bus registrations made in onViewCreated, so no callbacks or events
     * reach a fragment without a view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FormStore.getInstance().removeListener(this)

        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.run {
            setOnRefreshListener(null)
        }
        BusProvider.unregister(this@DispatchFormFragment)
    }

    /**
     * The bus is registered after the first load, so events are handled only once the adapter
     * holds data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        FormStore.getInstance().addListener(this)
        mAdapter = DispatchListAdapter(activity, mModels)
        requireView().findViewById<AutofitRecyclerView>(R.id.recycler_view)?.apply {
            adapter = mAdapter
        }

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).run {
            setOnRefreshListener(this@DispatchFormFragment)
        }

        getFormStoreData()
        BusProvider.register(this)
    }

    override fun refreshDataSource() {
        BaseActivity.queueOnUiThread {
            getFormStoreData()
        }
    }

    override fun resourceUpdated() {
        getFormStoreData()
    }

    /**
     * With refreshAdapter true the adapter is cleared first, so lookups run against an emptied
     * adapter. With false, existing rows stay, and dispatches gone from the store are not removed.
     * With isFormReady true, a row whose state is already READY is left untouched, while others
     * are updated and missing ones added.
     */
    fun getFormStoreData(isFormReady: Boolean = false, refreshAdapter: Boolean = true) {
        mAdapter?.let {
            val dispatches = FormStore.getInstance().getDispatchedForms(this)

            if (refreshAdapter) {
                it.removeAll()
            }

            for (dispatchResource in dispatches) {
                val model = it.getModelById(dispatchResource.identifier)

                val dispatchModel = DispatchModel().apply {
                    setIdentifier(dispatchResource.identifier)
                    setSqlKey(dispatchResource.sqlKey ?: 0)
                    setDescription(getResourceStatusDescription(dispatchResource))
                    setTitle(dispatchResource.title)
                    setFormState(dispatchResource.state)
                    setLastError(dispatchResource.lastError)
                }

                if (isFormReady) {
                    if (model == null) {
                        it.add(dispatchModel)
                    } else if (model.formState != Form.State.READY) {
                        it.update(model, dispatchModel)
                    }
                } else {
                    if (model == null) {
                        it.add(dispatchModel)
                    } else {
                        it.update(model, dispatchModel)
                    }
                }
            }

            if (it.itemCount == 0) {
                toggleEmptyView(true)
            } else {
                toggleEmptyView(false)
            }
        }
    }

    /**
     * Each call starts its own loop with its own count. The first reload comes after 3000 ms and
     * reschedules while count is at most 5. After the sixth reload count becomes 6 and the loop
     * stops, so about 18 seconds pass in total. A null view stops further scheduling.
     */
    fun manuallyRefreshDispatchesHandler() {
        val delay: Long = 3000
        var count = 0

        view?.postDelayed(object : Runnable {
            override fun run() {
                // Keeps the current rows and does not overwrite ones already READY, so polling
                // only fills in new or changed dispatches.
                getFormStoreData(true, false)
                count++

                if (count <= 5) {
                    view?.postDelayed(this, delay)
                } else {
                    view?.removeCallbacks(this)
                    count = 0
                }
            }
        }, delay)
    }

    /**
     * Here view is the fragment's root view, not the RelativeLayout. The !! calls throw if any of
     * the three text views is missing from the layout.
     */
    fun toggleEmptyView(show: Boolean) {
        view?.findViewById<RelativeLayout>(R.id.empty_view)?.run {
            if (show) {
                visibility = View.VISIBLE
                view?.let {
                    val secondLine = it.findViewById<TextView>(R.id.empty_view_second_line)
                    secondLine!!.setText(R.string.dispatch_empty_text_line_two)
                    val thirdLine = it.findViewById<TextView>(R.id.empty_view_third_line)
                    thirdLine!!.setText(R.string.dispatch_empty_text_line_three)
                    val fourthLine = it.findViewById<TextView>(R.id.empty_view_fourth_line)
                    fourthLine!!.setText(R.string.dispatch_empty_text_line_four)
                }
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Each event starts a new polling run, so several events close together run several loops at
     * once.
     */
    @Subscribe
    fun updateDispatches(event: DispatchNotificationEvent) {
        manuallyRefreshDispatchesHandler()
    }

    companion object
}
