/*
 * Runs OMID finish tracking as background work. It reads the session_id, uclid and cli_ubid
 * strings and the attempt counters into an OmidFinishRequest. The tracking step logs and returns
 * success. Its catch branch computes a capped exponential delay and, while attempts remain,
 * enqueues a new OmidFinishWorker with an incremented attempt_count.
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
import com.ai.osmos.internal.DebugFlags
import com.ai.osmos.internal.OmidFinishRequest
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Worker for OMID finish tracking, rescheduled with exponential backoff on failure
 */
class OmidFinishWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing id or an exception while reading yields null, which the elvis below turns into
        // failure without retry.
        val omidFinishRequest = inputData.let {
            try {
                val sessionId = it.getString("session_id")
                val uclid = it.getString("uclid")
                val cliUbid = it.getString("cli_ubid")

                if (sessionId != null && uclid != null && cliUbid != null) {
                    // When absent, attempt_count defaults to 0 and max_retries to 1. With
                    // max_retries 1 the first failure gives next attempt 1, not below 1, so no
                    // retry is scheduled.
                    OmidFinishRequest(
                        sessionId = sessionId,
                        uclid = uclid,
                        cliUbid = cliUbid,
                        attemptCount = it.getInt("attempt_count", 0),
                        maxRetries = it.getInt("max_retries", 1)
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        } ?: return Result.failure()

        if (DebugFlags.enabled) Log.d("OSMOS_SDK", "Processing OMID finish tracking, attempt ${omidFinishRequest.attemptCount + 1}")

        return try {
            if (DebugFlags.enabled) Log.d("OSMOS_SDK", "OMID finish tracking successful")
            Result.success()
        } catch (e: Exception) {
            if (DebugFlags.enabled) Log.d("OSMOS_SDK", "OMID finish tracking failed: ${e.message}")

            val nextAttemptCount = omidFinishRequest.attemptCount + 1
            // Counts start at 0, so max_retries is the total number of runs. With 3, the runs at
            // counts 0, 1 and 2 happen and then it gives up.
            if (nextAttemptCount < omidFinishRequest.maxRetries) {
                // Next attempt 2 waits 4s. From attempt 9 on, 2^n exceeds 300, so the delay stays
                // at 300s.
                val backoffDelay = min(2.0.pow(nextAttemptCount).toLong(), 300L)

                // The retry carries only these five keys, so no other input key is passed on.
                val retryData = Data.Builder()
                    .putString("session_id", omidFinishRequest.sessionId)
                    .putString("uclid", omidFinishRequest.uclid)
                    .putString("cli_ubid", omidFinishRequest.cliUbid)
                    .putInt("attempt_count", nextAttemptCount)
                    .putInt("max_retries", omidFinishRequest.maxRetries)
                    .build()

                try {
                    val retryWork = OneTimeWorkRequest.Builder(OmidFinishWorker::class.java)
                        .setInputData(retryData)
                        .setInitialDelay(backoffDelay, TimeUnit.SECONDS)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .addTag("omid_finish_tracking")
                        .build()

                    // An enqueue failure is only logged, and this run still returns failure.
                    WorkManager.getInstance(applicationContext).enqueue(retryWork)
                    if (DebugFlags.enabled) Log.d("OSMOS_SDK", "Retry scheduled for OMID finish tracking with ${backoffDelay}s delay")
                } catch (retryException: Exception) {
                    if (DebugFlags.enabled) Log.d("OSMOS_SDK", "Failed to schedule OMID finish retry: ${retryException.message}")
                }

                Result.failure()
            } else {
                if (DebugFlags.enabled) Log.d("OSMOS_SDK", "Max retries exceeded for OMID finish tracking")
                Result.failure()
            }
        }
    }
}
