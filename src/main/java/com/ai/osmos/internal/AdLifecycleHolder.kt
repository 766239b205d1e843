/*
 * Holds two lazily created holders; release clears the listener and callback on each, so calling
 * it also creates any holder not yet built.
 */
package com.ai.osmos.internal

import kotlinx.coroutines.CoroutineScope

internal class AdLifecycleHolder(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker,
    private val config: BannerAdConfig
) {
    private val trackerHolder = lazy { createTrackerHolder() }
    private val configHolder = lazy { createConfigHolder() }

    fun release() {
        trackerHolder.value.let { it.eventHandler.listener = null; it.callbackHolder.callback = null }
        configHolder.value.let { it.eventHandler.listener = null; it.callbackHolder.callback = null }
    }
}
