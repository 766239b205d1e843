/*
 * Retry helper shared by the tracking workers. Instead of using WorkManager's own retry, a failed
 * worker enqueues a new copy of itself. The attempt count travels in the input data, and the
 * current run then ends as failed.
 */
package com.ai.osmos.tracking.tracker.workers

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ai.osmos.internal.DebugFlags
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Enqueues [workerClass] again with the same input and attempt_count + 1 after 2^n seconds (at
 * most 300), while attempt_count + 1 < max_retries. Returns failure: the retry is separate work.
 */
internal fun CoroutineWorker.scheduleTrackingRetry(
    workerClass: Class<out ListenableWorker>,
    tag: String
): ListenableWorker.Result {
    // Missing keys count as a first attempt with three retries allowed.
    val nextAttempt = inputData.getInt("attempt_count", 0) + 1
    val maxRetries = inputData.getInt("max_retries", 3)
    // With max_retries 3, attempt 0 retries after 2 s and attempt 1 retries after 4 s. Attempt 2
    // gives next 3, which is not below 3, so it stops after three runs in total.
    if (nextAttempt < maxRetries) {
        // The delay doubles with each attempt up to the cap. For example, attempt 9 would give 512
        // s, which is capped at 300.
        val delay = min(2.0.pow(nextAttempt).toLong(), 300L)
        try {
            val retryWork = OneTimeWorkRequest.Builder(workerClass)
                .setInputData(Data.Builder().putAll(inputData).putInt("attempt_count", nextAttempt).build())
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(tag)
                .build()
            // The new work waits for a connected network and carries the tag, so it can be queried
            // by that tag.
            WorkManager.getInstance(applicationContext).enqueue(retryWork)
            DebugFlags.logInfo("OSMOS_SDK", "Retry $nextAttempt/$maxRetries of $tag scheduled with ${delay}s delay")
        } catch (e: Exception) {
            // If enqueueing fails, the error is only logged and the event is dropped.
            DebugFlags.logInfo("OSMOS_SDK", "Failed to schedule retry work: ${e.message}")
        }
    } else {
        DebugFlags.logInfo("OSMOS_SDK", "Max retries exceeded for $tag. Giving up.")
    }
    return ListenableWorker.Result.failure()
}
