/*
 * Three mutable fields that start as not playing, position zero and unmuted.
 */
package com.ai.osmos.internal

/**
 * Where a video player stands, as [PlayerStateUpdater] fills it in.
 */
class PlaybackState {
    var isPlaying = false
    var position = 0L
    var isMuted = false
}
