/*
 * Sends ad tracking events to background WorkManager jobs, falling back to a delegate tracker when
 * WorkManager jobs can't be used. For impressions, clicks, video actions and video progress, the
 * same steps run: collect the event fields into a Data object, copy them into a second builder
 * that also holds clientId, debug and eventTrackingHost from the config, and enqueue a one-time
 * request that needs a network connection and backs off exponentially from 30 seconds. If the
 * enabled check fails, or any step throws, the same call goes to the delegate instead. OMID finish
 * skips the enabled check and is never passed to the delegate. Error callbacks are set both here
 * and on the delegate.
 */
package com.ai.osmos.internal

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.OmidFinishWorker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import com.ai.osmos.utils.error.ErrorCallback
import java.util.concurrent.TimeUnit

/**
 * The delegate is the fallback for the four event methods; the config supplies values copied into
 * each worker's input and is also passed to BaseTracker.
 */
internal class WorkManagerTracker(
    private val context: Context,
    private val delegate: NextTracker?,
    private val config: BannerAdConfig
) : BaseTracker(config) {

    /**
     * Checked once, on first access, and cached, so later changes in availability or state are not
     * seen. With a null delegate this is false, and the else branches below call delegate?.… on
     * null, so those events are not tracked by this class at all.
     */
    private val enabled by lazy {
        isWorkManagerAvailable(context) && delegate != null
    }

    /**
     * The num argument is stored under the "position" key, unlike the other events, which always
     * send 1.
     */
    override fun trackImpression(uclid: String, cliUbid: String, num: Int, trackers: Array<ClickTracker>?) {
        if (enabled) {
            try {
                // The timestamp records when the job was queued, not when it runs. attempt_count
                // starts at 0 and max_retries is 3; both are only handed to the worker as input.
                val timestamp = System.currentTimeMillis()
                val attemptCount = 0
                val maxRetries = 3

                // Serialize each tracker and join them with ";;"
                val impressionTrackersJson = trackers?.filterNotNull()?.joinToString(";;") { tracker ->
                    WorkDataSerializer(tracker)
                }

                // Logs the joined tracker string before the input data is built.
                Log.e("TAG", "to: $impressionTrackersJson")
                // For a null trackers array the joined string is null and "" is stored, so the key
                // is always present. An empty array also gives "". Two trackers give
                // "<first>;;<second>".
                val inputData = Data.Builder()
                    .putString("uclid", uclid)
                    .putString("cli_ubid", cliUbid)
                    .putInt("position", num)
                    .putLong("timestamp", timestamp)
                    .putInt("attempt_count", attemptCount)
                    .putInt("max_retries", maxRetries)
                    .putString("impression_trackers_json", impressionTrackersJson ?: "")
                    .build()

                // Copy the event data and add the config values for the worker
                val workerConfigData = Data.Builder().apply {
                    // Each value is written back with its matching typed put, so Int stays Int and
                    // Float stays Float for the worker. Any other type, such as an array, is
                    // stored as its toString text. The config keys are added after this loop, so
                    // they would win on a key clash; none of the event keys clash with them.
                    for ((key, value) in inputData.keyValueMap) {
                        when (value) {
                            is String -> putString(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                            is Double -> putDouble(key, value)
                            else -> putString(key, value.toString())
                        }
                    }
                }
                    .putString("clientId", config.clientId)
                    .putBoolean("debug", config.debug)
                    .putString("eventTrackingHost", config.eventTrackingHost)
                    .build()

                // The CONNECTED constraint holds the job until a network is available. If the
                // worker asks for a retry, WorkManager waits 30 s, then 60 s, then 120 s and so
                // on. The tag lets all impression jobs be queried or cancelled together.
                val workRequest = OneTimeWorkRequest.Builder(ImpressionTrackingWorker::class.java)
                    .setInputData(workerConfigData)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30L,
                        TimeUnit.SECONDS

                    )
                    .addTag("impression_tracking")
                    .build()

                // Enqueue is the last step in the try block, so a caught exception means nothing
                // was queued, and the delegate fallback cannot send the event twice.
                WorkManager.getInstance(context).enqueue(workRequest)
            } catch (e: Exception) {
                // Joins the exception's simple class name and its toString text to build the text
                // for the error report.
                val errorMessage = e.javaClass.simpleName + ": " + e.toString()
                // Passes the message, the UNKNOWN code and the exception to BaseTracker's error
                // reporting. The fallback call below still runs after this.
                reportError(
                    "Failed to queue impression for WorkManager: $errorMessage",
                    ErrorCode.UNKNOWN,
                    e
                )
                // Sends the original arguments, including the raw trackers array, so the delegate
                // gets the same event that failed to queue.
                delegate?.trackImpression(uclid, cliUbid, num, trackers)
            }
        } else {
            // Taken when WorkManager is unavailable or there is no delegate.
            delegate?.trackImpression(uclid, cliUbid, num, trackers)
        }
    }

    /**
     * Same flow as trackImpression, with no position argument: "position" is always 1 and the
     * joined trackers go under "click_trackers_json".
     */
    override fun trackAdClick(uclid: String, cliUbid: String, trackers: Array<ClickTracker>?) {
        if (enabled) {
            try {
                val timestamp = System.currentTimeMillis()
                val attemptCount = 0
                val maxRetries = 3
                // Null or empty trackers end up as "" under click_trackers_json. Each tracker is
                // serialized with WorkDataSerializer and the results are joined with ";;".
                val clickTrackersJson = trackers?.filterNotNull()?.joinToString(";;") { tracker ->
                    WorkDataSerializer(tracker)
                }

                val inputData = Data.Builder()
                    .putString("uclid", uclid)
                    .putString("cli_ubid", cliUbid)
                    .putInt("position", 1)
                    .putLong("timestamp", timestamp)
                    .putInt("attempt_count", attemptCount)
                    .putInt("max_retries", maxRetries)
                    .putString("click_trackers_json", clickTrackersJson ?: "")
                    .build()

                // Copy the event data and add the config values for the worker
                val configData = Data.Builder().apply {
                    for ((key, value) in inputData.keyValueMap) {
                        when (value) {
                            is String -> putString(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                            is Double -> putDouble(key, value)
                            else -> putString(key, value.toString())
                        }
                    }
                }
                    .putString("clientId", config.clientId)
                    .putBoolean("debug", config.debug)
                    .putString("eventTrackingHost", config.eventTrackingHost)
                    .build()

                // Tagged "ad_click_tracking" so click jobs can be managed apart from the other job
                // types. The network constraint and backoff match the impression job.
                val workRequest = OneTimeWorkRequest.Builder(AdClickTrackingWorker::class.java)
                    .setInputData(configData)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30L,
                        TimeUnit.SECONDS
                    )
                    .addTag("ad_click_tracking")
                    .build()

                WorkManager.getInstance(context).enqueue(workRequest)
            } catch (e: Exception) {
                val errorMessage = e.javaClass.simpleName + ": " + e.toString()
                reportError("Failed to queue ad click for WorkManager: $errorMessage", ErrorCode.UNKNOWN, e)
                // The fallback passes the same three arguments the method received.
                delegate?.trackAdClick(uclid, cliUbid, trackers)
            }
        } else {
            delegate?.trackAdClick(uclid, cliUbid, trackers)
        }
    }

    /**
     * Sends no tracker list. The action is stored as the string from actionType.actionType, and
     * the viewed seconds are stored as a Float, which the copy loop keeps as a Float.
     */
    override fun trackVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        if (enabled) {
            try {
                val timestamp = System.currentTimeMillis()
                val attemptCount = 0
                val maxRetries = 3

                // "position" is always 1 here, and the retry fields match the other events.
                val inputData = Data.Builder()
                    .putString("uclid", uclid)
                    .putString("cli_ubid", cliUbid)
                    .putString("action_type", actionType.actionType)
                    .putFloat("video_view_sec", videoViewSec)
                    .putInt("position", 1)
                    .putLong("timestamp", timestamp)
                    .putInt("attempt_count", attemptCount)
                    .putInt("max_retries", maxRetries)
                    .build()

                // Copy the event data and add the config values for the worker
                val workerConfigData = Data.Builder().apply {
                    for ((key, value) in inputData.keyValueMap) {
                        when (value) {
                            is String -> putString(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                            is Double -> putDouble(key, value)
                            else -> putString(key, value.toString())
                        }
                    }
                }
                    .putString("clientId", config.clientId)
                    .putBoolean("debug", config.debug)
                    .putString("eventTrackingHost", config.eventTrackingHost)
                    .build()

                // Runs VideoActionTrackingWorker under the "video_action_tracking" tag with the
                // same constraint and backoff.
                val workRequest = OneTimeWorkRequest.Builder(VideoActionTrackingWorker::class.java)
                    .setInputData(workerConfigData)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30L,
                        TimeUnit.SECONDS
                    )
                    .addTag("video_action_tracking")
                    .build()

                WorkManager.getInstance(context).enqueue(workRequest)
            } catch (e: Exception) {
                val errorMessage = e.javaClass.simpleName + ": " + e.toString()
                reportError("Failed to queue video action for WorkManager: $errorMessage", ErrorCode.UNKNOWN, e)
                // If queueing failed, the action goes to the delegate with the same type and
                // seconds.
                delegate?.trackVideoAction(uclid, cliUbid, actionType, videoViewSec)
            }
        } else {
            delegate?.trackVideoAction(uclid, cliUbid, actionType, videoViewSec)
        }
    }

    /**
     * Both the viewed time and the total duration are stored as Floats, for example 12.5 and 30.0,
     * so the worker gets both numbers for each progress event.
     */
    override fun trackVideoProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        if (enabled) {
            try {
                val timestamp = System.currentTimeMillis()
                val attemptCount = 0
                val maxRetries = 3

                val inputData = Data.Builder()
                    .putString("uclid", uclid)
                    .putString("cli_ubid", cliUbid)
                    .putFloat("video_view_sec", videoViewSec)
                    .putFloat("video_duration_sec", videoDurationSec)
                    .putInt("position", 1)
                    .putLong("timestamp", timestamp)
                    .putInt("attempt_count", attemptCount)
                    .putInt("max_retries", maxRetries)
                    .build()

                // Copy the event data and add the config values for the worker
                val workerConfigData = Data.Builder().apply {
                    for ((key, value) in inputData.keyValueMap) {
                        when (value) {
                            is String -> putString(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                            is Double -> putDouble(key, value)
                            else -> putString(key, value.toString())
                        }
                    }
                }
                    .putString("clientId", config.clientId)
                    .putBoolean("debug", config.debug)
                    .putString("eventTrackingHost", config.eventTrackingHost)
                    .build()

                // Runs VideoProgressTrackingWorker under the "video_progress_tracking" tag with
                // the same constraint and backoff.
                val workRequest = OneTimeWorkRequest.Builder(VideoProgressTrackingWorker::class.java)
                    .setInputData(workerConfigData)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30L,
                        TimeUnit.SECONDS
                    )
                    .addTag("video_progress_tracking")
                    .build()

                WorkManager.getInstance(context).enqueue(workRequest)
            } catch (e: Exception) {
                val errorMessage = e.javaClass.simpleName + ": " + e.toString()
                reportError("Failed to queue video progress for WorkManager: $errorMessage", ErrorCode.UNKNOWN, e)
                // If queueing failed, the progress values go to the delegate unchanged.
                delegate?.trackVideoProgress(uclid, cliUbid, videoViewSec, videoDurationSec)
            }
        } else {
            delegate?.trackVideoProgress(uclid, cliUbid, videoViewSec, videoDurationSec)
        }
    }
    
    /**
     * super stores the callback here, and the delegate gets the same one, so errors reported by
     * either tracker reach one callback. Passing null is forwarded the same way.
     */
    override fun setErrorCallback(callback: ErrorCallback?) {
        super.setErrorCallback(callback)
        delegate?.setErrorCallback(callback)
    }

    /**
     * Enqueues the OMID finish tracking work.
     * This is never delegated to the next tracker.
     */
    override fun trackOmidFinish(sessionId: String, uclid: String, cliUbid: String) {
        // Not gated by enabled, so this runs even when the delegate is null. If it fails, nothing
        // is passed on; the error is only reported.
        try {
            val attemptCount = 0
            // max_retries is 1 here, not 3. No timestamp or position is sent.
            val maxRetries = 1

            // Unlike the event methods, the input is not merged with clientId, debug or
            // eventTrackingHost; the worker gets only the session, uclid, cli_ubid and retry
            // fields.
            val inputData = Data.Builder()
                .putString("session_id", sessionId)
                .putString("uclid", uclid)
                .putString("cli_ubid", cliUbid)
                .putInt("attempt_count", attemptCount)
                .putInt("max_retries", maxRetries)
                .build()

            // Uses the same CONNECTED constraint and 30-second exponential backoff as the other
            // jobs, under the "omid_finish_tracking" tag.
            val workRequest = OneTimeWorkRequest.Builder(OmidFinishWorker::class.java)
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30L,
                    TimeUnit.SECONDS
                )
                .addTag("omid_finish_tracking")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
            
            // This log is gated by the global DebugFlags.enabled, not by config.debug.
            if (DebugFlags.enabled) {
                Log.d("OSMOS_SDK", "OMID finish tracking work enqueued for session")
            }
        } catch (e: Exception) {
            val errorMessage = e.javaClass.simpleName + ": " + e.toString()
            // The error is reported and the method returns normally; no fallback tracker is
            // called.
            reportError("Failed to queue OMID finish tracking: $errorMessage", ErrorCode.UNKNOWN, e)
        }
    }

    companion object
}
