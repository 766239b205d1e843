/*
 * Reports tracking events straight to the event host, without WorkManager. Each track call becomes
 * one coroutine on the given scope that sends the event through ImpressionEventRegistrar and then
 * fires any third-party trackers. Failures go to reportError and are not retried. The create
 * extension pairs this tracker, as the fallback, with WorkManagerTracker.
 */
package com.ai.osmos.internal

import android.content.Context
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reports each event to the event host at once, on [scope]: the fallback of WorkManagerTracker
 * when WorkManager can't take the event. Nothing is retried.
 */
internal class NextTracker(
    private val scope: CoroutineScope,
    config: BannerAdConfig
) : BaseTracker(config) {

    private val registrar = ImpressionEventRegistrar(config)

    /**
     * Launches on the IO dispatcher and returns at once, so track calls never block the caller.
     */
    private fun report(event: String, trackers: Array<ClickTracker>?, send: suspend () -> String?) {
        scope.launch(Dispatchers.IO) {
            try {
                // A rejected event is reported as an error, but the trackers on the next line are
                // still fired.
                if (send() == null) reportError("Failed to report $event", ErrorCode.UNKNOWN, null)
                // Trackers are fired only for impressions and clicks. The video events always pass
                // null.
                if (!trackers.isNullOrEmpty()) TrackerSession().fireImpressionTrackers(trackers)
            } catch (e: Exception) {
                // Catches exceptions that httpGet does not swallow, such as a failure inside the
                // trackers, so they never escape the launched coroutine.
                reportError("Failed to report $event: ${e.message}", ErrorCode.UNKNOWN, e)
            }
        }
    }

    override fun trackImpression(uclid: String, cliUbid: String, num: Int, trackers: Array<ClickTracker>?) =
        report("impression", trackers) { registrar.registerAdImpressionEvent(cliUbid, uclid, num) }

    override fun trackAdClick(uclid: String, cliUbid: String, trackers: Array<ClickTracker>?) =
        report("ad click", trackers) { registrar.registerAdClickEvent(cliUbid, uclid) }

    override fun trackVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) =
        report("video action", null) {
            // The enum's actionType string is what is sent as action_type.
            registrar.registerVideoActionEvent(cliUbid, uclid, actionType.actionType, videoViewSec)
        }

    override fun trackVideoProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) =
        report("video progress", null) {
            registrar.registerVideoProgressEvent(cliUbid, uclid, videoViewSec, videoDurationSec)
        }

    /**
     * OMID finish is only queued by WorkManagerTracker, and its worker sends nothing.
     */
    override fun trackOmidFinish(sessionId: String, uclid: String, cliUbid: String) {
        DebugFlags.logInfo("OSMOS_SDK", "OMID finish is not reported without WorkManager")
    }
}

/**
 * The tracker the ad views use: WorkManager queuing, with a [NextTracker] on [scope] as fallback.
 */
internal fun WorkManagerTracker.Companion.create(
    context: Context,
    scope: CoroutineScope,
    config: BannerAdConfig
) = WorkManagerTracker(context, NextTracker(scope, config), config)
