package com.ai.osmos.models

/**
 * The ad as the host app's click and load callbacks receive it.
 */
data class Ad(
    val id: String?,
    val title: String?,
    val clickUrl: String?,
    val mediaUrl: String?
)
