/*
 * Holds the steps a banner view runs once its ad is resolved, each a suspend function of a
 * CoroutineScope so callers can launch any of them the same way. The render step picks video or
 * image from the creative path and hands the URL to the view. The three error steps differ only in
 * error code and default message, and all pass through ViewErrorAction to the view's showError.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the banner's creative: a video path as a playing PlayerView, else the image.
 */
internal class BannerRenderAction(
    private val bannerView: BannerAdView,
    private val ad: AdPayload2,
    private val context: Context,
    private val trackingDecision: TrackingDecision,
    private val onRendered: (() -> Unit)?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any "/vN/" segment becomes "/v1/" before the check, so "osmos_sdk/video/V2/a.mp4" counts
        // as video, while an image path or an empty crt does not.
        val video = Regex("/[Vv]\\d+/").replace(ad.crt, CrtVersion.NORMALIZED_SEGMENT).startsWith("osmos_sdk/video/v1/")
        // A null mediaUrl is passed on as an empty string.
        bannerView.showCreative(
            context, ad.mediaUrl.orEmpty(), video, trackingDecision,
            bannerView.adWidth, bannerView.adHeight, onRendered
        )
    }
}

/** An unsupported creative: no ad shown. */
internal class BannerFallbackAction(bannerView: BannerAdView, context: Context, message: String?) :
    ViewErrorAction(bannerView, context, ErrorCode.UNSUPPORTED_CREATIVE, message ?: "Unsupported banner creative")

/** No AdPayload2 to show. */
internal class BannerEmptyAction(bannerView: BannerAdView, context: Context, message: String?) :
    ViewErrorAction(bannerView, context, ErrorCode.AD_MISSING, message ?: "No banner ad to show")

/** Loading failed: what was shown is released and no ad shown. */
internal class BannerCleanupAction(bannerView: BannerAdView, context: Context, message: String?) :
    ViewErrorAction(bannerView, context, ErrorCode.UNKNOWN, message ?: "Failed to load the banner ad")

/**
 * Tells the view's error callback, where one is set, and shows the view's fallback.
 */
internal open class ViewErrorAction(
    private val view: BaseAdView,
    private val context: Context,
    private val code: String,
    private val message: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = view.showError(context, code, message)
}
