/*
 * Binds each HowToVideoModel to a card with its title, its description and a placeholder image
 * loaded through Glide, and reports card taps to clickListener with the tapped position. It reads
 * the list it was given live, so the item count follows whatever the owning activity puts into
 * that list.
 */
package com.britetix.android.forms.presentation.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britetix.android.forms.GlideApp
import com.britetix.android.forms.R
import com.britetix.android.forms.presentation.viewmodels.HowToVideoModel

import kotlinx.android.extensions.LayoutContainer

class HowToVideosAdapter(val videos: List<HowToVideoModel>, val clickListener: (ViewHolder, Int) -> Unit) : RecyclerView.Adapter<HowToVideosAdapter.ViewHolder>() {

    class ViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val video = videos[position]

        with(viewHolder.containerView) {
            findViewById<TextView>(R.id.videoTitleTextView).text = video.title
            findViewById<TextView>(R.id.videoDescriptionTextView).text = video.description

            GlideApp.with(viewHolder.itemView.context)
                    .load(video.videoPlaceholderUrl)
                    .into(findViewById<ImageView>(R.id.videoPlaceholderImageView))
        }
    }

    /**
     * The second parameter is the view type despite its name, and one layout serves every item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val viewHolder = ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_settings_how_to_videos, parent, false)
        )

        // The listener is set once per holder, and the position is read at click time, so a
        // recycled holder reports the item it currently shows.
        viewHolder.containerView.findViewById<View>(R.id.videoCardView).setOnClickListener { _ ->
            val i: Int = viewHolder.adapterPosition
            // -1 is RecyclerView.NO_POSITION, which a holder reports while it is being removed or
            // is not yet laid out; such taps are dropped.
            if (i != -1) {
                clickListener(viewHolder, i)
            }
        }
        return viewHolder
    }
}
