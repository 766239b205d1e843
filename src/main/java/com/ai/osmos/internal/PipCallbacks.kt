/*
 * Small callables wired into the in-app PIP player. They cover the tap, close, fullscreen,
 * activity-destroyed and mute handlers, plus a player listener. Close and lifecycle both end in
 * controller.cleanup, so the overlay is torn down the same way whichever comes first. Fullscreen
 * updates the OMID session, the tracker and the host in that order.
 */
package com.ai.osmos.internal

import android.app.Activity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.Ad
import com.ai.osmos.models.events.VideoActionType
import com.iab.omid.library.osmosai.adsession.media.PlayerState

/**
 * The PIP view's tap callback, handing the host the click-through URL, and the listener of the PIP
 * player, reporting its errors through the controller.
 */
internal class PipStateCallback(
    private val controller: PipAdController,
    private val onClicked: ((String) -> Unit)?
) : (Ad?) -> Unit, Player.Listener {
    /**
     * A null ad or clickUrl still calls onClicked, with an empty string.
     */
    override fun invoke(ad: Ad?) {
        onClicked?.invoke(ad?.clickUrl.orEmpty())
    }

    override fun onPlayerError(error: PlaybackException) {
        // The playback error is wrapped with its message and passed to the controller's error
        // reporting.
        controller.reportError("PIP playback failed: ${error.message}", error)
    }
}

/**
 * The PIP close button: removes the overlay and releases player and session.
 */
internal class PipCloseClickListener(
    private val controller: PipAdController,
    @Suppress("unused") private val ad: AdData
) : () -> Unit {
    override fun invoke() = controller.cleanup()
}

/**
 * The PIP fullscreen button: tells the session, reports the action and hands the host the ad,
 * session, player view and activity.
 */
internal class PipFullscreenClickListener(
    private val controller: PipAdController,
    private val ad: AdData,
    private val activity: Activity,
    private val cliUbid: String,
    private val player: ExoPlayer
) : () -> Unit {
    override fun invoke() {
        // The session hears FULLSCREEN only while a PIP view exists, but the tracking and host
        // steps below always run.
        controller.pipView?.let { controller.dispatchPlayerState(it, controller.adSession, PlayerState.FULLSCREEN) }
        // The player position in milliseconds becomes seconds. For example, 12500 ms is sent as
        // 12.5.
        controller.adTracker.trackVideoAction(ad.uclid, cliUbid, VideoActionType.FULLSCREEN, player.currentPosition / 1000f)
        controller.onFullscreenChange?.invoke(toAdPayload(ad), controller.adSession, controller.videoView, activity)
    }
}

/**
 * Called when the PIP's activity is destroyed.
 */
internal class PipLifecycleCallback(private val controller: PipAdController) : () -> Unit {
    override fun invoke() = controller.cleanup()
}

/**
 * The PIP mute button: the view's mute listener runs, and the icon shows the new state.
 */
internal class PipMuteAction(
    private val pipView: InAppPIPView,
    private val activity: Activity,
    @Suppress("unused") private val ad: AdData?,
    @Suppress("unused") private val cliUbid: String
) : () -> Unit {
    override fun invoke() {
        // The listener runs before the flip, so it sees the old isMuted value.
        pipView.muteListener?.invoke()
        pipView.isMuted = !pipView.isMuted
        // The icon is looked up by resource name among the app's drawables, and is chosen from the
        // new state.
        val icon = if (pipView.isMuted) "mute" else "unmute"
        pipView.muteButton.setImageResource(activity.resources.getIdentifier(icon, "drawable", activity.packageName))
    }
}
