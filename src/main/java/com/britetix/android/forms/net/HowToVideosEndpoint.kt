package com.britetix.android.forms.net

import com.britetix.android.forms.presentation.viewmodels.HowToVideoModel

import retrofit2.Call
import retrofit2.http.GET

interface HowToVideosEndpoint {
    @GET("https://videos.example/video_index.json")
    fun listVideos(): Call<List<HowToVideoModel>>
}
