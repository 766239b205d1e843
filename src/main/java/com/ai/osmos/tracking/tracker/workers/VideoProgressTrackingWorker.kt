/*
 * A WorkManager worker for one video progress report. It reads the ids and both durations from its
 * input data, rebuilds the config from that data and sends the event. A null response or an
 * exception leads to scheduleTrackingRetry.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ai.osmos.internal.BaseTracker
import com.ai.osmos.internal.ImpressionEventRegistrar

/**
 * Reports how many seconds of a video were viewed, and its duration, to the event host, retrying
 * with backoff on failure. Input without uclid or cli_ubid fails with no retry.
 */
internal class VideoProgressTrackingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Missing ids end the work at once without scheduling a retry.
        val uclid = inputData.getString("uclid") ?: return Result.failure()
        val cliUbid = inputData.getString("cli_ubid") ?: return Result.failure()
        // The event host and client id come from the queued input data, not from shared state.
        val registrar = ImpressionEventRegistrar(BaseTracker.parseConfig(inputData))
        return try {
            // Missing durations are sent as 0. A non-null body means success.
            registrar.registerVideoProgressEvent(
                cliUbid, uclid,
                inputData.getFloat("video_view_sec", 0f),
                inputData.getFloat("video_duration_sec", 0f)
            )?.let { Result.success() }
                ?: scheduleTrackingRetry(VideoProgressTrackingWorker::class.java, "video_progress_tracking")
        } catch (e: Exception) {
            // Exceptions get the same retry path as a rejected request.
            scheduleTrackingRetry(VideoProgressTrackingWorker::class.java, "video_progress_tracking")
        }
    }
}
