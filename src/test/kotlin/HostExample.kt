/*
 * Drives SessionTracker through a Robolectric process lifecycle and checks the uploads that a
 * local TelemetryServer receives. Before each test, setUp points NetworkRequestWorker at that
 * server, fixes the app version and installs the test WorkManager, so work enqueued later runs
 * against it. Bodies come from the server's queue in arrival order, so each test reads events in
 * the order they were uploaded. The server is stopped after every test.
 */
import ai.brivenix.unity.stubs.TelemetryServer
import ai.brivenix.unity.telemetry.NetworkRequestWorker
import ai.brivenix.unity.telemetry.SessionTracker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Plays the Unity host: starts a session, sends the app to the background and back. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TelemetryServer()

    @Before
    fun setUp() {
        NetworkRequestWorker.endpoint = server.url
        // Gives app_version a known value for the session.started match.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.4.2"
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Blocks up to ten seconds for the next body; a timeout returns null, which the !! turns into
     * a test failure.
     */
    private fun received() = server.bodies.poll(10, TimeUnit.SECONDS)!!.also(::println)

    private fun start(): String {
        SessionTracker.initialize(app)
        return received()
    }

    @Test
    fun session() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Resumed before initialize, so dropping to CREATED later yields session.stopped and
        // returning to RESUMED yields session.resumed.
        lifecycle.currentState = Lifecycle.State.RESUMED
        val started = start()
        lifecycle.currentState = Lifecycle.State.CREATED
        val stopped = received()
        lifecycle.currentState = Lifecycle.State.RESUMED
        val resumed = received()
        assertTrue(started, Regex("""^\[\{"event":"session.started","timestamp":\d+,"data":\{"first_open":"true","app_bundle_id":"${app.packageName}","app_version":"1.4.2","ad_id":"0{8}-0{4}-0{4}-0{4}-0{12}","is_lat":"true","os":"android",.*"device_type":"phone",.*}}]$""").matches(started))
        assertTrue(stopped, Regex("""^\[\{"event":"session.stopped",.*"data":\{"active_duration_ms":\d+}}]$""").matches(stopped))
        assertTrue(resumed, Regex("""^\[\{"event":"session.resumed",.*"data":\{"inactive_duration_ms":\d+}}]$""").matches(resumed))
        // Checks that no extra event follows within one second.
        assertNull(server.bodies.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun laterStartReportsRepeatOpenAndDeviceType() {
        // The test expects the "large" qualifier to report tablet and "television" to report tv,
        // and expects the second start to report first_open false.
        RuntimeEnvironment.setQualifiers("large")
        val first = start()
        assertTrue(first, first.contains(""""first_open":"true",""") && first.contains(""""device_type":"tablet","""))
        RuntimeEnvironment.setQualifiers("television")
        val second = start()
        assertTrue(second, second.contains(""""first_open":"false","""))
        assertTrue(second, second.contains(""""device_type":"tv","""))
    }

    @Test
    fun refusedUploadIsLeftForRetry() {
        server.status = 500
        start()
        val workManager = WorkManager.getInstance(app)
        fun upload() = workManager.getWorkInfosByTag(NetworkRequestWorker::class.java.name).get().single()
        var info = upload()
        for (attempt in 1..100) {
            // Polls up to 100 times, 50 ms apart, until the upload finishes or returns to ENQUEUED
            // after running once.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) break
            Thread.sleep(50)
            info = upload()
        }
        // ENQUEUED with one attempt shows that the 500 answer led to a retry, not a finished
        // failure.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
    }
}
