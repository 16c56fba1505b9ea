package app.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.playservices.ShadowGmsBarcodeScanning
import stubs.playservices.ShadowGoogleApiAvailability

// The start: the device as a user has it (location permission granted, Play services installed, a
// gps fix arriving, a QR code before the camera), MainActivity started, then the Dart side's calls
// on "app/location", each printed with its reply.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager)
            .installPackage(PackageInfo().apply { packageName = ShadowGoogleApiAvailability.PACKAGE })
        if (System.getProperty(ShadowGmsBarcodeScanning.PICTURE) == null)
            System.setProperty(ShadowGmsBarcodeScanning.PICTURE, "src/test/resources/qr.png")
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

        fun send(method: String, arguments: Any? = null) {
            println("-> $method ${arguments ?: ""}")
            messenger.send("app/location", MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = println("<- $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("<- error $errorCode: $errorMessage")
                override fun notImplemented() = println("<- notImplemented")
            })
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        }

        // The gps fix arrives 1.5 s after the read starts.
        Handler(Looper.getMainLooper()).postDelayed({
            manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.8584; longitude = 2.2945; accuracy = 4.5f
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }, 1_500)
        send("readPositionOnce", mapOf("timeoutMs" to 10_000))
        send("locationAccess")
        send("ensurePreciseLocation")
        println("(the user turns gps off)")
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        send("ensurePreciseLocation")
        val dialog = shadowOf(activity).nextStartedActivityForResult
        println("(the dialog ${dialog.intent.action} is shown; the user turns gps on and taps OK)")
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        send("openLocationSettings")
        send("scanQr")
    }
}
