/*
 * Drives ExampleActivity under Robolectric against an EventHostStandIn that serves files from
 * example/media. The run starts the activity with the host's URL, lets the looper and WorkManager
 * run, prints each ad view's tree, taps the first clickable view of each, lets the work run again
 * and prints the requests the host received. settle must run after the taps, because tracking is
 * queued as WorkManager work and only runs when the test driver releases it.
 */
package com.ai.osmos.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.stubs.EventHostStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Runs the example app under Robolectric (the Android host here) against the event-host stand-in:
 * prints what each ad kind shows, taps each ad once, prints what the stand-in received and draws
 * the screen to target/example-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() = EventHostStandIn(File("example/media")).use { host ->
        val app = RuntimeEnvironment.getApplication()
        // With a SynchronousExecutor, queued tracking work runs on the calling thread inside
        // settle, so the host's received list is complete when it is printed.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val intent = Intent(app, ExampleActivity::class.java).putExtra("eventHost", host.url)
        // setup() drives the activity through create, start and resume, so every view is built and
        // attached before settle.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        settle()
        // The "interstitial" entry is replaced by the decor view of the latest dialog, since the
        // interstitial shows its content there. Map plus keeps the key in its original position.
        val views = activity.shown + ("interstitial" to ShadowDialog.getLatestDialog().window!!.decorView)
        for ((kind, view) in views) print("$kind:\n${describe(view, 1)}")
        for ((kind, view) in views) {
            // Taps at most one view per ad kind: the first clickable view in depth-first child
            // order.
            val target = firstClickable(view)
            println("tap $kind: ${target?.javaClass?.simpleName ?: "nothing to tap"}")
            target?.performClick()
        }
        settle()
        println("Requests received by the event-host stand-in:")
        host.received.forEach { println("  $it") }
        screenshot(activity.window.decorView)
    }

    /** Lets the main looper, the image fetches and WorkManager's queued work run for a while. */
    private fun settle() {
        val app = RuntimeEnvironment.getApplication()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // 150 rounds with a 20 ms sleep each, about three seconds, which gives the IO-dispatched
        // image fetches time to finish between main-looper idles.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            // Marks each enqueued job's constraints and initial delay as met, so it runs now
            // instead of waiting for network or a delay.
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
                driver.setAllConstraintsMet(it.id)
                driver.setInitialDelayMet(it.id)
            }
            Thread.sleep(20)
        }
    }

    /**
     * Prints one line per view, indented two spaces per depth level, with the image size, text or
     * player URI where there is one.
     */
    private fun describe(view: View, depth: Int): String = buildString {
        append("  ".repeat(depth)).append(view.javaClass.simpleName)
        when (view) {
            is PlayerView -> append(" player: ${view.player?.currentMediaItem?.localConfiguration?.uri}")
            is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap?.let { append(" bitmap ${it.width}x${it.height}") }
            is TextView -> append(" \"${view.text}\"")
        }
        if (view.visibility != View.VISIBLE) append(" (hidden)")
        append('\n')
        // A PlayerView's own children are not listed; only its media URI is printed.
        if (view is ViewGroup && view !is PlayerView) {
            for (i in 0 until view.childCount) append(describe(view.getChildAt(i), depth + 1))
        }
    }

    private fun firstClickable(view: View): View? = when {
        // An ImageButton is never picked even when it has a listener, and it has no children to
        // search.
        view.hasOnClickListeners() && view !is ImageButton -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstClickable(view.getChildAt(it)) }
        else -> null
    }

    private fun screenshot(view: View) {
        try {
            // createBitmap throws for a zero width or height, and the stream throws when target/
            // is missing; either way the run only prints why there is no screenshot.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/example-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen drawn to target/example-screen.png (${bitmap.width}x${bitmap.height})")
        } catch (e: Exception) {
            println("No screenshot: ${e.message}")
        }
    }
}
