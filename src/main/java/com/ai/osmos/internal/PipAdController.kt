package com.ai.osmos.internal

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.CreativeType
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.PlayerState
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope

/**
 * Manages Picture-in-Picture (PIP) video ad lifecycle and playback.
 *
 * Responsibilities:
 * - Creates and manages [PlayerView] for video playback
 * - Wraps video view in [InAppPIPView] overlay container
 * - Manages the OMID session using the VIDEO creative type
 * - Registers video friendly obstructions (close, mute, fullscreen buttons)
 * - Registers the PIP view for measurement
 * - Handles lifecycle observation for player cleanup
 * - Provides cleanup for player, session, and view resources
 */
internal class PipAdController(
    scope: CoroutineScope,
    internal val adTracker: AdTracker
) {

    val playerManager = ExoPlayerManager(scope, adTracker)
    var adSession: OmidSession? = null
    var player: ExoPlayer? = null
    var pipView: InAppPIPView? = null
    lateinit var videoView: PlayerView
    var overlayContainer: FrameLayout? = null
    var controlButton: ImageButton? = null
    var lifecycleObserver: PIPPlayerLifecycleObserver? = null
    var isMuted: Boolean = true
    var activity: Activity? = null
    var sessionEnded = false
    var sessionStarted = false
    var errorCallback: ErrorCallback? = null
    var cliUbid: String = ""
    
    // Callback for fullscreen state changes
    var onFullscreenChange: ((ad: AdPayload, adSession: OmidSession?, playerView: PlayerView, activity: Activity?) -> Unit)? = null
    
    /**
     * Show a PIP ad with video playback.
     * 
     * Creates an OMID session with the VIDEO creative type.
     * 
     * @param activity The activity context for the PIP overlay
     * @param ad The PIP ad containing creative data
     * @param cliUbid User unique identifier for tracking
     * @param width Desired width of the PIP overlay
     * @param height Desired height of the PIP overlay
     * @param coordinates Optional position coordinates for the PIP overlay
     * @param imageUrl Not used: the PIP overlay shows the video only
     * @param closeButtonDelayInMs Delay in milliseconds before showing close button
     * @param sizeInPx Whether width and height are already in pixels; otherwise they are treated as dp
     * @param onClicked Callback when the PIP ad is clicked
     * @param onImpression Callback when the PIP ad impression occurs - receives (ad, eventId) as parameters
     * @param onFullscreenChange Callback for fullscreen changes - receives (ad, adSession, playerView, activity)
     */
    fun showPip(
        activity: Activity,
        ad: AdData,
        cliUbid: String,
        width: Int,
        height: Int,
        coordinates: Coordinates?,
        imageUrl: String?,
        closeButtonDelayInMs: Int?,
        sizeInPx: Boolean,
        onClicked: ((clickThroughUrl: String) -> Unit)?,
        onImpression: ((ad: AdPayload, eventId: String) -> Unit)?,
        onFullscreenChange: ((ad: AdPayload, adSession: OmidSession?, playerView: PlayerView, activity: Activity?) -> Unit)?
    ) {
        // Stored before any other setup so the fullscreen listener created below and later
        // fullscreen changes see the callback for this ad.
        this.onFullscreenChange = onFullscreenChange
        this.cliUbid = cliUbid

        // Release existing player if any (ends the previous session before a new one is created)
        player?.let { existingPlayer ->
            try {
                // Runs before adSession is replaced below, so the previous session is still
                // referenced and can be ended and unregistered. Otherwise it would be dropped
                // without being ended.
                endOmidSession("Replacing existing player")
                // The previous overlay leaves the decor view and is released, as cleanup() does.
                pipView?.let { (it.parent as? ViewGroup)?.removeView(it); it.release() }
                existingPlayer.release()
            } catch (e: Exception) {
                // A failure here is only reported. showPip goes on and builds a new player and
                // session anyway.
                reportError("Error releasing existing ExoPlayer: ${e.message}", e)
            }
        }

        // Create AdSession for video
        val session = AdSessionFactory.createSession(activity.applicationContext, CreativeType.VIDEO, ad.omidData, ad.metadata.omidInfo)
        // Reset sessionEnded and sessionStarted so endOmidSession will end this new session and the
        // block below starts it, rather than treating it as already closed or started.
        this.adSession = session
        this.sessionEnded = false
        this.sessionStarted = false

        // Create new player
        player = ExoPlayer.Builder(activity.applicationContext).build()
        // Plays muted while isMuted holds, as the mute button's first state says.
        if (isMuted) player?.volume = 0f

        // Convert dp to pixels
        val pipWidthPx = if (sizeInPx) width else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), activity.resources.displayMetrics
        ).toInt()
        // In dp mode, 200 at a density of 2.0 gives 400 px. toInt() truncates, so 2.625 × 101 =
        // 265.125 gives 265.
        val pipHeightPx = if (sizeInPx) height else TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), activity.resources.displayMetrics
        ).toInt()

        // Start AdSession BEFORE any OMID registration
        try {
            if (session != null) {
                session.isVideoContent = true // must be set before the session starts
                // The sessionStarted flag keeps start() from being called twice on a session that
                // is already started.
                if (!sessionStarted) {
                    session.start()
                    sessionStarted = true
                }
            } else {
                reportError("Cannot start null AdSession", null)
            }
        } catch (e: Exception) {
            reportError("Failed to start AdSession: ${e.message}", e)
            session?.finish()
            // Clearing the flag makes the friendly-obstruction block below skip registration on
            // the finished session.
            sessionStarted = false
        }

        // Create playback callback
        val playbackCallback = PipStateCallback(this, onClicked)

        // Create the player view and set up playback for it
        videoView = playerManager.createPlayerView(
            activity, ad, cliUbid, player!!, pipWidthPx, pipHeightPx, playbackCallback, session, onFullscreenChange
        )

        // Create PIP overlay
        val pipView = InAppPIPView(
            activity = activity,
            cliUbid = cliUbid,
            adTracker = adTracker,
            height = pipHeightPx,
            width = pipWidthPx,
            ad = ad,
            player = player!!,
            coordinates = coordinates,
            closeButtonDelayInMs = closeButtonDelayInMs,
            onClick = playbackCallback,
            errorCallback = errorCallback,
            session = session
        )

        // Both x and y must be non-zero for absolute TOP|START placement. With (0, 120) the
        // overlay goes to the bottom-end corner instead. With null coordinates the gravity stays
        // at its default.
        val layoutParams = FrameLayout.LayoutParams(pipWidthPx, pipHeightPx).apply {
            if (coordinates != null) {
                if (coordinates.x != 0 && coordinates.y != 0) {
                    gravity = Gravity.TOP or Gravity.START
                    pipView.x = coordinates.x.toFloat()
                    pipView.y = coordinates.y.toFloat()
                } else {
                    gravity = Gravity.BOTTOM or Gravity.END
                }
            }
            // These margins are raw pixels. Unlike width and height, they are not converted from
            // dp.
            setMargins(50, 50, 50, 50)
        }
        pipView.layoutParams = layoutParams
        pipView.setVideoView(videoView)

        // Set up event listeners
        pipView.setOnCloseClick(PipCloseClickListener(this, ad))

        pipView.setOnMuteToggleClick(VideoMuteToggle(this, ad))

        pipView.setOnFullscreenClick(
            PipFullscreenClickListener(this, ad, activity, cliUbid, player = player!!)
        )
        pipView.setBackgroundColor(android.graphics.Color.BLACK)

        this.pipView = pipView

        // The view is registered only after it is fully built and assigned. Nothing is registered
        // when session creation returned null.
        adSession?.registerAdView(pipView)

        // Register the PIP controls as friendly obstructions.
        try {
            // Obstructions are added only to a started session, matching the rule that start()
            // precedes any OMID registration.
            adSession?.let { s ->
                if (sessionStarted) {
                    s.addFriendlyObstruction(pipView.closeButton, FriendlyObstructionPurpose.VIDEO_CONTROLS, "PIP Close button")
                    adSession?.addFriendlyObstruction(pipView.muteButton, FriendlyObstructionPurpose.VIDEO_CONTROLS, "PIP Mute button")
                    adSession?.addFriendlyObstruction(pipView.fullscreenButton, FriendlyObstructionPurpose.VIDEO_CONTROLS, "PIP Fullscreen button")
                }
            }
        } catch (e: Exception) {
            reportError("Failed to register PIP friendly obstructions: ${e.message}", e)
        }

        // Observe lifecycle for cleanup
        if (activity is LifecycleOwner) {
            // Detaches the observer left on the previously stored activity. Without this, a
            // repeated showPip would leave an old observer bound to a released player.
            lifecycleObserver?.let { observer ->
                this.activity?.let { act ->
                    if (act is LifecycleOwner) {
                        act.lifecycle.removeObserver(observer)
                    }
                }
            }

            // Use WeakReference to prevent memory leaks
            val activityRef = WeakReference(activity)
            val playerLifecycleObserver = PIPPlayerLifecycleObserver(
                player = player!!,
                errorCallback = errorCallback,
                playbackCallback = PipLifecycleCallback(this)
            )

            val lifecycleOwner = activityRef.get() as? LifecycleOwner
            lifecycleOwner?.let { owner ->
                owner.lifecycle.addObserver(playerLifecycleObserver)
            }

            // Store references after successful registration
            if (activityRef.get() != null) {
                // The observer and activity are kept only once registration has happened, so
                // cleanup removes exactly what was added.
                this.lifecycleObserver = playerLifecycleObserver
                this.activity = activity
            }
        }

        // Add overlay to activity
        (activity.window.decorView as ViewGroup).addView(pipView)

        // The impression is reported only after the overlay has been added to the decor view.
        onImpression?.invoke(toAdPayload(ad), ad.eventId.toString())
    }
    
    /**
     * Clean up resources (player, session, listeners).
     * Ends the session, removes the observer, stops the player, clears its surfaces and releases it.
     */
    fun cleanup() {
        try {
            // End AdSession first
            if (adSession != null && !sessionEnded) {
                // endOmidSession also checks sessionEnded, so repeated cleanups never end the
                // session twice.
                endOmidSession("Manual cleanup")
            }
            
            // Detach the playback callback
            lifecycleObserver?.let { observer ->
                observer.playbackCallback = null
            }
            
            // Remove lifecycle observer
            activity?.let { act ->
                lifecycleObserver?.let { observer ->
                    if (act is LifecycleOwner) {
                        try {
                            act.lifecycle.removeObserver(observer)
                        } catch (e: Exception) {
                            reportError("Error removing lifecycle observer: ${e.message}", e)
                        }
                    }
                }
            }
            // Cleared even if removal failed, so a second cleanup does not try to remove the same
            // observer again.
            lifecycleObserver = null
            activity = null
            
            // Stop ExoPlayer (order matters: stop -> clear surface -> release)
            player?.let { p ->
                try {
                    p.stop()
                    p.clearVideoSurface()
                    // Both the surface view and the texture view are detached before release, so
                    // the player keeps no reference to a view.
                    p.setVideoSurfaceView(null)
                    p.setVideoTextureView(null)
                    p.release()
                } catch (e: Exception) {
                    reportError("Error releasing ExoPlayer: ${e.message}", e)
                }
            }
            // Nulled even when release threw, so the same player is never released twice.
            player = null
            
            // Remove views safely
            pipView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                // Release the PIP view
                view.release()
            }
            
            // Remove overlay container if still attached
            overlayContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
            
            overlayContainer = null
            // Dropping the references makes later cleanup calls skip view removal.
            pipView = null
        } catch (e: Exception) {
            reportError("Error during cleanup: ${e.message}", e)
        }
    }
    
    /**
     * End OMID session safely
     */
    @Synchronized
    fun endOmidSession(context: String) {
        try {
            adSession?.let { session ->
                if (!sessionEnded) {
                    playerManager.endSession(session)
                    OmidSessionRegistry.instance.unregister(adSession)
                    sessionEnded = true
                    // Nulling the session makes every later call a no-op, including the
                    // existing-player path in showPip.
                    adSession = null
                }
            }
        } catch (e: Exception) {
            // Mark as ended even if there was an error to prevent retry loops
            sessionEnded = true
            // The context string identifies which path, such as replacement or manual cleanup,
            // triggered the failed end.
            reportError("Error ending PIP OMID session for $context: ${e.message}", e)
        }
    }
    
    /**
     * Report error through error callback system if available.
     */
    fun reportError(message: String, throwable: Throwable?) {
        // Every error is reported with the code ERROR_UNKNOWN. Nothing happens when no
        // errorCallback is set.
        val error = AdError(ErrorCode.UNKNOWN, message, throwable)
        errorCallback?.onError(error.errorCode, error.errorMessage, error)
    }

    /**
     * Sends the player state change, then makes group the measured view for this session.
     */
    fun dispatchPlayerState(group: ViewGroup, session: OmidSession?, state: PlayerState) {
        if (session != null && !session.isFinished) {
            try {
                session.mediaEvents()?.playerStateChange(state)
            } catch (e: IllegalStateException) {
                AdError(ErrorCode.UNKNOWN, "playerStateChange failed - session may be finished: ${e.message}", e)
                // Marking the session finished makes later calls skip playerStateChange on it.
                session.isFinished = true
            }
        }
        // This registration happens even when the session is finished or the state change failed.
        session?.registerAdView(group)
        // The capability check guards the call. When it passes, obstructions registered against
        // the previous view are cleared once the view changes.
        if (session?.supports("removeAllFriendlyObstructions") == true) {
            try {
                session.adSession?.removeAllFriendlyObstructions()
            } catch (e: Exception) {
                AdError(ErrorCode.UNKNOWN, "removeAllFriendlyObstructions failed: ${e.message}", e)
            }
        }
    }
}
