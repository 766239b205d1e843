/*
 * Maps each outcome of a PDA ad load onto the PDA view. The render step shows the payload's image
 * at the view's size and tracks it with the payload's impression trackers. The other three steps
 * each show one fixed error code and message.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.PDAAdVerticalView

/**
 * Shows the PDA ad's image; its events are reported with [requestId] as cliUbid.
 */
internal fun PdaRenderCoroutine(adView: PDAAdVerticalView, ad: AdPayload2, context: Context, requestId: String) =
    adView.showCreative(
        context, ad.mediaUrl.orEmpty(), false, TrackingDecision(ad.uclid, requestId, ad.impressionTrackers),
        adView.adWidth, adView.adHeight
    )

internal fun FallbackAdCoroutine(adView: PDAAdVerticalView, context: Context) =
    adView.showError(context, ErrorCode.UNSUPPORTED_CREATIVE, "Unsupported PDA creative")

internal fun ErrorAdCoroutine(adView: PDAAdVerticalView, context: Context) =
    adView.showError(context, ErrorCode.AD_MISSING, "No PDA ad to show")

internal fun CleanupCoroutine(adView: PDAAdVerticalView, context: Context) =
    adView.showError(context, ErrorCode.UNKNOWN, "Failed to load the PDA ad")
