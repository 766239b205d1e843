package com.ai.osmos.internal

/**
 * Data class representing the necessary information for an ad click
 */
data class AdClickData(
    val uclid: String,
    val cliUbid: String,
    val position: Int,
    val timestamp: Long,
    val attemptCount: Int,
    val maxRetries: Int,
    val clickTrackers: Array<ClickTracker>?
) {
    /**
     * The empty companion object gives a receiver for static-style extension functions.
     */
    companion object
}
