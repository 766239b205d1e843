/*
 * A horizontally scrolling carousel ad view. It builds an AdRenderLoader on the view's own scope
 * and tracker, passes it the error callback, and runs CarouselLoadTask on the IO dispatcher. The
 * loader's CarouselRenderer turns the cards into a list. The loader is released whenever the
 * fallback runs on the main thread and when the view detaches.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import com.ai.osmos.ads.renderer.loaders.AdRenderLoader
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.CarouselLoadTask
import com.ai.osmos.models.Ad
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows the cards of the CarouselAd under "ad" in [adData] as a horizontally scrolling list of
 * [itemWidth] x [itemHeight] dp items, labelled with [labelText] where one is given. A tapped card
 * goes to [itemClickedListener]; each bound card, with its click URL, to [onActionListener].
 */
class CarouselAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any?>,
    val itemWidth: Int,
    val itemHeight: Int,
    errorCallback: ErrorCallback? = null,
    config: BannerAdConfig,
    val cornerRadius: Int = 0,
    val labelText: String? = null,
    val labelValue: Int? = null,
    var itemClickedListener: ((Ad) -> Unit)? = null,
    var onActionListener: ((Ad, String) -> Unit)? = null,
    attrs: AttributeSet? = null
) : BaseAdView(context, attrs, config) {

    /**
     * Building the loader here touches viewTracker, so the lazy tracker is created during
     * construction, before init.
     */
    internal val loader = AdRenderLoader(coroutineScope, viewTracker)
    /**
     * renderer always reads the loader's current CarouselRenderer.
     */
    internal val renderer get() = loader.renderer

    init {
        this.errorCallback = errorCallback
        // The renderer keeps its own copy of the callback, so a later change to errorCallback
        // alone does not reach it.
        loader.setErrorCallback(errorCallback)
        if (adData.isNotEmpty()) loadAd(adData, context) else showFallback(context)
    }

    fun loadAd(adData: Map<String, Any?>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) { CarouselLoadTask(this@CarouselAdView, adData, context).load() }
    }

    /** Off the main thread, the fallback (and so the release) runs when the main thread gets to it. */
    override fun showFallback(context: Context) {
        super.showFallback(context)
        // Off the main thread, super posts showFallback, and that posted call runs this override
        // again on the main thread. That is where the loader is released.
        if (Looper.myLooper() == Looper.getMainLooper()) loader.release()
    }

    override fun onDetachedFromWindow() {
        // The loader is released first, while the scope is still live; super then releases the
        // renderer and cancels the scope.
        loader.release()
        super.onDetachedFromWindow()
    }
}
