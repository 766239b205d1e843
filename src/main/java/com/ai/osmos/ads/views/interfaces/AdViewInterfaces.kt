/*
 * Contracts for the interstitial and multi-ad carousel views: each returns its root view and loads
 * ad data from either an Activity or a plain Context.
 */
package com.ai.osmos.ads.views.interfaces

import android.app.Activity
import android.content.Context
import android.view.View

interface InterstitialAdViewInterface {
    fun getView(): View
    fun loadAd(adData: Map<*, *>, activity: Activity?)
    fun loadAd(adData: Map<*, *>, context: Context)
}

interface MultiAdCarouselViewInterface {
    fun getView(): View
    fun loadAd(adData: Map<*, *>, activity: Activity?)
    fun loadAd(adData: Map<*, *>, context: Context)
}
