/*
 * Chooses how to show an interstitial from its ad's creative path and runs the chosen loader on
 * the main dispatcher. Image and video creatives both go to loadCreativeAd with a key built from
 * the ad; other paths go to loadUnknownAd. A missing or non-AdItem "ad" entry goes to
 * loadMissingAd, and any exception thrown on the way goes to showAdError.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.InterstitialAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShowInterstitialJob(
    private val adData: Map<*, *>,
    private val adView: InterstitialAdView,
    private val context: Context
) {
    suspend fun execute() {
        try {
            // The safe cast gives null both for a missing key and for a value of another type.
            val ad = adData["ad"] as? AdItem
            if (ad != null) {
                val creativeKey = BaseAdView.buildCreativeKey(ad)
                val creative = ad.creative()
                // Any version segment in the creative path is normalised before the prefix check
                val normalizedCreative = Regex("/[Vv]\\d+/").replace(creative) { "/v1/" }
                // E.g. "osmos_sdk/image/V2/a" becomes "osmos_sdk/image/v1/a" and matches here.
                if (normalizedCreative.startsWith("osmos_sdk/image/v1/")) {
                    withContext(Dispatchers.Main) { loadCreativeAd(ad, adView, context, creativeKey) }
                    // Returning prevents falling through to the unknown-creative loader.
                    return
                }
                if (normalizedCreative.startsWith("osmos_sdk/video/v1/")) {
                    withContext(Dispatchers.Main) { loadCreativeAd(ad, adView, context, creativeKey) }
                    return
                }
                withContext(Dispatchers.Main) { loadUnknownAd(adView, context) }
            } else {
                withContext(Dispatchers.Main) { loadMissingAd(adView, context) }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showAdError(adView, context) }
        }
    }
}
