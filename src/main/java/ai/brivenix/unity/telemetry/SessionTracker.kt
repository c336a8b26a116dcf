/*
 * Tracks app sessions from process lifecycle callbacks and publishes them to EventStream.
 * initialize must run first: it gives EventStream the application context and registers this
 * object as a process lifecycle observer. On an IO coroutine it then publishes a session.started
 * event with the ad id, a first-open flag, the app version and device fields. onStop and onResume
 * then publish stopped and resumed events, whose durations come from the shared resumeTime and
 * stopTime timestamps.
 */
package ai.brivenix.unity.telemetry

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SessionTracker: DefaultLifecycleObserver {

    lateinit var appVersion: String
    private var hasStopped = false
    private var stopTime = 0L
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Set when the object is first loaded, so the first active duration counts from then.
     */
    private var resumeTime = System.currentTimeMillis()
    fun initialize(context: Context) {
        EventStream.context = context.applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        scope.launch {
            createSessionStartedEvent(context)
        }
    }
    private fun createSessionStartedEvent(context: Context) {
        scope.launch {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val firstOpen = resolveFirstOpen(context)
            EventStream.publish(
                "session.started",
                """{"first_open":"$firstOpen","app_bundle_id":"${context.packageName}","app_version":"${resolveAppVersion(context)}","ad_id":"${info.id}","is_lat":"${info.isLimitAdTrackingEnabled}","os":"android","os_version":"${Build.VERSION.RELEASE}","api_level":"${Build.VERSION.SDK_INT}","device":"${Build.DEVICE}","device_type":"${resolveDeviceType(context)}","device_manufacturer":"${Build.MANUFACTURER}"}"""
            )
        }
    }
    /**
     * Returns true only while the flag key is absent, then writes it so later calls return false;
     * only the key's presence matters, not the stored 1.
     */
    private fun resolveFirstOpen(context: Context): Boolean {
        val pref = context.getSharedPreferences("ai.brivenix.unity", Context.MODE_PRIVATE)
        val hasOpened = pref.contains("ai.brivenix.is_first_open")
        return when (hasOpened) {
            true -> false
            else -> {
                pref.edit().putInt("ai.brivenix.is_first_open", 1).apply()
                true
            }
        }
    }
    private fun resolveAppVersion(context: Context): String {
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        appVersion = packageInfo.versionName!!
        return appVersion
    }
    
    // Returns "phone", "tablet", "tv" or "unknown" based on UI mode and screen size
    private fun resolveDeviceType(context: Context): String {
        val config = context.resources.configuration

        if ((config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv"
        }

        // Only the masked size class counts; an undefined or unlisted size falls through to
        // unknown.
        return when (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL,
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "phone"

            Configuration.SCREENLAYOUT_SIZE_LARGE,
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "tablet"

            else -> "unknown"
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // The first resume after process start follows no stop, so it publishes nothing; after any
        // stop, every resume reports the gap.
        if (!hasStopped) {
            return
        }
        resumeTime = System.currentTimeMillis()
        // Example: a stop at 10000 ms and a resume at 13500 ms give inactive_duration_ms 3500.
        EventStream.publish(
            "session.resumed",
            """{"inactive_duration_ms":${resumeTime - stopTime}}"""
        )
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        hasStopped = true
        // Active time runs from the last resume, or from object load, to now; for example, a
        // resume at 2000 and a stop at 9000 give 7000.
        stopTime = System.currentTimeMillis()
        EventStream.publish(
            "session.stopped",
            """{"active_duration_ms":${stopTime - resumeTime}}"""
        )
    }
}
