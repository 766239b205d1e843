/*
 * Shows an interstitial ad. Construction either starts loading the given ad data or shows the
 * fallback when the map is empty. Loading runs ShowInterstitialJob on the IO dispatcher in the
 * coroutineScope inherited from BaseAdView. An error callback passed in is shared by the view, the
 * persistent tracker and the InterstitialTracker. Detaching releases the tracker and clears all
 * three references.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.views.interfaces.InterstitialAdViewInterface
import com.ai.osmos.internal.AdManagerProvider
import com.ai.osmos.internal.AdTracker
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.InterstitialTracker
import com.ai.osmos.internal.ShowInterstitialJob
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * InterstitialAdView
 *
 * A View (extends BaseAdView) that shows an interstitial ad in a Dialog.
 *
 * If no ad data is given, a fallback is shown.
 */
internal class InterstitialAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<*, *>,
    width: Int?,
    height: Int?,
    gap: Int?,
    coordinates: Coordinates?,
    ubid: String?,
    position: Int?,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: BannerAdConfig
) : BaseAdView(context, attrs,config),
    InterstitialAdViewInterface {

    val adWidth: Int? = width
    val adHeight: Int? = height
    val gap: Int? = gap
    var coordinates: Coordinates? = coordinates
    val ubid: String? = ubid
    val position: Int? = position
    val adConfig: BannerAdConfig = config

    /**
     * Although declared lazy, this is first read on the next line when adTracker is built, so it
     * exists before the init block hands it the error callback.
     */
    private val persistentAdTracker: AdTracker by lazy { AdManagerProvider(context, this)() }
    internal val adTracker = InterstitialTracker(coroutineScope, persistentAdTracker)

    init {
        if (errorCallback != null) {
            this.errorCallback = errorCallback
            persistentAdTracker.setErrorCallback(errorCallback)
            adTracker.setErrorCallback(errorCallback)
        }
        // Property initializers run before this block, so both trackers already exist when loading
        // starts.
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
        // The job gets this view and the context and runs off the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            ShowInterstitialJob(adData, this@InterstitialAdView, context).execute()
        }
    }

    /**
     * The tracker is released first, then every error callback reference is cleared before the
     * base class detaches.
     */
    override fun onDetachedFromWindow() {
        adTracker.release()
        adTracker.setErrorCallback(null)
        persistentAdTracker.setErrorCallback(null)
        errorCallback = null
        super.onDetachedFromWindow()
    }
}
