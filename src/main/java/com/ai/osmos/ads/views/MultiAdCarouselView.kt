/*
 * Displays a carousel of ads. Construction either loads the given ad data or shows the fallback
 * when the map is empty. Each load first clears the current child views. It then runs
 * CarouselLoadJob on the IO dispatcher in the coroutineScope inherited from BaseAdView. An error
 * callback passed in is shared by the view, the persistent tracker and the AdRenderLoader.
 * Detaching releases the loader and clears those references.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.AdRenderLoader
import com.ai.osmos.ads.views.interfaces.MultiAdCarouselViewInterface
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.CarouselLoadJob
import com.ai.osmos.internal.CarouselManagerProvider
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * MultiAdCarouselView
 *
 * A View (extends BaseAdView) container that displays a carousel of ads.
 *
 * Features:
 * - Loads the ads from the given ad data.
 * - Supports fallback (if no ad data is given).
 */
internal class MultiAdCarouselView @JvmOverloads constructor(
    context: Context,
    adData: Map<*, *>,
    width: Int?,
    height: Int?,
    gap: Int?,
    margin: Int?,
    ubid: String?,
    position: Int?,
    errorCallback: ErrorCallback? = null,
    config: BannerAdConfig,
    attrs: AttributeSet? = null
) : BaseAdView(context, attrs, config),MultiAdCarouselViewInterface {

    val adWidth: Int? = width
    val adHeight: Int? = height
    val gap: Int? = gap
    val ubid: String? = ubid
    val position: Int? = position
    val adConfig: BannerAdConfig = config

    /**
     * Although declared lazy, this is read on the next line to build carouselLoader, so it is
     * created during construction.
     */
    private val persistentAdTracker: AdTracker by lazy { CarouselManagerProvider(context, this)() }
    internal val carouselLoader = AdRenderLoader(coroutineScope, persistentAdTracker)

    /**
     * This block runs after the properties above, so the loader and tracker exist before any load
     * starts.
     */
    init {
        if (errorCallback != null) {
            this.errorCallback = errorCallback
            persistentAdTracker.setErrorCallback(errorCallback)
            carouselLoader.setErrorCallback(errorCallback)
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showFallback(context)
        }
    }

    override fun getView(): View = this

    /**
     * Does nothing; loading only goes through the Context overload below.
     */
    override fun loadAd(adData: Map<*, *>, activity: Activity?) {
        // Not used
    }

    override fun loadAd(adData: Map<*, *>, context: Context) {
        // Runs on the calling thread before the job is launched, so old carousel items are gone
        // before new ones are loaded.
        removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            CarouselLoadJob(this@MultiAdCarouselView, adData, context).run()
        }
    }

    override fun onDetachedFromWindow() {
        carouselLoader.release()
        // The error callback is cleared on the loader's renderer field directly rather than
        // through setErrorCallback as in the init block.
        carouselLoader.renderer.errorCallback = null
        persistentAdTracker.setErrorCallback(null)
        errorCallback = null
        super.onDetachedFromWindow()
    }
}
