package com.ai.osmos.internal

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder that wraps a single FrameLayout.
 */
internal class FrameViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
