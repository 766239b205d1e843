/*
 * Invoking it sets the target BannerAdState's error callback to the stored one, even null.
 */
package com.ai.osmos.internal

import com.ai.osmos.utils.error.ErrorCallback

internal class ErrorCallbackUpdate(
    private val target: BannerAdState,
    private val callback: ErrorCallback?
) {
    operator fun invoke() {
        target.errorCallback = callback
    }
}
