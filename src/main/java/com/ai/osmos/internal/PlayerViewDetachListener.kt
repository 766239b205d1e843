/*
 * Releases a PlayerView's player when the view is detached from its window, as a fallback when
 * manual cleanup did not run. Under the manager's lock, it acts only if the view still maps to a
 * player that is still in the active set. It then releases the view and logs this as an error.
 */
package com.ai.osmos.internal

import android.view.View
import androidx.media3.ui.PlayerView

internal class PlayerViewDetachListener(
    private val playerManager: ExoPlayerManager,
    private val playerView: PlayerView
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // Nothing to do on attach
    }

    override fun onViewDetachedFromWindow(v: View) {
        synchronized(playerManager.lock) {
            val playerInstance = playerManager.playersByView[playerView]

            if (playerInstance != null && playerManager.activePlayers.contains(playerInstance)) {
                if (playerManager.playersByView.containsKey(playerView)) {
                    playerManager.releasePlayerView(playerView)
                    playerManager.logError(
                        message = "Auto-cleanup fallback executed - manual cleanup failed for PlayerView",
                        errorCode = ErrorCode.UNKNOWN,
                        exception = null
                    )
                }
            }
        }
    }
}
