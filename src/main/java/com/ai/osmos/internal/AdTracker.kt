/*
 * Defines the reporting calls the ad views make, plus a base class holding what every tracker
 * shares. BaseTracker keeps the error callback set through setErrorCallback and passes errors to
 * it. It also tells subclasses whether WorkManager can be used and rebuilds the config from a work
 * item's Data.
 */
package com.ai.osmos.internal

import android.content.Context
import androidx.work.Data
import androidx.work.WorkManager
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Reports what users saw and did with an ad to the event host.
 */
internal interface AdTracker {
    fun trackImpression(uclid: String, cliUbid: String, num: Int = 1, trackers: Array<ClickTracker>? = null)
    fun trackAdClick(uclid: String, cliUbid: String, trackers: Array<ClickTracker>? = null)
    fun trackVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float)
    fun trackVideoProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float)
    fun trackOmidFinish(sessionId: String, uclid: String, cliUbid: String)
    fun setErrorCallback(callback: ErrorCallback?)
}

/**
 * What the trackers share: the error callback and the config they report with.
 */
internal abstract class BaseTracker(config: BannerAdConfig) : AdTracker {
    private var errorCallback: ErrorCallback? = null

    /**
     * Turning debug on is global and one-way: any tracker built with debug set turns on the shared
     * flag, and nothing here turns it off.
     */
    init {
        if (config.debug) DebugFlags.enabled = true
    }

    override fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * WorkManager can be had once the app (or a test) has initialised it.
     */
    protected fun isWorkManagerAvailable(context: Context): Boolean = try {
        // getInstance throws IllegalStateException when WorkManager was never initialised, and
        // that is the only failure caught here.
        WorkManager.getInstance(context)
        true
    } catch (e: IllegalStateException) {
        false
    }

    protected fun reportError(message: String, code: String, t: Throwable?) {
        // With no callback set, the error is dropped silently.
        errorCallback?.onError(code, message, AdError(code, message, t))
    }

    companion object {
        /**
         * The config that WorkManagerTracker adds to each event's work data.
         */
        fun parseConfig(data: Data) = BannerAdConfig(
            clientId = data.getString("clientId"),
            debug = data.getBoolean("debug", false),
            eventTrackingHost = data.getString("eventTrackingHost")
        )
    }
}
