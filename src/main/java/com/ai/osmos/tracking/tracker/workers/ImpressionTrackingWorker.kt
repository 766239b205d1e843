/*
 * Registers one ad impression as background work. On failure it enqueues a new copy of itself with
 * a higher attempt count rather than asking WorkManager to retry. doWork reads ImpressionData and
 * the config from the same input, registers the event, then fires any third-party trackers. A null
 * response or any exception goes to scheduleRetry, which copies the input forward and enqueues a
 * delayed, network-bound request. Every run that does not register returns failure.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ai.osmos.internal.BaseTracker
import com.ai.osmos.internal.DebugFlags
import com.ai.osmos.internal.ImpressionData
import com.ai.osmos.internal.ImpressionEventRegistrar
import com.ai.osmos.internal.ImpressionWorkDataReader
import com.ai.osmos.internal.TrackerSession
import com.ai.osmos.internal.WorkDataSerializer
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class ImpressionTrackingWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            // Input that cannot be read as ImpressionData fails the work at once, with no retry.
            val workData = ImpressionWorkDataReader.fromWorkData(inputData) ?: return Result.failure()

            if (DebugFlags.enabled) Log.d(
                "OSMOS_SDK",
                "Processing impression: ${workData.uclid} (attempt ${workData.attemptCount + 1}/${workData.maxRetries})"
            )

            // Config and impression fields share one input Data, which is why scheduleRetry copies
            // all of it to the retry.
            val config = BaseTracker.parseConfig(inputData)
            val impressionEventRegistrar = ImpressionEventRegistrar(config)
            val trackerSession = TrackerSession()

            val response = impressionEventRegistrar.registerAdImpressionEvent(
                workData.cliUbid,
                workData.uclid,
                workData.position
            )

            // Dispatch 3P tracker impressions (best-effort)
            workData.trackers?.takeIf { it.isNotEmpty() }?.let {
                // Tracker errors are caught here, so they never reach the outer catch and never
                // trigger a retry of the registration.
                try {
                    trackerSession.fireImpressionTrackers(it)
                } catch (e: Exception) {
                    if (DebugFlags.enabled) Log.d(
                        "OSMOS_SDK",
                        "3P tracker impression failed (ignored): ${e.message}"
                    )
                }
            }

            // Only a null registration result counts as failure. The trackers were already fired,
            // so the retry carries none and does not fire them again.
            if (response != null) {
                if (DebugFlags.enabled) Log.d("OSMOS_SDK", "Impression tracked successfully: ${workData.uclid}")
                Result.success()
            } else {
                scheduleRetry(workData.copy(trackers = null))
            }

        } catch (e: Exception) {
            // The value parsed in the try block is out of scope here, so the input is read again,
            // and this path keeps whatever trackers the input held.
            val workData = ImpressionWorkDataReader.fromWorkData(inputData) ?: return Result.failure()

            scheduleRetry(workData)
        }
    }

    /**
     * Returns failure in both branches and differs only in whether a follow-up is enqueued. With
     * max_retries 3, attempt_count 1 gives next 2 and a retry. Attempt_count 2 gives next 3 and
     * gives up, so three runs in all.
     */
    fun scheduleRetry(workData: ImpressionData): Result {
        val nextAttemptCount = workData.attemptCount + 1
        if (nextAttemptCount < workData.maxRetries) {
            if (DebugFlags.enabled) Log.d(
                "OSMOS_SDK",
                "Scheduling retry ${nextAttemptCount}/${workData.maxRetries} for impression: ${workData.uclid}"
            )
            // The delay in seconds doubles per attempt and is capped at 300. Attempt 1 waits 2s
            // and attempt 4 waits 16s; attempt 9 would wait 512s and is cut to 300s.
            val backoffDelay = min(2.0.pow(nextAttemptCount).toLong(), 300L)
            if (DebugFlags.enabled) Log.d(
                "OSMOS",
                "Calculated backoff delay: ${backoffDelay}s for attempt $nextAttemptCount"
            )

            // With no trackers this is null, and it becomes an empty string below. That replaces
            // the value putAll copied, so such a retry carries no trackers.
            val trackersJson = workData.trackers?.filterNotNull()?.joinToString(";;") { WorkDataSerializer(it) }
            Log.e("TAG", "to: $trackersJson")

            // Puts after putAll replace copied keys of the same name.
            val retryData = Data.Builder()
                // Keeps the event host and the other config keys for the retry.
                .putAll(inputData)
                .putString("uclid", workData.uclid)
                .putString("cli_ubid", workData.cliUbid)
                .putInt("position", workData.position)
                .putLong("timestamp", workData.timestamp)
                .putInt("attempt_count", nextAttemptCount)
                .putInt("max_retries", workData.maxRetries)
                // Always preserve 3P impression tracker URLs for retries
                .putString(
                    "impression_trackers_json",
                    trackersJson ?: ""
                )
                .build()

            try {
                // The CONNECTED constraint holds the retry until a network is available, even
                // after the delay ends.
                val retryWork = OneTimeWorkRequest.Builder(ImpressionTrackingWorker::class.java)
                    .setInputData(retryData)
                    .setInitialDelay(backoffDelay, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("impression_tracking")
                    .build()

                // Enqueue errors are logged and swallowed, and this run still reports failure.
                WorkManager.getInstance(applicationContext).enqueue(retryWork)
                if (DebugFlags.enabled) Log.d("OSMOS_SDK", "Retry work scheduled with ${backoffDelay}s delay")
            } catch (e: Exception) {
                if (DebugFlags.enabled) Log.d("OSMOS_SDK", "Failed to schedule retry work: ${e.message}")
            }

            return Result.failure() // The retry runs as separate work
        } else {
            // Max retries exceeded
            if (DebugFlags.enabled) Log.d(
                "OSMOS_SDK",
                "Max retries exceeded for impression: ${workData.uclid}. Giving up."
            )
            return Result.failure()
        }
    }
}
