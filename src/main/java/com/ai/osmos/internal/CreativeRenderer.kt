/*
 * Renders one creative into a container, replacing the one before, and ties it to an OMID session
 * and the tracker. show first releases the previous player and session and starts a new session.
 * It then builds either a PlayerView through ExoPlayerManager or an ImageView loaded through
 * AdViewFactory, and registers that view with the session. release undoes the last show.
 */
package com.ai.osmos.internal

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.loaders.AdViewFactory
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import kotlinx.coroutines.CoroutineScope

/**
 * Shows one creative at a time with its OMID session, and reports what users see and tap.
 */
internal class CreativeRenderer(scope: CoroutineScope, private val tracker: AdTracker) {
    private val viewFactory = AdViewFactory(scope, tracker)
    private val playerManager = ExoPlayerManager(scope, tracker)
    private var session: OmidSession? = null
    private var playerView: PlayerView? = null

    /**
     * Puts the creative at [mediaUrl] into [container] at [width] x [height] px, in place of what
     * it held: a video as a PlayerView whose player is prepared with the URL, else an ImageView
     * with the decoded bitmap. Once it shows, the impression is reported and [onShown] runs; a tap
     * calls [onClick], then reports the click. An image that can't be had goes to [onError].
     */
    fun show(
        context: Context,
        container: ViewGroup,
        mediaUrl: String,
        video: Boolean,
        decision: TrackingDecision,
        width: Int,
        height: Int,
        onClick: (() -> Unit)? = null,
        onShown: (() -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null
    ): View {
        // This must come first, because it ends the old session and releases the old player before
        // playerView and session are overwritten.
        release()
        val session = AdSessionFactory.createSession(
            context, if (video) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY, null, null
        )
        this.session = session
        session.isVideoContent = video
        session.start()
        // Both paths share this: for video it runs as soon as the view is added, and for an image
        // it is handed to the loader as onShown.
        val shown: () -> Unit = {
            tracker.trackImpression(decision.uclid, decision.cliUbid, trackers = decision.trackers)
            session.setVisible(true)
            session.fireImpression()
            onShown?.invoke()
        }
        val view = if (video) {
            val ad = AdData(
                decision.uclid, null, 0, null, null, null, null,
                AdMediaInfo(mediaUrl, 0, 0, "video", null, decision.trackers), null, null, uclid = decision.uclid
            )
            // The 0 x 0 dp size set by createVideoView is replaced by the width x height params
            // given to addView below. The PlayerView is the container's first child and is kept so
            // its player can be released.
            playerManager.createVideoView(context, ad, 0, 0, decision.cliUbid, false, session, null)
                .also { playerView = it.getChildAt(0) as PlayerView }
        } else {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                viewFactory.load(mediaUrl, this, onShown = shown, onError = onError)
            }
        }
        // A tap runs in this order: the OMID interaction, then the host's onClick, then the click
        // report, which is sent without trackers.
        view.setOnClickListener {
            session.trackInteraction(InteractionType.CLICK)
            onClick?.invoke()
            tracker.trackAdClick(decision.uclid, decision.cliUbid)
        }
        container.removeAllViews()
        container.addView(view, FrameLayout.LayoutParams(width, height))
        session.registerAdView(view)
        if (video) shown()
        return view
    }

    /**
     * Releases the player and ends the session of the creative shown last.
     */
    fun release() {
        // With nothing shown, both steps are skipped, so a second call does nothing more.
        playerView?.let { playerManager.releasePlayerView(it) }
        playerView = null
        session?.let { playerManager.endSession(it) }
        session = null
    }
}
