package com.ai.osmos.internal

import com.ai.osmos.models.events.VideoActionType

internal class VideoMuteToggle(private val adState: PipAdController, private val adConfig: AdData) :
    () -> Unit {

    override fun invoke() {
        // isActive means muted: when active the volume is 0, otherwise it is 1.
        adState.isActive = !adState.isActive
        val newVolume = if (adState.isActive) 0f else 1f
        adState.player?.volume = newVolume
        adState.adSession?.volumeChange(newVolume)

        val currentPlaybackTime = adState.player?.currentPosition ?: 0L
        // Truncates to whole seconds, so 2500 ms reports 2.0.
        val adDuration = (currentPlaybackTime / 1000).toFloat()
        adState.adTracker.trackVideoAction(
            adConfig.uclid,
            adState.cliUbid,
            if (adState.isActive) VideoActionType.MUTE else VideoActionType.UNMUTE,
            adDuration
        )
    }
}
