/*
 * Fires third-party trackers in three layers. TrackerSession sends a GET to each URL through
 * httpGet, TrackerBatchSender sends one batch and reports how many succeeded, and
 * TrackerDispatcher chooses the coroutine context for the batch.
 */
package com.ai.osmos.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fires third-party trackers: a GET to each tracker's URL ([ClickTracker.url]).
 */
internal class TrackerSession {
    /**
     * Returns how many trackers answered with 2xx.
     */
    suspend fun fireImpressionTrackers(trackers: Array<ClickTracker>): Int =
        trackers.count { tracker -> !tracker.url.isNullOrEmpty() && httpGet(tracker.url) != null }
}

/**
 * Fires a batch of trackers through [session]; [onSent] gets the number that answered with 2xx.
 */
internal class TrackerBatchSender(
    private val trackers: Array<ClickTracker>,
    private val session: TrackerSession,
    private val onSent: ((Int) -> Unit)?
) {
    suspend fun send() {
        // Trackers are sent one after another, and those without a URL are skipped and not
        // counted. With three trackers where one has no URL and one answers 404, sent is 1.
        val sent = session.fireImpressionTrackers(trackers)
        // The count is delivered on the dispatch context, not on the main thread.
        onSent?.invoke(sent)
    }
}

/**
 * A null context falls back to IO because httpGet blocks on network calls.
 */
internal object TrackerDispatcher {
    /**
     * Sends the batch on [context], or on the IO dispatcher when it is null.
     */
    suspend fun dispatch(context: CoroutineContext?, sender: TrackerBatchSender) =
        withContext(context ?: Dispatchers.IO) { sender.send() }
}
