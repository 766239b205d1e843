package com.ai.osmos.internal

/**
 * One impression as ImpressionTrackingWorker reads it from its work data.
 */
data class ImpressionData(
    val uclid: String,
    val cliUbid: String,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int,
    val trackers: Array<ClickTracker>?
)

/**
 * One OMID finish event as OmidFinishWorker reads it from its work data.
 */
data class OmidFinishRequest(
    val sessionId: String,
    val uclid: String,
    val cliUbid: String,
    val attemptCount: Int,
    val maxRetries: Int
)
