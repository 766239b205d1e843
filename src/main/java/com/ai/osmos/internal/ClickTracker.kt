package com.ai.osmos.internal

/**
 * A third-party tracker as "id|url|status": [url] is the URL that is requested.
 */
data class ClickTracker(
    val id: String?,
    val url: String?,
    val status: String?
)
