/*
 * A public banner view whose constructor sets the error callback and then either starts loading or
 * shows the fallback. Loading runs BannerAdLoader on the IO dispatcher with this view, and the
 * shared BaseAdView machinery shows the creative and reports failures.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.util.AttributeSet
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.BannerAdLoader
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A view that shows an image or video banner ad, the AdPayload2 under "ad" in [adData], at
 * [width] x [height] dp (its own size where null). An empty map shows the fallback.
 */
class BannerAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any?>,
    val adWidth: Int?,
    val adHeight: Int?,
    errorCallback: ErrorCallback? = null,
    config: BannerAdConfig,
    attrs: AttributeSet? = null
) : BaseAdView(context, attrs, config) {

    init {
        // Set before loading starts, so a failure during the first load reaches the callback.
        this.errorCallback = errorCallback
        if (adData.isNotEmpty()) loadAd(adData, context) else showFallback(context)
    }

    fun loadAd(adData: Map<String, Any?>, context: Context) {
        // The load starts on the view's scope, so it is cancelled if the view detaches before it
        // finishes.
        coroutineScope.launch(Dispatchers.IO) { BannerAdLoader(adData, this@BannerAdView, context).load() }
    }
}
