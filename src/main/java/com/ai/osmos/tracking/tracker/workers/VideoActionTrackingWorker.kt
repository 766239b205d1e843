/*
 * A WorkManager worker for one video action. It reads the ids and action from its input data,
 * rebuilds the event config from the same data and sends the event. A null response or a thrown
 * exception leads to scheduleTrackingRetry.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ai.osmos.internal.BaseTracker
import com.ai.osmos.internal.ImpressionEventRegistrar

/**
 * Reports one video action (mute, unmute, fullscreen, ...) to the event host, retrying with
 * backoff on failure. Input without uclid, cli_ubid or action_type fails with no retry.
 */
internal class VideoActionTrackingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Missing ids end the work at once without scheduling a retry.
        val uclid = inputData.getString("uclid") ?: return Result.failure()
        val cliUbid = inputData.getString("cli_ubid") ?: return Result.failure()
        val actionType = inputData.getString("action_type") ?: return Result.failure()
        // The config is rebuilt from this work's input data, so the host and client id come with
        // the queued work.
        val registrar = ImpressionEventRegistrar(BaseTracker.parseConfig(inputData))
        return try {
            // A missing video_view_sec is sent as 0. A non-null body means success.
            registrar.registerVideoActionEvent(cliUbid, uclid, actionType, inputData.getFloat("video_view_sec", 0f))
                ?.let { Result.success() }
                ?: scheduleTrackingRetry(VideoActionTrackingWorker::class.java, "video_action_tracking")
        } catch (e: Exception) {
            // Exceptions get the same retry path as a rejected request.
            scheduleTrackingRetry(VideoActionTrackingWorker::class.java, "video_action_tracking")
        }
    }
}
