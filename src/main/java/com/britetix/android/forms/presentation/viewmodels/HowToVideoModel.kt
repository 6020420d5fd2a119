/*
 * Holds one how-to video's text and URLs, mapping snake_case JSON keys through Gson annotations.
 */
package com.britetix.android.forms.presentation.viewmodels

import com.google.gson.annotations.SerializedName

data class HowToVideoModel(val title: String, val description: String?, @SerializedName("video_url") val videoUrl: String, @SerializedName("video_placeholder") val videoPlaceholderUrl: String)
