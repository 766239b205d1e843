/*
 * Function object passing ready ad data and id to the owner's onAdReady, if set.
 */
package com.ai.osmos.internal

internal class AdReadyForwarder(private val owner: BannerAdState) :
    (Map<String, Any?>, String) -> Unit {
    override fun invoke(adData: Map<String, Any?>, adId: String) {
        owner.onAdReady?.invoke(adData, adId)
    }
}
