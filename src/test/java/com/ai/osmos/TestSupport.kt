/*
 * Test helpers shared by the view and tracking tests. EventServer is a loopback HTTP server that
 * records every request and serves a 40 by 20 PNG under /media/; idleUntil polls the main looper
 * until a condition holds; initWorkManager replaces WorkManager with a test one on a synchronous
 * executor; runQueuedWork releases the work queued under a tag until none is left; ErrorCodes
 * collects reported error codes. Tests usually call initWorkManager before building the code under
 * test and runQueuedWork before reading the server's requests.
 */
package com.ai.osmos

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.internal.AdError
import com.ai.osmos.utils.error.ErrorCallback
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A loopback HTTP server that records each request's path and query. Paths under /media/ answer
 * with a small PNG; other paths answer [status].
 */
class EventServer : AutoCloseable {
    /**
     * Written by the server's handler threads while the test thread reads it, hence the
     * copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Set by the test thread and read by handler threads; it applies only to paths outside
     * /media/.
     */
    @Volatile var status = 200
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestURI.toString()
            // Recorded before answering, media fetches included, which lets tests treat an empty
            // list as "nothing fetched at all".
            requests += uri
            val body = if (uri.startsWith("/media/")) png() else "ok".toByteArray()
            // Media always answers 200, so status 500 fails events and third-party calls but never
            // image loads.
            val code = if (uri.startsWith("/media/")) 200 else status
            exchange.sendResponseHeaders(code, body.size.toLong())
            // Closing the body stream finishes the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Must come after server, whose bound port it reads; declared above it, server would still be
     * null here.
     */
    val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Keeps the order in which requests arrived.
     */
    fun requestsTo(prefix: String) = requests.filter { it.startsWith(prefix) }

    override fun close() = server.stop(0)

    private fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}

/** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The condition is checked first, so a condition that already holds returns without idling.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        // Checked after each idle, so a hang surfaces as a failed assertion rather than a stuck
        // test; the sleep gives background threads time to move.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(10)
    }
}

/** WorkManager with a synchronous executor, as the app would have it initialised. */
fun initWorkManager(context: Context): WorkManager {
    // Clears any WorkManager left from an earlier initialisation so that the test one takes its
    // place.
    WorkManagerImpl.setDelegate(null)
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
    return WorkManager.getInstance(context)
}

/**
 * Lets every enqueued work of [tag] run (constraints and initial delays met), retries included,
 * until none is left enqueued or running.
 */
fun runQueuedWork(context: Context, tag: String) {
    val workManager = WorkManager.getInstance(context)
    // There is a test driver only after initWorkManager; the !! fails otherwise.
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    // Ids already released, so each work is released once per call even though it is seen on many
    // polls.
    val started = mutableSetOf<java.util.UUID>()
    idleUntil {
        val infos = workManager.getWorkInfosByTag(tag).get()
        infos.filter { it.state == WorkInfo.State.ENQUEUED && started.add(it.id) }.forEach {
            driver.setAllConstraintsMet(it.id)
            driver.setInitialDelayMet(it.id)
        }
        // Stops once every work under the tag has finished, whether it succeeded, failed or was
        // cancelled; an empty tag stops at once.
        infos.none { !it.state.isFinished }
    }
}

/** An error callback that keeps the code of each error it is told. */
class ErrorCodes : ErrorCallback, MutableList<String> by mutableListOf() {
    /**
     * Only the code is kept; the message and AdError are dropped.
     */
    override fun onError(errorCode: String, errorMessage: String, error: AdError?) {
        add(errorCode)
    }
}
