/*
 * Picks which banner action to run for the ad in the params map, then runs it as the withContext
 * block on the main dispatcher. A missing "ad", or one that is not an AdPayload2, leads to the
 * empty action. A creative path outside the image and video prefixes leads to fallback. Otherwise
 * the render action gets the ad and its tracking decision. Any exception, including one thrown
 * from inside an action, leads to cleanup.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.BaseAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BannerAdLoader(
    private val adParams: Map<String, Any?>,
    private val bannerView: BannerAdView,
    private val context: Context
) {
    suspend fun load() {
        try {
            val ad = adParams["ad"] as? AdPayload2
            if (ad != null) {
                val trackingDecision = BaseAdView.resolveTrackingDecision(ad)
                
                // Normalize the version segment of the creative path before checking its type
                val normalizedCreative = Regex("/[Vv]\\d+/").replace(ad.crt) { "/v1/" }
                
                // After normalization, "osmos_sdk/image/V3/a.png" becomes
                // "osmos_sdk/image/v1/a.png" and passes, so any version number is accepted for
                // either type.
                val hasValidImagePath = normalizedCreative.startsWith("osmos_sdk/image/v1/")
                val hasValidVideoPath = normalizedCreative.startsWith("osmos_sdk/video/v1/")
                
                if (!hasValidImagePath && !hasValidVideoPath) {
                    withContext(
                        Dispatchers.Main,
                        BannerFallbackAction(bannerView, context, null)
                    )
                    return
                }
                
                withContext(
                    Dispatchers.Main,
                    BannerRenderAction(bannerView, ad, context, trackingDecision, null)
                )
            } else {
                withContext(
                    Dispatchers.Main,
                    BannerEmptyAction(bannerView, context, null)
                )
            }
        } catch (e: Exception) {
            withContext(
                Dispatchers.Main,
                BannerCleanupAction(bannerView, context, null)
            )
        }
    }
}
