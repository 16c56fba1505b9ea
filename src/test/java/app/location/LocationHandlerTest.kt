package app.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.playservices.ShadowGmsBarcodeScanning
import stubs.playservices.ShadowGoogleApiAvailability

// Plays the Dart side on MainActivity's "app/location" channel, with Robolectric as the device.
@RunWith(RobolectricTestRunner::class)
class LocationHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private lateinit var activity: MainActivity

    private fun start(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun installPlayServices() = shadowOf(app.packageManager)
        .installPackage(PackageInfo().apply { packageName = ShadowGoogleApiAvailability.PACKAGE })

    // Sends one call and runs what is due now; the replies arrive in the returned list.
    private fun call(method: String, arguments: Any? = null): List<Any?> {
        val replies = mutableListOf<Any?>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
            "app/location", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { replies += result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    replies += errorCode
                }
                override fun notImplemented() { replies += "notImplemented" }
            },
        )
        idle(0)
        return replies
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    // A fix 2.5 s old arriving from the provider.
    private fun arrive(provider: String) {
        manager.simulateLocation(Location(provider).apply {
            latitude = 52.5; longitude = 13.4; accuracy = 8f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - 2_500_000_000L
        })
        idle(0)
    }

    private fun assertTimesOutAfter(ms: Long, replies: List<Any?>) {
        idle(ms - 1)
        assertEquals(listOf<Any?>(), replies)
        idle(1)
        assertEquals(listOf("TIMEOUT"), replies)
    }

    private fun fix(provider: String, precise: Boolean) = mapOf("lat" to 52.5, "lng" to 13.4,
        "accuracy" to 8.0, "positionAgeMs" to 2500L, "mocked" to false, "precise" to precise,
        "provider" to provider)

    @Test
    fun readPositionOnceAnswersWithTheGpsFix() {
        start(Manifest.permission.ACCESS_FINE_LOCATION)
        val replies = call("readPositionOnce")
        assertEquals(listOf<Any?>(), replies)
        arrive("gps")
        assertEquals(listOf(fix("gps", true)), replies)
    }

    @Test
    fun readPositionOnceRefusesWithoutPermissionServicesOrProvider() {
        start()
        assertEquals(listOf("PERMISSION_DENIED"), call("readPositionOnce"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setLocationEnabled(false)
        assertEquals(listOf("SERVICES_OFF"), call("readPositionOnce"))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(listOf("UNAVAILABLE"), call("readPositionOnce"))
    }

    @Test
    fun coarseOnlyReadSkipsGps() {
        start(Manifest.permission.ACCESS_COARSE_LOCATION)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val replies = call("readPositionOnce")
        arrive("gps")
        assertEquals(listOf<Any?>(), replies)
        arrive("network")
        assertEquals(listOf(fix("network", false)), replies)
    }

    @Test
    fun readPositionOnceFallsBackToTheNextProviderUnderOneDeadline() {
        start(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertTimesOutAfter(20_000, call("readPositionOnce"))
        // gps has half the budget, then network the rest.
        val replies = call("readPositionOnce")
        idle(10_000)
        arrive("network")
        assertEquals(listOf(fix("network", true)), replies)
    }

    @Test
    fun readPositionOnceClampsItsTimeout() {
        // Fused then gps under one deadline; the platform alone caps each attempt at 30 s.
        installPlayServices()
        start(Manifest.permission.ACCESS_FINE_LOCATION)
        for ((timeoutMs, budget) in listOf(null to 20_000L, 2_000 to 5_000L, 90_000 to 60_000L)) {
            assertTimesOutAfter(budget, call("readPositionOnce", mapOf("timeoutMs" to timeoutMs)))
        }
    }

    @Test
    fun readPositionOnceGoesThroughFusedFirst() {
        installPlayServices()
        start(Manifest.permission.ACCESS_FINE_LOCATION)
        val replies = call("readPositionOnce")
        arrive("gps")
        assertEquals(listOf(fix("fused", true)), replies)
    }

    @Test
    fun fusedWithoutAFixFallsThroughToThePlatform() {
        installPlayServices()
        start(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fused has 3/4 of the budget, then gps the rest.
        val replies = call("readPositionOnce")
        idle(15_000)
        assertEquals(listOf<Any?>(), replies)
        arrive("gps")
        assertEquals(listOf(fix("gps", true)), replies)
    }

    @Test
    fun locationAccessReportsPermissionsAndServices() {
        start(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(listOf(mapOf("fine" to false, "coarse" to true, "servicesEnabled" to true)),
            call("locationAccess"))
        manager.setLocationEnabled(false)
        assertEquals(false, (call("locationAccess")[0] as Map<*, *>)["servicesEnabled"])
    }

    @Test
    fun ensurePreciseLocationChecksTheSettingsAndShowsTheDialog() {
        installPlayServices()
        start(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(listOf("OK"), call("ensurePreciseLocation"))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        for ((resultCode, answer) in listOf(Activity.RESULT_OK to "RESOLVED",
                Activity.RESULT_CANCELED to "DECLINED")) {
            val replies = call("ensurePreciseLocation")
            val dialog = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, dialog.intent.action)
            shadowOf(activity).receiveResult(dialog.intent, resultCode, null)
            idle(0)
            assertEquals(listOf(answer), replies)
        }
    }

    @Test
    fun ensurePreciseLocationIsUnavailableWithoutPlayServicesOrAResolution() {
        start(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(listOf("UNAVAILABLE"), call("ensurePreciseLocation"))
        installPlayServices()
        manager.removeProvider(LocationManager.GPS_PROVIDER)
        assertEquals(listOf("UNAVAILABLE"), call("ensurePreciseLocation"))
    }

    @Test
    fun openLocationSettingsTellsWhetherTheScreenStarted() {
        start()
        assertEquals(listOf(true), call("openLocationSettings"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        assertEquals(listOf(false), call("openLocationSettings"))
    }

    @Test
    fun scanQrAnswersWithTheCodeACancelOrTheFailure() {
        start()
        try {
            System.setProperty(ShadowGmsBarcodeScanning.PICTURE, "src/test/resources/qr.png")
            assertEquals(listOf(mapOf("status" to "OK", "text" to "https://example.org/place/42")),
                call("scanQr"))
            System.setProperty(ShadowGmsBarcodeScanning.PICTURE, "missing.png")
            assertEquals(listOf(mapOf("status" to "UNAVAILABLE", "message" to "Can't read input file!")),
                call("scanQr"))
        } finally {
            System.clearProperty(ShadowGmsBarcodeScanning.PICTURE)
        }
        assertEquals(listOf(mapOf("status" to "CANCELLED")), call("scanQr"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        start()
        assertEquals(listOf("notImplemented"), call("readAltitude"))
    }
}
