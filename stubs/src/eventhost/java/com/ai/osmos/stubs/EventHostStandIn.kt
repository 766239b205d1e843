// Stand-in for the ad event server (the event host of BannerAdConfig.eventTrackingHost), which
// can't be had here: on 127.0.0.1, it answers every event with 200 and records it, and serves the
// files of a media folder under /media/.
package com.ai.osmos.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class EventHostStandIn(private val mediaDir: File) : AutoCloseable {
    /** Each event received, as its path and query. */
    val received = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body: ByteArray? = if (path.startsWith("/media/")) {
                File(mediaDir, path.removePrefix("/media/")).takeIf { it.isFile && it.parentFile == mediaDir }?.readBytes()
            } else {
                received += exchange.requestURI.toString()
                "ok".toByteArray()
            }
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
