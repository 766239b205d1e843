package com.ai.osmos.internal

/**
 * A third-party tracker as "id|url|status": [second] is the URL that is requested.
 */
data class ClickTracker(
    val first: String?,
    val second: String?,
    val third: String?
)
