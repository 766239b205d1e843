/*
 * An error value carrying a string code from ErrorCode, a message and an optional cause.
 */
package com.ai.osmos.internal

/**
 * An error reported through [com.ai.osmos.utils.error.ErrorCallback].
 */
class AdError(
    val errorCode: String,
    val errorMessage: String,
    val throwable: Throwable? = null
)

/**
 * Error codes passed as [AdError.errorCode].
 */
object ErrorCode {
    const val UNKNOWN = "ERROR_UNKNOWN"
    const val AD_MISSING = "ERROR_AD_MISSING"
    const val UNSUPPORTED_CREATIVE = "ERROR_UNSUPPORTED_CREATIVE"
}
