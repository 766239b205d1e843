/*
 * Picks a render path for a loaded ad and runs it on the main thread. A missing or non-AdPayload2
 * "ad" extra goes to the error path. A crt that starts with the PDA prefix after version
 * normalisation goes to PDA rendering with its request id. Any other crt goes to the fallback, and
 * an exception thrown on the way ends in cleanup.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.PDAAdVerticalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun adLoadCoroutine(
    extras: Map<String, Any?>,
    adView: PDAAdVerticalView,
    context: Context
) {
    try {
        val ad = when (val ad = extras.get("ad")) {
            !is AdPayload2 -> {
                withContext(Dispatchers.Main) {
                    ErrorAdCoroutine(adView, context)
                }
                return
            }
            else -> ad
        }

        val requestId = BaseAdView.getRequestId(ad)

        // Version segments such as "/v2/" are normalised before matching the PDA prefix
        val isPDAContent = Regex("/[Vv]\\d+/").replace(ad.crt, CrtVersion.NORMALIZED_SEGMENT)
            .startsWith("osmos_sdk/pda/v1/")

        when {
            isPDAContent -> withContext(Dispatchers.Main) { PdaRenderCoroutine(adView, ad, context, requestId) }
            else -> withContext(Dispatchers.Main) { FallbackAdCoroutine(adView, context) }
        }
    } catch (exception: Exception) {
        withContext(Dispatchers.Main) { CleanupCoroutine(adView, context) }
    }
}
