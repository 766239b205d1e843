/*
 * Decides whether a carousel ad can be rendered. If it can, the ad's cards are rendered into the
 * CarouselAdView; if not, the view's fallback is shown. load() checks in order that RecyclerView
 * is on the classpath, that params["ad"] is a BaseAd, that the creative path (after version
 * normalization) starts with the carousel v1 prefix, and that the ad is a CarouselAd. The first
 * failed check, or any thrown exception, ends in showFallback. Rendering uses the view's size,
 * corner radius, label, loader and listeners.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.BaseAdView
import com.ai.osmos.ads.views.CarouselAdView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the carousel creative asynchronously, falling back to the default view
 * whenever the creative can't be rendered.
 */
class CarouselLoadTask(
    private val carouselView: CarouselAdView,
    private val params: Map<String, Any?>,
    private val context: Context
) {
    suspend fun load() {
        try {
            // Check if RecyclerView is available
            val recyclerViewAvailable = try {
                // Class.forName throws ClassNotFoundException when the RecyclerView library is
                // absent at runtime, so availability is probed without touching the class
                // directly.
                Class.forName("androidx.recyclerview.widget.RecyclerView")
                true
            } catch (e: ClassNotFoundException) {
                false
            }

            if (!recyclerViewAvailable) {
                // Use fallback if RecyclerView is not available
                carouselView.showFallback(context)
                return
            }

            val adData = params["ad"] as? BaseAd
            if (adData == null) {
                carouselView.showFallback(context)
                return
            }

            // The carousel data is derived before the path check, and an exception here also
            // reaches the outer catch and the fallback.
            val carouselAdData = BaseAdView.carouselDataOf(adData)
            val creative = adData.crt()
            // A version segment such as "/v3/" or "/V12/" is replaced with
            // CarouselPathReplacement, so differently versioned paths can pass the prefix test.
            val normalizedCreative = creative.replace(
                Regex("/[Vv]\\d+/"),
                CarouselPathReplacement
            )
            val isCarouselPath = normalizedCreative.startsWith("osmos_sdk/carousel/v1/")

            if (!isCarouselPath) {
                // Not a carousel creative path - fall back
                carouselView.showFallback(context)
                return
            }

            // Building and adding views touches the UI, so this part switches to the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                val carouselAd = adData as? CarouselAd
                if (carouselAd != null) {
                    val cardsView = carouselView.renderer.render(
                        context = context,
                        width = carouselView.itemWidth,
                        height = carouselView.itemHeight,
                        cornerRadius = carouselView.cornerRadius,
                        labelText = carouselView.labelText,
                        labelValue = carouselView.labelValue,
                        loader = carouselView.loader,
                        carouselData = carouselAdData,
                        cliUbid = carouselAd.metadata.cliUbid,
                        ad = carouselAd,
                        itemClickedListener = carouselView.itemClickedListener,
                        itemImpressionListener = CarouselItemListener(carouselView, carouselAd, carouselAdData),
                        onActionListener = carouselView.onActionListener
                    )
                    carouselView.addView(cardsView)
                } else {
                    carouselView.showFallback(context)
                }
            }
        } catch (e: Exception) {
            // If anything fails, fall back
            carouselView.showFallback(context)
        }
    }
}
