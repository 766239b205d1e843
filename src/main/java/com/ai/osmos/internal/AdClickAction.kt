package com.ai.osmos.internal

import com.ai.osmos.ads.compose.loaders.AdLoader

/**
 * Ad click action that handles click events and tracking.
 */
internal class AdClickAction(
    private val onClick: ((Any?) -> Unit)?,
    private val ad: AdData,
    private val adLoader: AdLoader,
    private val clickId: String
) : () -> Unit {
    /**
     * The host callback runs before tracking. If it throws, trackAdClick is not reached.
     */
    override fun invoke() {
        onClick?.invoke(AdConverter.convert(ad))
        adLoader.tracker.trackAdClick(ad.uclid, clickId)
    }
}
