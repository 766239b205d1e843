package com.ai.osmos.internal

import android.util.Log
import android.view.View

/**
 * Helper class to set view load listener in a lambda.
 */
internal class ViewLoadListenerSetter(
    private val listener: ((String, View?) -> Unit)?,
    private val state: BannerAdState
) {
    /**
     * A null listener leaves any existing viewLoadListener on the state unchanged.
     */
    fun setViewLoadListener() {
        listener?.let {
            Log.d("BannerAdViewCompose", "Setting viewLoadListener")
            state.viewLoadListener = it
        }
    }
}
