/*
 * Runs ad click tracking as WorkManager background work. doWork passes the worker to
 * AdClickTrackingAction on the IO dispatcher. retryOrFail either enqueues a new delayed request
 * with a raised attempt count and backoff, or gives up with error output data. Follow-up requests
 * wait for a connected network.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ai.osmos.internal.AdClickData
import com.ai.osmos.internal.AdClickTrackingAction
import com.ai.osmos.internal.DebugFlags
import com.ai.osmos.internal.WorkDataSerializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * WorkManager CoroutineWorker for ad click tracking.
 *
 * Failed tracking attempts are rescheduled with exponential backoff
 * until the retry limit is reached.
 */
internal class AdClickTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Runs the tracking action on the IO dispatcher and returns the Result it produces.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        AdClickTrackingAction(this@AdClickTrackingWorker).execute()
    }

    /**
     * Method for retry or fail logic
     *
     * @param clickData The original click tracking data
     * @return Result.failure() after scheduling retry or max retries exceeded
     */
    internal fun retryOrFail(clickData: AdClickData): Result {
        // A retry is scheduled only while nextAttempt stays below maxRetries; for example,
        // attemptCount 0 with maxRetries 1 gives 1 < 1, so it gives up at once.
        val nextAttempt = clickData.attemptCount + 1
        // Destructuring is positional, so these names bind to AdClickData's properties in
        // declaration order; the fifth is skipped.
        val (uclid, cliUbid, position, timestamp, _, maxRetries, clickTrackers) = clickData

        return if (nextAttempt < maxRetries) {
            val retryMessage = "Scheduling retry $nextAttempt/$maxRetries for ad click: $uclid"
            DebugFlags.logInfo("OSMOS_SDK", retryMessage)

            // The delay is 2^nextAttempt seconds capped at 300: attempt 3 waits 8s, and attempt 9
            // would be 512s but is cut to 300s.
            val exponentialSeconds = 2.0.pow(nextAttempt).toLong()
            val delay = min(exponentialSeconds, 300L)

            DebugFlags.logInfo("OSMOS", "Calculated backoff delay: ${delay}s for attempt $nextAttempt")

            // Null trackers are dropped, and each remaining one is serialised and joined with
            // ";;"; a null list becomes an empty string below.
            val trackersDelimitedString = clickTrackers
                ?.filterNotNull()
                ?.joinToString(";;") { WorkDataSerializer(it) }

            // putAll runs first, so the explicit keys that follow overwrite any copies taken from
            // the current input.
            val retryData = Data.Builder()
                // Keeps the event host and the other config keys for the retry.
                .putAll(inputData)
                .putString("uclid", uclid)
                .putString("cli_ubid", cliUbid)
                .putInt("position", position)
                .putLong("timestamp", timestamp)
                .putInt("attempt_count", nextAttempt)
                .putInt("max_retries", maxRetries)
                .putString("click_trackers_json", trackersDelimitedString ?: "")
                .build()

            try {
                val workRequest = OneTimeWorkRequestBuilder<AdClickTrackingWorker>()
                    .setInputData(retryData)
                    .setInitialDelay(delay, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("ad_click_tracking")
                    .build()

                WorkManager.getInstance(applicationContext).enqueue(workRequest)
                DebugFlags.logInfo("OSMOS_SDK", "Retry work scheduled with ${delay}s delay")
            } catch (e: Exception) {
                val retryErrorMessage = "Failed to schedule retry work: ${e.message}"
                DebugFlags.logInfo("OSMOS_SDK", retryErrorMessage)
            }

            // Failure ends this request; the next attempt lives on only in the separately enqueued
            // delayed request.
            Result.failure()

        } else {
            val maxRetriesMessage = "Max retries exceeded for ad click: $uclid. Giving up."
            DebugFlags.logInfo("OSMOS_SDK", maxRetriesMessage)

            // The reported attempt_count is the input count, not nextAttempt.
            val failureData = Data.Builder()
                .putString("error", "Max retries exceeded for ad click tracking")
                .putString("uclid", uclid)
                .putInt("attempt_count", clickData.attemptCount)
                .build()

            Result.failure(failureData)
        }
    }

    companion object
}
