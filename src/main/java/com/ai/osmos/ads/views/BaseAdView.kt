/*
 * Base of the ad views. It owns a main-thread coroutine scope and a lazily created tracker, and it
 * creates a CreativeRenderer on the first showCreative and reuses it. Subclasses load their ad off
 * the main thread, then call showCreative or showError. showFallback hops to the main thread by
 * itself, so it can be called from loader threads. Detaching releases the renderer and cancels the
 * scope for good. The companion turns ad payloads into tracking values and keys.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ai.osmos.internal.AdError
import com.ai.osmos.internal.AdItem
import com.ai.osmos.internal.AdPayload2
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.BaseAd
import com.ai.osmos.internal.CarouselAdElementsWrapper
import com.ai.osmos.internal.CreativeRenderer
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.TrackingDecision
import com.ai.osmos.internal.WorkManagerTracker
import com.ai.osmos.internal.create
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Screen position of an ad, in px.
 */
data class Coordinates(val x: Int, val y: Int)

/**
 * What the ad views share: their coroutine scope (cancelled on detach), config, error callback,
 * tracker and fallback.
 */
open class BaseAdView(
    context: Context,
    attrs: AttributeSet?,
    val config: BannerAdConfig
) : FrameLayout(context, attrs) {

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Children start on Main
     * unless they name another dispatcher, as the loadAd methods do with IO.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var errorCallback: ErrorCallback? = null

    /** The tracker of the creative this view shows itself. */
    internal val viewTracker: AdTracker by lazy {
        // Created on first use, with the application context where there is one, and tied to this
        // view's scope.
        WorkManagerTracker.create(context.applicationContext ?: context, coroutineScope, config)
    }
    /**
     * Created by the first showCreative and reused afterwards. It stays null if only the fallback
     * was ever shown.
     */
    private var renderer: CreativeRenderer? = null

    /**
     * Shows the creative at [mediaUrl] in this view, at [width] x [height] dp (the view's size
     * where null); see [CreativeRenderer.show]. Media that can't be had end in [showError].
     */
    internal fun showCreative(
        context: Context,
        mediaUrl: String,
        video: Boolean,
        decision: TrackingDecision,
        width: Int?,
        height: Int?,
        onShown: (() -> Unit)? = null
    ) {
        // Makes the view visible again in case an earlier fallback hid it.
        visibility = VISIBLE
        // dp sizes become px here: 320 dp at density 2.0 gives 640 px. A null size becomes
        // MATCH_PARENT.
        val density = resources.displayMetrics.density
        (renderer ?: CreativeRenderer(coroutineScope, viewTracker).also { renderer = it }).show(
            context, this, mediaUrl, video, decision,
            width?.let { (it * density).toInt() } ?: ViewGroup.LayoutParams.MATCH_PARENT,
            height?.let { (it * density).toInt() } ?: ViewGroup.LayoutParams.MATCH_PARENT,
            onShown = onShown,
            onError = { e -> showError(context, ErrorCode.UNKNOWN, "Failed to load the ad's media: ${e.message}") }
        )
    }

    /**
     * Drops the ad content and hides the view, on the main thread.
     */
    open fun showFallback(context: Context) {
        // Called off the main thread, it posts itself to the main looper and returns right away,
        // so the views are not yet cleared when it returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { showFallback(context) }
            return
        }
        // The renderer is released before the views are removed and the view is set to GONE, which
        // takes no layout space.
        renderer?.release()
        removeAllViews()
        visibility = GONE
    }

    /**
     * Tells the error callback, where one is set, and shows the fallback.
     */
    internal fun showError(context: Context, code: String, message: String) {
        // The callback gets the same code and message, wrapped in an AdError, before the view is
        // cleared.
        errorCallback?.onError(code, message, AdError(code, message))
        showFallback(context)
    }

    override fun onDetachedFromWindow() {
        // The renderer is released before the scope is cancelled. Once cancelled, the scope can
        // start nothing, so a view that is detached and attached again does not load again.
        renderer?.release()
        coroutineScope.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        /** The id an ad's events are reported with as cliUbid. */
        fun getRequestId(ad: AdPayload2) = ad.cliUbid

        /**
         * Impressions are tracked with the ad's uclid and cliUbid and go to its impression
         * trackers.
         */
        fun resolveTrackingDecision(ad: AdPayload2) = TrackingDecision(ad.uclid, ad.cliUbid, ad.impressionTrackers)

        /**
         * The cards are copied into a new ArrayList, and the wrapper's last field is left null.
         */
        fun carouselDataOf(ad: BaseAd) = CarouselAdElementsWrapper(
            ArrayList(ad.cards), ad.impressionTrackers, ad.clickTrackers, null
        )

        /** The tag of an interstitial's media view. */
        fun buildCreativeKey(ad: AdItem) = "${ad.id}-${ad.creative()}"
    }
}
