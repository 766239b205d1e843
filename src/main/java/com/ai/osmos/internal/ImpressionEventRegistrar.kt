/*
 * Builds event report URLs from a BannerAdConfig and sends each one as a blocking
 * HttpURLConnection GET on the IO dispatcher. Every register method names one event and its extra
 * values, then calls send, which builds the query and hands it to httpGet. A null result from send
 * or httpGet means the event was not accepted. NextTracker and the tracking workers treat that
 * null as a failure.
 */
package com.ai.osmos.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Sends events to the config's event host as GET {host}/events/{event}?client_id=..&cli_ubid=..
 * &uclid=.. plus the event's own values. Each call returns the response body on a 2xx answer and
 * null otherwise.
 */
internal class ImpressionEventRegistrar(private val config: BannerAdConfig) {

    suspend fun registerAdImpressionEvent(cliUbid: String, uclid: String, position: Int) =
        send("impression", cliUbid, uclid, "position" to position)

    suspend fun registerAdClickEvent(cliUbid: String, uclid: String) = send("click", cliUbid, uclid)

    suspend fun registerVideoActionEvent(cliUbid: String, uclid: String, actionType: String, videoViewSec: Float) =
        send("video_action", cliUbid, uclid, "action_type" to actionType, "video_view_sec" to videoViewSec)

    suspend fun registerVideoProgressEvent(cliUbid: String, uclid: String, videoViewSec: Float, videoDurationSec: Float) =
        send(
            "video_progress", cliUbid, uclid,
            "video_view_sec" to videoViewSec, "video_duration_sec" to videoDurationSec
        )

    /**
     * The three fixed keys always come first, in this order, followed by the event's own values.
     * Keys are not encoded. Values are URL-encoded as UTF-8 form data, so a space in action_type
     * goes out as a plus sign.
     */
    private suspend fun send(event: String, cliUbid: String, uclid: String, vararg values: Pair<String, Any>): String? {
        // Without a host, no request is made and the event counts as failed. A trailing slash is
        // trimmed so that the path never gets a doubled slash.
        val host = config.eventTrackingHost?.trimEnd('/') ?: return null
        // A null clientId still sends the client_id key. Values go through toString, so
        // videoViewSec 1.5f is sent as 1.5.
        val query = (listOf("client_id" to (config.clientId ?: ""), "cli_ubid" to cliUbid, "uclid" to uclid) + values)
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value.toString(), "UTF-8") }
        return httpGet("$host/events/$event?$query")
    }
}

/**
 * GET [url] off the main thread: the response body on a 2xx answer, null on any other answer or
 * when the host can't be reached.
 */
internal suspend fun httpGet(url: String): String? = withContext(Dispatchers.IO) {
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // The timeouts are in milliseconds. They must be set here because reading responseCode
            // on the next line is what opens the connection.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } finally {
            // The connection is disconnected in finally, so it is closed even when reading the
            // body throws.
            connection.disconnect()
        }
    } catch (e: IOException) {
        // An unreachable host or a read timeout ends here, is logged and becomes null, the same
        // result as a non-2xx answer.
        DebugFlags.logInfo("OSMOS_SDK", "Request to $url failed: ${e.message}")
        null
    }
}
