/*
 * Two mutable slots, a string listener and an ErrorCallback, each wrapped in a small holder class.
 * Both factory functions return a new, empty holder.
 */
package com.ai.osmos.internal

import com.ai.osmos.utils.error.ErrorCallback

/**
 * The event listener and error callback that an ad's tracker or config holds, dropped on release.
 */
internal class ListenerHolder {
    val eventHandler = EventHandler()
    val callbackHolder = CallbackHolder()

    class EventHandler {
        var listener: ((String) -> Unit)? = null
    }

    class CallbackHolder {
        var callback: ErrorCallback? = null
    }
}

internal fun createTrackerHolder() = ListenerHolder()

internal fun createConfigHolder() = ListenerHolder()
