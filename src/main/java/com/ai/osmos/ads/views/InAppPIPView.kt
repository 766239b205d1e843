package com.ai.osmos.ads.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.internal.AdConverter
import com.ai.osmos.internal.AdContainerFactory
import com.ai.osmos.internal.AdData
import com.ai.osmos.internal.AdError
import com.ai.osmos.internal.DebugFlags
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.NextTracker
import com.ai.osmos.internal.OmidSession
import com.ai.osmos.internal.PipDismissCallback
import com.ai.osmos.internal.PipFullscreenAction
import com.ai.osmos.internal.PipMuteAction
import com.ai.osmos.internal.WorkManagerTracker
import com.ai.osmos.models.Ad
import com.ai.osmos.utils.error.ErrorCallback
import com.iab.omid.library.osmosai.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.osmosai.adsession.media.InteractionType
import kotlin.math.abs

/**
 * InAppPIPView
 *
 * A draggable layout used to render an in-app Picture-in-Picture (PiP) ad.
 * Displays the ad media (image/video), close button, optional mute toggle and fullscreen button.
 *
 * **Features**
 * - Overlay anchored to the bottom-end by default
 * - Draggable within parent bounds
 * - Supports image and video media
 * - Close button, mute/unmute button and fullscreen button
 * - Triggers ad events via callback
 */
internal class InAppPIPView(
    activity: Activity,
    cliUbid: String,
    private val adTracker: Any,
    height: Int,
    width: Int,
    ad: AdData?,
    private val player: ExoPlayer?,
    coordinates: Coordinates?,
    label: String? = null,
    labelStyle: Int? = null,
    onClick: ((Ad?) -> Unit)? = null,
    var errorCallback: ErrorCallback? = null,
    session: OmidSession? = null,
    closeButtonDelayInMs: Int? = null
) : FrameLayout(activity, null) {

    /**
     * The three buttons can be read from outside but are assigned only in init. muteButton is
     * assigned only when a player is given, so reading it on an image-only PiP throws
     * UninitializedPropertyAccessException.
     */
    lateinit var closeButton: ImageButton
        private set
    lateinit var muteButton: ImageButton
        private set
    lateinit var fullscreenButton: ImageButton
        private set
    private var imageView: View? = null
    private var videoView: View? = null
    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Measured in raw pixels and not scaled by screen density. A release that moved less than 10
     * px on both axes counts as a tap.
     */
    private val touchSlop = 10
    /**
     * Starts true and is read here only once, in init, to pick the initial mute icon.
     */
    var isMuted = true

    internal var closeListener: (() -> Unit)? = null
    internal var muteListener: (() -> Unit)? = null
    internal var fullscreenListener: (() -> Unit)? = null

    // Track pending tasks for proper cleanup
    private val pendingTasks = mutableListOf<Runnable>()

    init {
        val buttonSize = AdContainerFactory.dimension(activity, 36)

        layoutParams = LayoutParams(width, height).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(
                AdContainerFactory.dimension(activity, 16F),
                AdContainerFactory.dimension(activity, 16F),
                AdContainerFactory.dimension(activity, 16F),
                AdContainerFactory.dimension(activity, 16F)
            )
        }

        // Set coordinates if provided
        coordinates?.let {
            // These absolute positions override where the bottom-end gravity and margins would
            // place the view.
            x = it.x.toFloat()
            y = it.y.toFloat()
        }

        // Background styling: black with rounded corners
        background = GradientDrawable().apply {
            cornerRadius = AdContainerFactory.dimension(activity, 12F).toFloat()
            setColor(Color.BLACK)
        }

        // Close button
        closeButton = AdContainerFactory.createButton(
            activity,
            android.R.drawable.ic_menu_close_clear_cancel,
            buttonSize,
            Gravity.TOP or Gravity.END,
            rightMargin = AdContainerFactory.dimension(activity, 4f),
            topMargin = AdContainerFactory.dimension(activity, 4f),
            listener = PipDismissCallback(this)
        )

        // Mute/unmute button
        if (player != null) {
            val muteMode = if (isMuted) "mute" else "unmute"
            // The icon is looked up by name in the host app's drawables at runtime. A missing
            // drawable gives id 0.
            val resId = activity.resources.getIdentifier(muteMode, "drawable", activity.packageName)
            muteButton = AdContainerFactory.createButton(
                activity,
                resId,
                buttonSize,
                Gravity.BOTTOM or Gravity.END,
                bottomMargin = AdContainerFactory.dimension(activity, 4f),
                topMargin = AdContainerFactory.dimension(activity, 4f),
                listener = PipMuteAction(
                    this@InAppPIPView,
                    activity,
                    ad,
                    cliUbid
                )
            )
            addView(muteButton)
        }


        //  Fullscreen button
        val fullscreenResId = activity.resources.getIdentifier("fullscreen", "drawable", activity.packageName)
        // topMargin 50 sits below the close button: 4 top margin + 36 button = 40, leaving a 10
        // gap.
        fullscreenButton = AdContainerFactory.createButton(
            activity,
            fullscreenResId,
            buttonSize,
            Gravity.TOP or Gravity.END,
            rightMargin = AdContainerFactory.dimension(activity, 4f),
            topMargin = AdContainerFactory.dimension(activity, 50f),
            listener = PipFullscreenAction(this@InAppPIPView)
        )
        addView(fullscreenButton)



        // Add close button to the layout
        addView(closeButton)

        // With a delay, the close button shows only once it has passed.
        closeButtonDelayInMs?.takeIf { it > 0 }?.let { delay ->
            closeButton.visibility = INVISIBLE
            val showCloseTask = Runnable { closeButton.visibility = VISIBLE }
            pendingTasks.add(showCloseTask)
            postDelayed(showCloseTask, delay.toLong())
        }

        // Touch handling for draggable
        setOnTouchListener { view, event -> handleTouch(view, event) }

        // OMID & Obstruction logic
        if (!label.isNullOrEmpty()) {
            val adTagTextView = AdContainerFactory.createLabel(activity, label, labelStyle)
            addView(adTagTextView)
            // Posted rather than run now, so the label is registered only once the view is
            // attached. The task is kept so release can cancel it if it has not run yet.
            val labelTask = Runnable { applyAdLabelObstruction(session, adTagTextView) }
            pendingTasks.add(labelTask)
            post(labelTask)
        }
        val buttonTask = Runnable { applyObstructions(session, ad, false) }
        pendingTasks.add(buttonTask)
        post(buttonTask)

        // Click behavior
        setOnClickListener { view ->
            handleClick(onClick, ad, cliUbid, session, view)
        }
    }

    /**
     * Attach a video view to this layout
     */
    fun setVideoView(view: View) {
        videoView = view
        view.isClickable = false
        view.isFocusable = false
        // Index 0 puts the media beneath the label and buttons added in init.
        addView(view, 0)
    }

    /**
     * Attach image view to this PIP container
     */
    fun setImageView(view: View) {
        this.imageView = view
        view.isClickable = false
        view.isFocusable = false
        addView(view, 0)
    }

    /**
     * Listener setter to receive Closing actions
     */
    fun setOnCloseClick(listener: () -> Unit) {
        closeListener = listener
    }

    /**
     * Listener setter to receive Mute/Unmute actions
     */
    fun setOnMuteToggleClick(listener: () -> Unit) {
        muteListener = listener
    }

    /**
     * Listener setter to receive fullscreen actions
     */
    fun setOnFullscreenClick(listener: () -> Unit) {
        fullscreenListener = listener
    }

    /**
     * Releases resources when the view is detached
     */
    override fun onDetachedFromWindow() {
        // Release runs before super, so posted obstruction tasks are cancelled and listeners
        // dropped before detach finishes.
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Release resources and clear listeners
     */
    fun release() {
        try {
            // Remove any pending runnables from handler
            pendingTasks.forEach { removeCallbacks(it) }
            pendingTasks.clear()

            // Clear listeners
            closeListener = null
            muteListener = null
            fullscreenListener = null

            // Remove the video view
            videoView?.let { removeView(it) }
        } catch (e: Exception) {
            val error = AdError(ErrorCode.UNKNOWN, "Error releasing PIP view: ${e.message}", e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }

    /**
     * Handle touch for draggable PIP.
     */
    private fun handleTouch(view: View, event: MotionEvent): Boolean {
        // Bounds come from the parent. An unparented view returns false and leaves the event
        // unconsumed.
        val parent = view.parent as? View ?: return false

        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This stores the finger's offset from the view's edge so the view doesn't jump on
                // the first move. For example, view.x 100 and rawX 130 give downX 30; a later rawX
                // of 200 gives x 170.
                downX = event.rawX - view.x
                downY = event.rawY - view.y
                // The raw start point is kept separately for tap detection on UP.
                downRawX = event.rawX
                downRawY = event.rawY
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val newX = event.rawX - downX
                val newY = event.rawY - downY

                // This keeps the view fully inside the parent. For example, parent width 1080 and
                // view width 400 give maxX 680.
                val maxX = parent.width - view.width
                val maxY = parent.height - view.height

                view.x = newX.coerceIn(0f, maxX.toFloat())
                view.y = newY.coerceIn(0f, maxY.toFloat())
                true
            }

            MotionEvent.ACTION_UP -> {
                val dx = abs(event.rawX - downRawX)
                val dy = abs(event.rawY - downRawY)
                // Distance is measured from the DOWN point, so a drag that returns near where it
                // started still counts as a tap.
                if (dx < touchSlop && dy < touchSlop) {
                    view.performClick() // treat as tap
                }
                true
            }

            else -> false
        }
    }

    /**
     * Add Ad Label as a friendlyObstruction
     */
    private fun applyAdLabelObstruction(session: OmidSession?, adTagTextView: TextView) {
        // A posted task can run after the view has left the window. In that case nothing is
        // registered.
        if (!isAttachedToWindow) return
        session?.addFriendlyObstruction(
            adTagTextView,
            FriendlyObstructionPurpose.OTHER,
            "Ad label indicator"
        )
    }

    private fun applyObstructions(
        session: OmidSession?,
        ad: AdData?,
        isCtv: Boolean
    ) {
        // isCtv is false at the only call here, so the fullscreen button is always registered.
        if (!isAttachedToWindow) return

        // Add close button as friendly obstruction
        session?.addFriendlyObstruction(
            closeButton,
            FriendlyObstructionPurpose.CLOSE_AD,
            "Close button",
        )

        // Add mute button as friendly obstruction
        if (ad != null && player != null) {
            // This is guarded by player != null because muteButton is only initialized in that
            // case.
            session?.addFriendlyObstruction(
                muteButton,
                FriendlyObstructionPurpose.VIDEO_CONTROLS,
                "Mute button"
            )
        }

        // Add fullscreen button as friendly obstruction
        if (!isCtv) {
            session?.addFriendlyObstruction(
                fullscreenButton,
                FriendlyObstructionPurpose.VIDEO_CONTROLS,
                "Fullscreen button"
            )
        }
    }

    /**
     * Handle click events on the PIP view.
     *
     * On tap, triggers Ad event callback and sends click tracking.
     */
    private fun handleClick(
        onClick: ((Ad?) -> Unit)?,
        ad: AdData?,
        cliUbid: String,
        session: OmidSession?,
        view: View
    ) {
        // The caller's callback runs first, then OMID interaction, then click tracking.
        onClick?.invoke(AdConverter.convert(ad))

        // adId and the ad's third-party trackers feed the click tracker below.
        val adId = ad?.adId
        val clickTrackers = ad?.details?.trackingItems

        // Track OMID interaction
        session?.trackInteraction(InteractionType.CLICK)

        // Without ad data there is no ad to report the click for.
        if (adId == null) return

        // Track click with appropriate tracker based on type
        when (val tracker = adTracker) {
            is WorkManagerTracker -> tracker.trackAdClick(adId, cliUbid, clickTrackers)
            is NextTracker -> tracker.trackAdClick(adId, cliUbid, clickTrackers)
            else -> {
                // Tracker types other than WorkManagerTracker and NextTracker send no click
                // tracking. Their class name is logged only when DebugFlags.enabled.
                if (DebugFlags.enabled) {
                    Log.d("OSMOS", "Unknown tracker type: ${tracker::class.java.simpleName}")
                }
            }
        }
    }
}
