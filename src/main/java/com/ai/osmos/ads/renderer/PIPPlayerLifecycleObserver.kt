/*
 * Ties a PIP ExoPlayer to its activity's lifecycle: paused on pause, played on resume, and on
 * destroy either handed to playbackCallback or released. Every step runs inside guard, so a player
 * exception goes to the error callback instead of out of the lifecycle dispatch.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.internal.AdError
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Pauses the PIP player with its activity and resumes it after; on destroy, [playbackCallback]
 * cleans up, or the player is released when there is none.
 */
class PIPPlayerLifecycleObserver(
    private val player: ExoPlayer,
    private val errorCallback: ErrorCallback?,
    var playbackCallback: (() -> Unit)?
) : DefaultLifecycleObserver {

    override fun onPause(owner: LifecycleOwner) = guard("pause") { player.pause() }

    override fun onResume(owner: LifecycleOwner) = guard("resume") { player.play() }

    override fun onDestroy(owner: LifecycleOwner) = guard("release") {
        // invoke returns Unit, which is never null. The release after ?: therefore runs only when
        // playbackCallback is null, and a set callback must release the player itself.
        playbackCallback?.invoke() ?: player.release()
    }

    /**
     * Catches any Exception from the block and reports it as ErrorCode.UNKNOWN with a message
     * naming the action, for example "Failed to pause the PIP player: <cause>". Nothing is
     * rethrown.
     */
    private fun guard(action: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            val message = "Failed to $action the PIP player: ${e.message}"
            errorCallback?.onError(ErrorCode.UNKNOWN, message, AdError(ErrorCode.UNKNOWN, message, e))
        }
    }
}
