/*
 * Rebuilds an ImpressionData from WorkManager Data and returns null when "uclid" or "cli_ubid" is
 * absent. Other keys fall back to defaults: position 1, the current time, 0 attempts and 3
 * retries.
 */
package com.ai.osmos.internal

import android.util.Log
import androidx.work.Data

object ImpressionWorkDataReader {
    
    fun fromWorkData(data: Data): ImpressionData? {
        val uclid = data.getString("uclid") ?: return null
        val cliUbid = data.getString("cli_ubid") ?: return null
        
        return ImpressionData(
            uclid = uclid,
            cliUbid = cliUbid,
            position = data.getInt("position", 1),
            timestamp = data.getLong("timestamp", System.currentTimeMillis()),
            attemptCount = data.getInt("attempt_count", 0),
            maxRetries = data.getInt("max_retries", 3),
            trackers = data.getString("impression_trackers_json").also {
                Log.e("TAG", "fromWorkData: $it", )
            }?.takeIf { it.isNotEmpty() }?.let { trackersString ->
                trackersString.split(";;").mapNotNull { element ->
                    val parts = element.split("|")
                    // Records are joined by ";;" and fields by "|". For example, "a|b|c;;d|e"
                    // yields one tracker, because records with fewer than three fields are dropped
                    // and any extra fields are ignored. An empty or missing string gives null
                    // trackers.
                    if (parts.size >= 3) {
                        ClickTracker(parts[0], parts[1], parts[2])
                    } else null
                }.toTypedArray()
            }
        )
    }
}
