/*
 * Flips the controller's mute flag and applies the matching volume to the player and ad session,
 * then reports MUTE or UNMUTE with the playback time.
 */
package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class VideoMuteToggle(private val controller: PipAdController, private val ad: AdData) :
    () -> Unit {

    override fun invoke() {
        // Muted gives volume 0, unmuted 1.
        controller.isMuted = !controller.isMuted
        val newVolume = if (controller.isMuted) 0f else 1f
        controller.player?.volume = newVolume
        controller.adSession?.volumeChange(newVolume)

        val currentPlaybackTime = controller.player?.currentPosition ?: 0L
        // Integer division truncates before the conversion, so 2750 ms reports 2.0. A null player
        // reports 0.
        val videoViewSec = (currentPlaybackTime / 1000).toFloat()
        controller.adTracker.trackVideoAction(
            ad.uclid,
            controller.cliUbid,
            if (controller.isMuted) VideoActionType.MUTE else VideoActionType.UNMUTE,
            videoViewSec
        )
    }
}
