package com.britetix.android.forms.net

import com.britetix.android.forms.presentation.viewmodels.HowToVideoModel

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface HowToVideosEndpoint {
    /** The index is at a fixed address; the system property howToVideosIndexUrl points it elsewhere. */
    @GET
    fun listVideos(@Url url: String = System.getProperty("howToVideosIndexUrl", "https://videos.example/video_index.json")): Call<List<HowToVideoModel>>
}
