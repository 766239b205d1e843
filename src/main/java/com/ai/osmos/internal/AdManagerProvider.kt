/*
 * Function object that builds a WorkManagerTracker from the interstitial view's coroutine scope
 * and config each time it is invoked.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

internal class AdManagerProvider(
    private val context: Context,
    private val adView: InterstitialAdView
) : () -> WorkManagerTracker {
    override fun invoke(): WorkManagerTracker {
        // Prefers the application context, which outlives the view; otherwise the given context is
        // used.
        val appContext = context.applicationContext ?: context
        return WorkManagerTracker.create(
            appContext,
            adView.coroutineScope,
            adView.config
        )
    }
}
