/*
 * A single-method error callback. The AdError may be null when no error object is built.
 */
package com.ai.osmos.utils.error

import com.ai.osmos.internal.AdError

/**
 * Receives the errors of the ad views, trackers and players.
 */
interface ErrorCallback {
    fun onError(errorCode: String, errorMessage: String, error: AdError?)
}
