/*
 * Rebuilds a click record from WorkManager Data: two required ids, an optional packed tracker
 * list, and position, timestamp and retry counters that fall back to defaults.
 */
package com.ai.osmos.internal

import androidx.work.Data

internal object ClickRecordReader {
    fun parseRecord(data: Data): AdClickData? {
        // A missing uclid or cli_ubid yields null rather than a partial record.
        val uclid = data.getString("uclid") ?: return null
        val cliUbid = data.getString("cli_ubid") ?: return null
        val trackersJson = data.getString("click_trackers_json")
        val clickTrackers = if (!trackersJson.isNullOrEmpty()) {
            // Segments split on ";;" and fields on "|"; e.g. "a|b|c;;d|e" gives one tracker, since
            // the second segment has only two fields, and fields past the third are ignored.
            trackersJson.split(";;").mapNotNull { segment ->
                val parts = segment.split("|")
                if (parts.size >= 3) ClickTracker(
                    parts[0],
                    parts[1],
                    parts[2]
                ) else null
            }.toTypedArray()
        } else {
            null
        }
        return AdClickData(
            uclid,
            cliUbid,
            data.getInt(
                "position",
                1
            ),
            data.getLong(
                "timestamp",
                System.currentTimeMillis()
            ),
            data.getInt(
                "attempt_count",
                0
            ),
            data.getInt(
                "max_retries",
                3
            ),
            clickTrackers
        )
    }
}

/**
 * Lets callers write AdClickData.parseRecord(data), with the same null rules.
 */
internal fun AdClickData.Companion.parseRecord(data: Data) = ClickRecordReader.parseRecord(data)
