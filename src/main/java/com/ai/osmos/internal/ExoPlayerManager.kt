/*
 * Owns the ExoPlayer instances behind the video ads. It creates or accepts a player, binds it to a
 * PlayerView, records the pair, and later releases the player by its view. One lock guards the
 * player map, the active set and the session map, and every step reads or writes them under it.
 * Each session maps to the uclid and cliUbid its finish is reported with.
 */
package com.ai.osmos.internal

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope

/**
 * Creates the PlayerViews of the video ads, keeps track of their players and releases them;
 * ends their OMID sessions.
 */
internal class ExoPlayerManager(
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    private val adTracker: AdTracker
) {
    /**
     * The lock is held only for map and set updates; players are prepared and released outside it.
     */
    val lock = Any()
    val playersByView = mutableMapOf<PlayerView, ExoPlayer>()
    val activePlayers = mutableSetOf<ExoPlayer>()

    /** The uclid and cliUbid each session's finish is reported with. */
    private val sessionAds = mutableMapOf<OmidSession, Pair<String, String>>()

    /**
     * A [width] x [height] px PlayerView showing [player], prepared with the ad's video URL and
     * playing. [playbackCallback] hears the player's events.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createPlayerView(
        activity: Activity,
        ad: AdData,
        cliUbid: String,
        player: ExoPlayer,
        width: Int,
        height: Int,
        playbackCallback: PipStateCallback,
        session: OmidSession?,
        onFullscreenChange: ((AdPayload, OmidSession?, PlayerView, Activity?) -> Unit)?
    ): PlayerView {
        player.addListener(playbackCallback)
        // The caller's player is tracked like one built here, and with a null session no finish
        // pair is stored.
        session?.let { synchronized(lock) { sessionAds[it] = ad.uclid to cliUbid } }
        return bindPlayer(activity, player, ad.media.url, width, height)
    }

    /**
     * A container of [width] x [height] dp whose first child is a PlayerView with its own player,
     * prepared with the ad's video URL and playing; muted with [muted]. [key] tags the PlayerView
     * and is the cliUbid the session's finish is reported with. [layoutFactory] gets the
     * container, the PlayerView, the player and the ad.
     */
    fun createVideoView(
        context: Context,
        ad: AdData,
        width: Int,
        height: Int,
        key: String,
        muted: Boolean,
        session: OmidSession?,
        layoutFactory: ((Any?, Any?, Any?, Any?) -> Unit)?
    ): ViewGroup {
        // Each video view gets its own new player.
        val player = ExoPlayer.Builder(context).build()
        if (muted) player.volume = 0f
        // The PlayerView fills the container, and only the container takes the dp size; 300 x 250
        // dp at density 2 gives a 600 x 500 px container.
        val playerView = bindPlayer(context, player, ad.media.url, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        playerView.tag = key
        session?.let { synchronized(lock) { sessionAds[it] = ad.uclid to key } }
        val container = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                AdContainerFactory.dimension(context, width),
                AdContainerFactory.dimension(context, height)
            )
            addView(playerView)
        }
        // This runs after the container is complete, so the factory sees it with the PlayerView
        // already inside.
        layoutFactory?.invoke(container, playerView, player, ad)
        return container
    }

    private fun bindPlayer(context: Context, player: ExoPlayer, url: String?, width: Int, height: Int): PlayerView {
        val playerView = PlayerView(context).apply {
            useController = false
            layoutParams = FrameLayout.LayoutParams(width, height)
            this.player = player
        }
        // With a null or empty URL, the player is still bound and tracked but never prepared or
        // started.
        if (!url.isNullOrEmpty()) {
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            player.playWhenReady = true
        }
        synchronized(lock) {
            playersByView[playerView] = player
            activePlayers += player
        }
        // Every bound view gets a PlayerViewDetachListener holding this manager and the view.
        playerView.addOnAttachStateChangeListener(PlayerViewDetachListener(this, playerView))
        return playerView
    }

    fun release(playerView: PlayerView?) {
        playerView?.let { releasePlayerView(it) }
    }

    fun releasePlayerView(playerView: PlayerView) {
        // A view that is not in the map, or was already released, returns here, so a second
        // release does nothing.
        val player = synchronized(lock) {
            playersByView.remove(playerView)?.also { activePlayers -= it }
        } ?: return
        playerView.player = null
        player.release()
    }

    fun releaseAll() {
        // Keys are copied under the lock and released one by one outside it, since
        // releasePlayerView removes entries from the same map.
        synchronized(lock) { playersByView.keys.toList() }.forEach { releasePlayerView(it) }
    }

    /**
     * Finishes the session, drops it from the open sessions and reports its finish.
     */
    fun endSession(session: OmidSession) {
        session.finish()
        OmidSessionRegistry.instance.unregister(session)
        // A session that was never recorded is reported with an empty uclid and cliUbid.
        val (uclid, cliUbid) = synchronized(lock) { sessionAds.remove(session) } ?: ("" to "")
        adTracker.trackOmidFinish(session.id, uclid, cliUbid)
    }

    fun logError(message: String, errorCode: String, exception: Throwable?) {
        // Logs only when DebugFlags is enabled; the message ends with the cause's message, or with
        // nothing when there is no cause.
        DebugFlags.logInfo("OSMOS_SDK", "$errorCode: $message ${exception?.message ?: ""}")
    }
}
