/*
 * Runs WorkManagerTracker end to end against the loopback EventServer: each track call queues a
 * worker under its tag, runQueuedWork runs it, and the server's recorded requests show the event
 * path and query and any third-party tracker call. Further tests cover repeated failures, a click
 * worker run directly with bad input, and a tracker made when no WorkManager is present. setUp
 * installs the test WorkManager before creating the tracker, and each test gets a fresh server.
 */
package com.ai.osmos

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import com.ai.osmos.internal.BannerAdConfig
import com.ai.osmos.internal.ClickTracker
import com.ai.osmos.internal.WorkManagerTracker
import com.ai.osmos.internal.create
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = EventServer()
    private val config = BannerAdConfig(clientId = "client-1", eventTrackingHost = server.url)
    /**
     * Created in setUp after initWorkManager; the last test shows that a tracker made without
     * WorkManager reports directly instead of queueing work.
     */
    private lateinit var tracker: WorkManagerTracker

    @Before
    fun setUp() {
        initWorkManager(context)
        tracker = WorkManagerTracker.create(context, CoroutineScope(Dispatchers.IO), config)
    }

    @After
    fun tearDown() = server.close()

    /**
     * One third-party tracker whose URL points back at the server, so its call shows up under that
     * path.
     */
    private fun thirdParty(path: String) = arrayOf(ClickTracker("t1", "${server.url}$path", "ok"))

    private fun states(tag: String) = WorkManager.getInstance(context).getWorkInfosByTag(tag).get().map { it.state }

    @Test
    fun impressionReachesTheEventHostAndFiresItsTrackers() {
        // Client id client-1, cli_ubid c1, uclid u1 and position 2 are expected in that order in
        // the query.
        tracker.trackImpression("u1", "c1", 2, thirdParty("/3p/impression"))
        runQueuedWork(context, "impression_tracking")
        assertEquals(listOf("/events/impression?client_id=client-1&cli_ubid=c1&uclid=u1&position=2"), server.requestsTo("/events/"))
        // The third-party URL is expected to be fetched once, by path only.
        assertEquals(listOf("/3p/impression"), server.requestsTo("/3p/"))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states("impression_tracking"))
    }

    @Test
    fun clickReachesTheEventHostAndFiresItsTrackers() {
        tracker.trackAdClick("u2", "c2", thirdParty("/3p/click"))
        runQueuedWork(context, "ad_click_tracking")
        assertEquals(listOf("/events/click?client_id=client-1&cli_ubid=c2&uclid=u2"), server.requestsTo("/events/"))
        assertEquals(listOf("/3p/click"), server.requestsTo("/3p/"))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states("ad_click_tracking"))
    }

    @Test
    fun videoActionReachesTheEventHost() {
        // MUTE with 2.5 seconds viewed is expected as action_type=mute&video_view_sec=2.5.
        tracker.trackVideoAction("u3", "c3", VideoActionType.MUTE, 2.5f)
        runQueuedWork(context, "video_action_tracking")
        assertEquals(
            listOf("/events/video_action?client_id=client-1&cli_ubid=c3&uclid=u3&action_type=mute&video_view_sec=2.5"),
            server.requestsTo("/events/")
        )
    }

    @Test
    fun videoProgressReachesTheEventHost() {
        // Floats print with a decimal part, so 3f and 10f appear as 3.0 and 10.0.
        tracker.trackVideoProgress("u4", "c4", 3f, 10f)
        runQueuedWork(context, "video_progress_tracking")
        assertEquals(
            listOf("/events/video_progress?client_id=client-1&cli_ubid=c4&uclid=u4&video_view_sec=3.0&video_duration_sec=10.0"),
            server.requestsTo("/events/")
        )
    }

    @Test
    fun omidFinishWorkSucceedsWithoutSending() {
        // Both the work succeeding and the server staying empty are checked.
        tracker.trackOmidFinish("s1", "u5", "c5")
        runQueuedWork(context, "omid_finish_tracking")
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states("omid_finish_tracking"))
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun failedRegistrationsAreRetriedUntilMaxRetries() {
        // Every non-media path now answers 500, the third-party URLs included.
        server.status = 500
        tracker.trackImpression("u6", "c6", 1, thirdParty("/3p/impression"))
        tracker.trackAdClick("u6", "c6", thirdParty("/3p/click"))
        tracker.trackVideoAction("u7", "c7", VideoActionType.UNMUTE, 1f)
        runQueuedWork(context, "impression_tracking")
        runQueuedWork(context, "ad_click_tracking")
        runQueuedWork(context, "video_action_tracking")
        // max_retries is 3: attempts 0, 1 and 2 each ask the host once, then the worker gives up.
        assertEquals(3, server.requestsTo("/events/impression").size)
        assertEquals(3, server.requestsTo("/events/click").size)
        assertEquals(3, server.requestsTo("/events/video_action").size)
        // One impression call leaves three FAILED works under its tag, so each attempt is its own
        // work, which runQueuedWork picks up as it is queued.
        assertEquals(List(3) { WorkInfo.State.FAILED }, states("impression_tracking"))
        // The third-party trackers fire once, on the first attempt, not again on each retry.
        assertEquals(listOf("/3p/click", "/3p/impression"), server.requestsTo("/3p/").sorted())
    }

    @Test
    fun clickWithoutUclidFailsWithoutRetry() = runBlocking {
        // The worker runs outside WorkManager, with input that has a cli_ubid and host but no
        // uclid.
        val worker = TestListenableWorkerBuilder<AdClickTrackingWorker>(context)
            .setInputData(Data.Builder().putString("cli_ubid", "c8").putString("eventTrackingHost", server.url).build())
            .build()
        // runBlocking lets the test call doWork directly and wait for its result.
        val result = worker.doWork()
        // A plain failure carrying the error text is expected, not a retry.
        assertEquals(ListenableWorker.Result.failure(Data.Builder().putString("error", "Invalid ad click data").build()), result)
        // Nothing is queued because the worker was never given to WorkManager.
        assertTrue(states("ad_click_tracking").isEmpty())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun withoutWorkManagerTheDelegateReportsDirectly() {
        // Removes the WorkManager that setUp installed, so create finds none.
        WorkManagerImpl.setDelegate(null)
        val direct = WorkManagerTracker.create(context, CoroutineScope(Dispatchers.IO), config)
        direct.trackImpression("u9", "c9", 1, thirdParty("/3p/direct"))
        direct.trackAdClick("u9", "c9")
        // Three requests are expected: two events and one third-party call; the events arrive in
        // no fixed order, hence the set comparison.
        idleUntil { server.requests.size == 3 }
        assertEquals(
            setOf("/events/impression?client_id=client-1&cli_ubid=c9&uclid=u9&position=1", "/events/click?client_id=client-1&cli_ubid=c9&uclid=u9"),
            server.requestsTo("/events/").toSet()
        )
        assertEquals(listOf("/3p/direct"), server.requestsTo("/3p/"))
    }
}
