/*
 * RecyclerView holder for a frame, with a player view slot that callers fill.
 */
package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

class VideoViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
    var playerView: PlayerView? = null
}
