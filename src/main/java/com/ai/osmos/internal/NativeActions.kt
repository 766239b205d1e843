/*
 * Actions a native ad flow runs once it knows what to show. NativeRenderAction draws the image and
 * then notifies the view's load listener and onRendered. The fallback and empty actions reuse
 * ViewErrorAction with a fixed code, and a default message when none is given.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.NativeAdVerticalView
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the native ad's image; once it shows, the view's load listener gets the ad and its slot
 * id, then [onRendered] runs.
 */
internal class NativeRenderAction(
    private val nativeView: NativeAdVerticalView,
    private val ad: NativeAdData,
    private val context: Context,
    private val trackingDecision: TrackingDecision,
    private val onRendered: (() -> Unit)?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loadCallback = NativeViewLoadCallback(nativeView, ad, ad.slotId)
        // The false flag makes showCreative treat the media as an image. The trailing lambda runs
        // only after the creative has shown.
        nativeView.showCreative(
            context, ad.mediaUrl.orEmpty(), false, trackingDecision, nativeView.adWidth, nativeView.adHeight
        ) {
            // The load listener receives only the uclid, together with the ad and its slot id.
            loadCallback(mapOf("uclid" to ad.uclid))
            // onRendered runs after the load listener, and it is skipped when null.
            onRendered?.invoke()
        }
    }
}

/** A payload that is not a NativeAdData with a creative and a media URL: no ad shown. */
internal class NativeFallbackAction(nativeView: NativeAdVerticalView, context: Context, message: String?) :
    ViewErrorAction(nativeView, context, ErrorCode.UNSUPPORTED_CREATIVE, message ?: "Unsupported native ad")

/** No AdPayload2 to show. */
internal class NativeEmptyAction(nativeView: NativeAdVerticalView, context: Context, message: String?) :
    ViewErrorAction(nativeView, context, ErrorCode.AD_MISSING, message ?: "No native ad to show")
