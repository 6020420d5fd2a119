/*
 * Lists how-to videos fetched from a JSON index through a shared Retrofit endpoint, shows them in
 * a RecyclerView, and plays a tapped video in an external app. loadVideosList enqueues an
 * asynchronous call and holds it in videosLoadCall until a callback clears it. On success it
 * appends the body to videosList, which the adapter reads directly. Pull-to-refresh empties the
 * list before it reloads, and onDestroy cancels a call still in flight.
 */
package com.britetix.android.forms.presentation.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.britetix.android.forms.R
import com.britetix.android.forms.net.HowToVideosEndpoint
import com.britetix.android.forms.presentation.viewmodels.HowToVideoModel

import kotlin.LazyThreadSafetyMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class HowToVideosActivity : BaseCompatActivity() {

    /**
     * The adapter shares this list by reference, so each change here must be followed by the
     * matching adapter notify call.
     */
    private val videosList: MutableList<HowToVideoModel> = mutableListOf()
    /**
     * Holds a value only while a request is pending, so that onDestroy can cancel it.
     */
    private var videosLoadCall: Call<*>? = null
    private lateinit var videosAdapter: HowToVideosAdapter


    fun loadVideosList() {
        with(videosEndpoint.listVideos()) {
            enqueue(object : Callback<List<HowToVideoModel>> {
                // A failed request only stops the spinner and leaves the list as it was.
                override fun onFailure(call: Call<List<HowToVideoModel>>, t: Throwable) {
                    videosLoadCall = null

                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }

                override fun onResponse(call: Call<List<HowToVideoModel>>, response: Response<List<HowToVideoModel>>) {
                    videosLoadCall = null

                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                    if (response.isSuccessful) {
                        // The inserted range runs from 0 over the whole list: for example, 5
                        // videos fetched into an empty list notify positions 0 to 4.
                        videosList.addAll(response.body()!!)
                        videosAdapter.notifyItemRangeInserted(0, videosList.size)
                    }
                }
            })
            // Inside with(...), this is the Call, and it is kept after enqueue so that onDestroy
            // can cancel it.
            videosLoadCall = this
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.settings_how_to_videos_activity_title)
        setContentView(R.layout.settings_how_to_videos_activity)
        setToolbar(findViewById(R.id.toolbar))

        videosAdapter = HowToVideosAdapter(videosList) { viewHolder, position ->
            val howToVideoModel = videosList[position]

            val videoIntent = Intent(Intent.ACTION_VIEW)
            // Opens the URL as an MP4 with a start-playback extra; if no app can handle it, the
            // exception is caught and the tap does nothing.
            videoIntent.setDataAndType(Uri.parse(howToVideoModel.videoUrl), "video/mp4")
            videoIntent.putExtra("android.intent.extra.START_PLAYBACK", true)
            try {
                ContextCompat.startActivity(this, videoIntent, null)
            } catch (e: ActivityNotFoundException) {
            }
        }

        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            setHasFixedSize(true)
            adapter = videosAdapter
        }

        with(findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)) {
            // The spinner shows at once because the first load starts at the end of onCreate.
            isRefreshing = true
            setOnRefreshListener {
                if (videosList.isNotEmpty()) {
                    // The size is read before clear so that the removal notify covers every item
                    // that was shown.
                    val videosListSize = videosList.size
                    videosList.clear()
                    videosAdapter.notifyItemRangeRemoved(0, videosListSize)
                }

                loadVideosList()
            }
        }

        loadVideosList()
    }

    override fun onDestroy() {
        super.onDestroy()

        videosLoadCall?.let { call ->
            call.cancel()
            videosLoadCall = null
        }
    }

    companion object {
        val videosEndpoint: HowToVideosEndpoint by lazy(LazyThreadSafetyMode.NONE) {
            Retrofit.Builder()
                    .baseUrl("https://forms.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(HowToVideosEndpoint::class.java)
        }
    }
}
