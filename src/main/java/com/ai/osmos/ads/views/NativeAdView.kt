/*
 * Native ad views. NativeAdView adds a load listener to BaseAdView, and NativeAdVerticalView sets
 * that listener and the error callback, then either loads its ad or shows the fallback. Loading
 * runs NativeAdLoader on the IO dispatcher with this view. cleanUp reports ErrorCode.UNKNOWN and
 * hides the view through showError.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.util.AttributeSet
import com.ai.osmos.internal.AdPayload
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.ErrorCode
import com.ai.osmos.internal.NativeAdLoader
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A native ad view: [onViewLoadListener] gets the ad and its slot id once the ad has loaded.
 */
open class NativeAdView(
    context: Context,
    attrs: AttributeSet?,
    config: BannerAdConfig
) : BaseAdView(context, attrs, config) {
    /**
     * Null unless it is set, in which case a load is not reported to anyone.
     */
    var onViewLoadListener: ((AdPayload, String) -> Unit)? = null
}

/**
 * Shows the media of the NativeAdData under "ad" in [adData] at [width] x [height] dp (its own
 * size where null). An empty map shows the fallback.
 */
class NativeAdVerticalView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any?>,
    val adWidth: Int?,
    val adHeight: Int?,
    errorCallback: ErrorCallback? = null,
    config: BannerAdConfig,
    onViewLoadListener: ((AdPayload, String) -> Unit)? = null,
    attrs: AttributeSet? = null
) : NativeAdView(context, attrs, config) {

    init {
        this.errorCallback = errorCallback
        // Both the listener and the error callback are set before loading starts, so a fast load
        // or failure reaches them.
        this.onViewLoadListener = onViewLoadListener
        if (adData.isNotEmpty()) loadAd(adData, context) else showFallback(context)
    }

    fun loadAd(adData: Map<String, Any?>, context: Context) {
        // The load runs on the view's scope, so it is cancelled if the view detaches before it
        // finishes.
        coroutineScope.launch(Dispatchers.IO) { NativeAdLoader(adData, this@NativeAdVerticalView, context).load() }
    }

    /**
     * After a failed load: releases what was shown, tells the error callback and shows the
     * fallback.
     */
    fun cleanUp(context: Context) = showError(context, ErrorCode.UNKNOWN, "Failed to load the native ad")
}
