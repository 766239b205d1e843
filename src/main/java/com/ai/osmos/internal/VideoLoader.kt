/*
 * Builds video views for the compose banner. ExoPlayerManager creates the player view, and
 * VideoLoader adds a listener that reports the impression and readiness once and sends player
 * errors to both the caller and the error callback. errorCallback can be set or replaced at any
 * time, and the listener reads it when an error occurs.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.ViewGroup
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

/**
 * Plays the compose banner's videos.
 */
internal class VideoLoader(scope: CoroutineScope, private val adTracker: AdTracker) {
    val playerManager = ExoPlayerManager(scope, adTracker)
    var errorCallback: ErrorCallback? = null

    /**
     * A playing video view of [ad]. When the player is first ready the impression is reported and
     * [onReady] gets the ad's ids; a player error goes to [onError] and the error callback.
     */
    fun createVideoView(
        context: Context,
        ad: AdData,
        adId: String,
        onReady: (Map<String, Any?>, String) -> Unit,
        onError: (String, String) -> Unit
    ): ViewGroup {
        // The container is sized from the media's own width and height. The remaining arguments
        // are fixed defaults.
        val container = playerManager.createVideoView(context, ad, ad.media.width, ad.media.height, adId, false, null, null)
        // The first child is assumed to be the PlayerView. Without a player, the container is
        // returned with no listener, so no impression is reported.
        val player = (container.getChildAt(0) as PlayerView).player ?: return container
        player.addListener(object : Player.Listener {
            // Each video view has its own flag, so readiness is handled per player.
            private var ready = false

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only the first time the player reaches READY counts. Returning to READY after
                // buffering reports nothing again.
                if (playbackState != Player.STATE_READY || ready) return
                ready = true
                adTracker.trackImpression(ad.uclid, adId)
                // onReady receives the uclid, adId and mediaUrl, plus the adId again as its second
                // argument.
                onReady(mapOf("uclid" to ad.uclid, "adId" to ad.adId, "mediaUrl" to ad.media.url), adId)
            }

            override fun onPlayerError(error: PlaybackException) {
                val message = "Video playback failed: ${error.message}"
                onError(ErrorCode.UNKNOWN, message)
                // The error callback gets the same message, plus the PlaybackException wrapped in
                // an AdError.
                errorCallback?.onError(ErrorCode.UNKNOWN, message, AdError(ErrorCode.UNKNOWN, message, error))
            }
        })
        return container
    }
}

internal object VideoLoaderProvider {
    /**
     * Every call returns a new VideoLoader, so no player manager is shared between calls.
     */
    fun getInstance(coroutineScope: CoroutineScope, adTracker: AdTracker) = VideoLoader(coroutineScope, adTracker)
}
