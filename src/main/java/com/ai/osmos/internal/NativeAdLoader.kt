/*
 * Picks a native-ad action for the ad in the params map and runs it on the main dispatcher. A
 * NativeAdData with a non-empty crt and media URL is rendered with its tracking decision. Any
 * other AdPayload2 gets the fallback action. A missing or differently typed "ad" gets the empty
 * action. Any exception cleans up the view directly.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.NativeAdVerticalView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeAdLoader(
    private val adParams: Map<String, Any?>,
    private val nativeView: NativeAdVerticalView,
    private val context: Context
) {
    suspend fun load() {
        // The elvis runs the empty action whenever the let yields null, so a null result from
        // either action block would also trigger it.
        try {
            (adParams["ad"] as? AdPayload2)?.let { ad ->
                val trackingDecision = BaseAdView.resolveTrackingDecision(ad)
                
                // The is-check smart-casts the ad. A mediaUrl that is null or "" sends the ad to
                // fallback.
                if (ad is NativeAdData && ad.crt.isNotEmpty() && !ad.mediaUrl.isNullOrEmpty()) {
                    withContext(
                        Dispatchers.Main,
                        NativeRenderAction(nativeView, ad, context, trackingDecision, null)
                    )
                } else {
                    withContext(
                        Dispatchers.Main,
                        NativeFallbackAction(nativeView, context, null)
                    )
                }
            } ?: withContext(
                Dispatchers.Main,
                NativeEmptyAction(nativeView, context, null)
            )
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                nativeView.cleanUp(context)
            }
        }
    }
}
