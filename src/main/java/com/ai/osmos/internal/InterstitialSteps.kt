/*
 * Runs the interstitial. InterstitialTracker owns one CreativeRenderer and the Dialog currently
 * open. loadCreativeAd releases both and rebuilds them for each ad. The other load and error
 * functions send the remaining outcomes to the view's error display, each with a fixed ErrorCode.
 * Because the previous ad is released before the next dialog is assigned, a tracker holds only one
 * dialog reference at a time.
 */
package com.ai.osmos.internal

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

/**
 * The interstitial's dialog and the creative it shows.
 */
internal class InterstitialTracker(scope: CoroutineScope, tracker: AdTracker) {
    /**
     * A single renderer is reused across ads. release stops its current player and session, and
     * the next show starts fresh ones.
     */
    val creative = CreativeRenderer(scope, tracker)
    var dialog: Dialog? = null
    var errorCallback: ErrorCallback? = null
        /**
         * Outside this class the callback can only be changed through setErrorCallback.
         */
        private set

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * Closes the dialog, releasing its player and session.
     */
    fun release() {
        // The dialog is dismissed before the reference is cleared, so the dismiss listener set in
        // loadCreativeAd still runs.
        dialog?.dismiss()
        dialog = null
        creative.release()
    }
}

/**
 * Shows the interstitial's image or video in a Dialog at the view's width and height (dp; the
 * screen's where null). The impression is reported when it shows, with the view's ubid as
 * cliUbid, a tap reports the click, and closing the dialog releases player and session. Media that
 * can't be had are reported and end in the fallback.
 */
internal fun loadCreativeAd(ad: AdItem, adView: InterstitialAdView, context: Context, creativeKey: String) {
    val interstitial = adView.adTracker
    // Releasing first closes any dialog left from an earlier ad before the new content is built.
    interstitial.release()
    val density = context.resources.displayMetrics.density
    // adWidth is in dp and is converted to pixels. For example, 300 dp at density 2.0 becomes 600
    // px. A null width or height fills the parent instead.
    val width = adView.adWidth?.let { (it * density).toInt() } ?: ViewGroup.LayoutParams.MATCH_PARENT
    val height = adView.adHeight?.let { (it * density).toInt() } ?: ViewGroup.LayoutParams.MATCH_PARENT
    val content = FrameLayout(context)
    // show returns a view, and its tag is set to creativeKey. On a media error the callback
    // reports UNKNOWN, closes the dialog through release and then shows the view's fallback.
    interstitial.creative.show(
        context, content, ad.media.url.orEmpty(), "video".equals(ad.media.type, ignoreCase = true),
        TrackingDecision(ad.uclid, adView.ubid.orEmpty(), ad.media.trackers), width, height,
        onError = { e ->
            val message = "Failed to load the interstitial's media: ${e.message}"
            interstitial.errorCallback?.onError(ErrorCode.UNKNOWN, message, AdError(ErrorCode.UNKNOWN, message, e))
            interstitial.release()
            adView.showFallback(context)
        }
    ).tag = creativeKey
    // The dialog is built only after show has filled the content, and it uses the same pixel size
    // as the layout params.
    interstitial.dialog = Dialog(context).apply {
        setContentView(content, ViewGroup.LayoutParams(width, height))
        // Closing the dialog in any way, including the back button, releases the player and
        // session, not just a call to release.
        setOnDismissListener { interstitial.creative.release() }
        show()
    }
}

/**
 * Each of these three functions shows the view's error display with one fixed code and message.
 */
internal fun loadUnknownAd(adView: InterstitialAdView, context: Context) =
    adView.showError(context, ErrorCode.UNSUPPORTED_CREATIVE, "Unsupported interstitial creative")

internal fun loadMissingAd(adView: InterstitialAdView, context: Context) =
    adView.showError(context, ErrorCode.AD_MISSING, "No AdItem to show")

internal fun showAdError(adView: InterstitialAdView, context: Context) =
    adView.showError(context, ErrorCode.UNKNOWN, "Failed to show the interstitial")
