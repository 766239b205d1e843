package com.ai.osmos.internal

/**
 * Host settings for the ad views and their trackers. [eventTrackingHost] is the base URL of the
 * server that receives impression, click and video events, such as "http://127.0.0.1:8080".
 */
data class BannerAdConfig(
    val clientId: String? = null,
    val debug: Boolean = false,
    val eventTrackingHost: String? = null
)
