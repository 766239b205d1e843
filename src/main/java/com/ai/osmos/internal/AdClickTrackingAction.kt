/*
 * Runs one background job that reports an ad click: it reads the tracking config and the click
 * record from the worker's input data, registers the click with the server, then sends any
 * third-party click trackers in a batch. The outcome becomes a WorkManager result. A response
 * means success. A null response or an exception during registration goes to the worker's
 * retryOrFail. Any other exception ends the work as a failure.
 */
package com.ai.osmos.internal

import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.workDataOf
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker

/**
 * Business logic for [AdClickTrackingWorker].
 *
 * Registers the ad click with OSMOS and dispatches 3P click trackers (their failures are ignored).
 * Returns success, or falls back to the worker's retry/failure handling.
 */
internal class AdClickTrackingAction(private val worker: AdClickTrackingWorker) {

    private val tag = "AdClickTrackingWorker"

    suspend fun execute(): Result {
        // parseConfig runs outside the try, so an exception it throws leaves execute instead of
        // becoming a failure result.
        val config = BaseTracker.parseConfig(worker.inputData)
        try {
            return process(config)
        } catch (e: Exception) {
            val errorMessage = "Worker execution failed: ${e.message}"
            if (DebugFlags.enabled) {
                Log.d(tag, errorMessage)
            }
            // Exceptions that escape process, for example from parseRecord or retryOrFail, end the
            // work with no retry, and the message is stored under the "error" key.
            return Result.failure(workDataOf("error" to errorMessage))
        }
    }

    private suspend fun process(config: BannerAdConfig): Result {
        // An unreadable click record cannot succeed on a later attempt, so it fails at once
        // instead of retrying.
        val adClickData = AdClickData.parseRecord(worker.inputData)
            ?: return Result.failure(workDataOf("error" to "Invalid ad click data"))

        // The log line needs both the per-config debug flag and the global DebugFlags switch.
        if (config.debug) {
            val msg = "Processing ad click: ${adClickData.uclid}, attempt: ${adClickData.attemptCount}"
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", msg)
            }
        }

        val registrar = ImpressionEventRegistrar(config)
        // Each execution gets a new TrackerSession, which is passed only to this run's tracker
        // batch.
        val trackingSession = TrackerSession()

        return try {
            val response = registrar.registerAdClickEvent(
                cliUbid = adClickData.cliUbid,
                uclid = adClickData.uclid,
            )

            val clickTrackers = adClickData.clickTrackers
            if (!clickTrackers.isNullOrEmpty()) {
                // This inner catch keeps a tracker error out of the outer catch, which would
                // otherwise retry the click with its trackers still attached.
                try {
                    TrackerDispatcher.dispatch(null, TrackerBatchSender(clickTrackers, trackingSession, null))
                } catch (e: Exception) {
                    if (DebugFlags.enabled) {
                        Log.d("OSMOS_SDK", "3P tracker ad click failed (ignored): ${e.message}")
                    }
                }
            }

            // A null response is treated as a transient failure and left to the worker's retry or
            // fail policy. The trackers were already fired, so the retry carries none.
            if (response != null) {
                if (DebugFlags.enabled) {
                    Log.d("OSMOS_SDK", "Ad click tracked successfully: ${adClickData.uclid}")
                }
                Result.success(
                    workDataOf(
                        "uclid" to adClickData.uclid,
                        "result" to "success",
                        "attempt_count" to adClickData.attemptCount,
                    ),
                )
            } else {
                worker.retryOrFail(adClickData.copy(clickTrackers = null))
            }
        } catch (e: Exception) {
            val errorMessage = "Ad click tracking failed: ${e.message}"
            if (DebugFlags.enabled) {
                Log.d(tag, errorMessage)
            }
            // An exception thrown by registerAdClickEvent comes before any tracker is sent, so the
            // retry keeps the full record, trackers included.
            worker.retryOrFail(adClickData)
        }
    }
}
