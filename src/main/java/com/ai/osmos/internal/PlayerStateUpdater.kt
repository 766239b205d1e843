/*
 * Copies the player's position and mute status into a PlaybackState, always marking it playing.
 * Muted means volume exactly 0.
 */
package com.ai.osmos.internal

import androidx.media3.common.Player

class PlayerStateUpdater(
    private val player: Player
) : (PlaybackState) -> Unit {
    override fun invoke(state: PlaybackState) {
        state.isPlaying = true
        state.position = player.currentPosition
        state.isMuted = player.volume == 0f
    }
}
