/*
 * A process-wide switch for debug logs; @Volatile makes a change visible across threads.
 */
package com.ai.osmos.internal

import android.util.Log

/**
 * Debug logging switch, turned on by a tracker whose config has debug set.
 */
internal object DebugFlags {
    @Volatile
    var enabled = false

    fun logInfo(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }
}
