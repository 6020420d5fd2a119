package com.britetix.android.forms.presentation.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.britetix.android.forms.GlideApp
import com.britetix.android.forms.R
import com.britetix.android.forms.presentation.viewmodels.HowToVideoModel

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_settings_how_to_videos.view.*

class HowToVideosAdapter(val videos: List<HowToVideoModel>, val clickListener: (ViewHolder, Int) -> Unit) : RecyclerView.Adapter<HowToVideosAdapter.ViewHolder>() {

    class ViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val video = videos[position]

        with(viewHolder.containerView) {
            videoTitleTextView.text = video.title
            videoDescriptionTextView.text = video.description

            GlideApp.with(viewHolder.itemView.context)
                    .load(video.videoPlaceholderUrl)
                    .into(videoPlaceholderImageView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val viewHolder = ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_settings_how_to_videos, parent, false)
        )

        viewHolder.containerView.videoCardView.setOnClickListener { _ ->
            val i: Int = viewHolder.adapterPosition
            if (i != -1) {
                clickListener(viewHolder, i)
            }
        }
        return viewHolder
    }
}
