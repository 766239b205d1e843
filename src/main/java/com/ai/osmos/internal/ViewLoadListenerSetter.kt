package com.ai.osmos.internal

import android.util.Log

/**
 * Helper class to set view load listener in a lambda.
 */
internal class ViewLoadListenerSetter(
    private val listener: ((String, android.view.View?) -> Unit)?,
    private val view: BannerAdState
) {
    /**
     * A null listener leaves any existing viewLoadListener on the view unchanged.
     */
    fun setViewLoadListener() {
        listener?.let {
            Log.d("BannerAdViewCompose", "Setting viewLoadListener")
            view.viewLoadListener = it
        }
    }
}
