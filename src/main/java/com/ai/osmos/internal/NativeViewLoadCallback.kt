package com.ai.osmos.internal

import com.ai.osmos.ads.views.NativeAdView

/**
 * Load completion callback for the native view.
 * Forwards the load event to the view's load listener together with the ad and slot id.
 */
class NativeViewLoadCallback(
    private val nativeView: NativeAdView,
    private val nativeAdData: NativeAdData,
    private val slotId: String
) : (Map<String, Any?>) -> Unit {
    /**
     * The event map is ignored. Only the ad and slot id reach the listener, and nothing happens
     * when no listener is set.
     */
    override fun invoke(@Suppress("unused") viewEvent: Map<String, Any?>) {
        nativeView.onViewLoadListener?.invoke(toAdPayload(nativeAdData), slotId)
    }
}
