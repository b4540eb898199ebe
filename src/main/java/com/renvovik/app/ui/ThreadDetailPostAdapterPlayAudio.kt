/*
 * Callback that plays a post's audio URL with its description, using the context of the bound
 * row's view.
 */
package com.renvovik.app.ui

import androidx.recyclerview.widget.RecyclerView

import com.renvovik.app.core.util.AudioPlayer

class ThreadDetailPostAdapterPlayAudio(
    private val holder: RecyclerView.ViewHolder
) : (String, String) -> Unit {
    override fun invoke(url: String, desc: String) {
        AudioPlayer.play(holder.itemView.context, url, desc)
    }
}
