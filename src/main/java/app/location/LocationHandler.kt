package app.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.atomic.AtomicBoolean

// Handles the location MethodChannel:
//  - readPositionOnce: a single positioning read. With Google Play services available it first
//    asks the fused provider (3/4 of timeoutMs) and falls back to the platform LocationManager
//    providers ("fused" on API 31+ when present, "gps" with fine permission, then "network")
//    under the same overall deadline. A fix is returned as lat/lng, accuracy (null when absent),
//    positionAgeMs, mocked, precise (fine permission granted) and provider.
//  - locationAccess: { fine, coarse, servicesEnabled }.
//  - ensurePreciseLocation: checks the high-accuracy location settings and, when Play services
//    offers a resolution, shows the system dialog; replies "OK", "RESOLVED", "DECLINED" or
//    "UNAVAILABLE".
//  - openLocationSettings: opens the system location settings; replies whether that worked.
//  - scanQr: scans a single QR code with the Google code scanner.
class LocationHandler(private val activity: ComponentActivity) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "readPositionOnce" -> {
                // Example: a missing argument gives 20000 ms, 2000 becomes 5000 and 90000 becomes
                // 60000. Every later share of the budget is derived from this clamped value.
                val timeoutMs = (call.argument<Number>("timeoutMs")?.toLong() ?: 20_000L)
                    .coerceIn(5_000L, 60_000L)
                readPosition(timeoutMs, result)
            }
            "locationAccess" -> result.success(getLocationAccessStatus())
            "ensurePreciseLocation" -> requestPreciseLocation(result)
            "openLocationSettings" -> try {
                // A failure to start the settings screen is reported as false rather than as an
                // error.
                openLocationSettings()
                result.success(true)
            } catch (ignored: Exception) {
                result.success(false)
            }
            "scanQr" -> scanQrCode(result)
            else -> result.notImplemented()
        }
    }

    private fun readPosition(timeoutMs: Long, result: Result) {
        val hasFine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val hasCoarse = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!hasFine && !hasCoarse) {
            result.error("PERMISSION_DENIED", "Location permission has not been granted.", null)
            return
        }
        val manager = getLocationManager()
        if (!isLocationServicesEnabled(manager)) {
            result.error("SERVICES_OFF", "Location is turned off on this device.", null)
            return
        }
        val providers = getAvailableProviders(manager, hasFine)
        if (providers.isEmpty()) {
            result.error("UNAVAILABLE", "No location provider is available.", null)
            return
        }

        // One flag is shared by the fused callback, every provider callback and every watchdog.
        // Without it the first of them to finish and any later one would both answer the same
        // Result, and a Result must be answered only once.
        val replied = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        // timeoutMs is the total budget: the fallback chain runs under one shared deadline so it
        // cannot stack timeouts past it.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs

        fun replyOnce(fix: Map<String, Any?>?) {
            if (!replied.compareAndSet(false, true)) return
            if (fix == null) {
                // No fix within the budget.
                result.error("TIMEOUT", "The device could not determine its location in time.", null)
            } else {
                result.success(fix)
            }
        }

        // Builds the reply map for a fix.
        fun fixToMap(location: Location): Map<String, Any?> {
            return buildMap {
                put("lat", location.latitude)
                put("lng", location.longitude)
                put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else null)
                // Age comes from the elapsed-realtime clock, which wall-clock changes do not
                // shift. For example, 2_500_000_000 ns old gives 2500. A negative difference is
                // clamped to 0.
                put("positionAgeMs",
                    ((SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L)
                        .coerceAtLeast(0L))
                // isMock exists from API 31; older versions only have isFromMockProvider.
                put("mocked",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock
                    else location.isFromMockProvider)
                put("precise", hasFine)
                // location.provider may be null, and that is sent as an empty string.
                put("provider", location.provider ?: "")
            }
        }

        // Fallback chain under the shared deadline: one single-update attempt per provider in
        // order; every attempt but the last is capped at half the total budget so the providers
        // after it still get a turn.
        fun tryProviders(index: Int) {
            // A reply can arrive while a fallback step is pending, so the chain stops here instead
            // of starting another provider.
            if (replied.get()) return
            val remainingMs = deadline - SystemClock.elapsedRealtime()
            // Running out of providers and running out of time both end in the TIMEOUT error.
            if (index >= providers.size || remainingMs <= 0) {
                replyOnce(null)
                return
            }
            // Example with no Play services, 20000 ms and three providers: the first gets
            // min(20000, 10000) = 10000 ms. The second gets min(remaining, 10000). The last gets
            // whatever remains before the deadline.
            requestCurrentLocation(manager, providers[index],
                if (index == providers.size - 1) remainingMs
                else minOf(remainingMs, timeoutMs / 2), handler) { location ->
                if (location != null) replyOnce(fixToMap(location)) else tryProviders(index + 1)
            }
        }

        if (isPlayServicesAvailable()) {
            // Fused first with 3/4 of the budget; no fix falls through to the platform providers.
            requestFusedLocation(hasFine, timeoutMs * 3 / 4, handler) { fused ->
                if (fused != null) replyOnce(fixToMap(fused)) else tryProviders(0)
            }
        } else {
            // No Google Play services: go straight to the platform providers.
            tryProviders(0)
        }
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED

    // Reports permission and location-services state without showing any system dialog.
    private fun getLocationAccessStatus(): Map<String, Any?> {
        val manager = getLocationManager()
        return mapOf(
            "fine" to hasPermission(Manifest.permission.ACCESS_FINE_LOCATION),
            "coarse" to hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION),
            "servicesEnabled" to isLocationServicesEnabled(manager),
        )
    }

    private fun getLocationManager(): LocationManager =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Providers to try, in order: "fused" (API 31+, when the device has it), "gps" only with
    // fine permission, then "network".
    private fun getAvailableProviders(manager: LocationManager, hasFine: Boolean): List<String> =
        buildList {
            // FUSED_PROVIDER is only defined from API 31, and not every device has it. It is tried
            // first so a combined fix is preferred over raw GPS.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && LocationManager.FUSED_PROVIDER in manager.allProviders)
                add(LocationManager.FUSED_PROVIDER)
            // The gps provider is skipped entirely without fine permission, because coarse-only
            // apps cannot use it.
            if (hasFine && isProviderEnabled(manager, LocationManager.GPS_PROVIDER))
                add(LocationManager.GPS_PROVIDER)
            if (isProviderEnabled(manager, LocationManager.NETWORK_PROVIDER))
                add(LocationManager.NETWORK_PROVIDER)
        }

    private fun isProviderEnabled(manager: LocationManager, provider: String): Boolean =
        try {
            manager.isProviderEnabled(provider)
        } catch (ignored: Exception) {
            false
        }

    // Single-update attempt; calls `done` with null if the location framework throws, the current-location
    // read fails, or the fallback timeout fires first. The timeout path stops system location work where
    // Android exposes a cancellation signal/single-update cancellation hook.
    private fun requestCurrentLocation(
        manager: LocationManager,
        provider: String,
        timeoutMs: Long,
        handler: Handler,
        done: (Location?) -> Unit,
    ) {
        val completed = AtomicBoolean(false)
        // The watchdog, the platform callback and the exception handlers can each call this. Only
        // the first call reaches `done`, so the fallback chain advances exactly once per provider.
        fun deliver(location: Location?) {
            if (completed.compareAndSet(false, true)) done(location)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val signal = CancellationSignal()
                handler.postDelayed({
                    if (!completed.get()) {
                        signal.cancel()
                        deliver(null)
                    }
                }, timeoutMs)
                // Interval 0 together with the duration asks for one fix bounded by the same
                // budget the watchdog enforces.
                manager.getCurrentLocation(
                    provider,
                    LocationRequest.Builder(0L)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        // The request duration must be at least 1 ms.
                        .setDurationMillis(timeoutMs.coerceAtLeast(1L))
                        .build(),
                    signal,
                    ContextCompat.getMainExecutor(activity),
                ) { deliver(it) }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val signal = CancellationSignal()
                // API 30's getCurrentLocation takes no duration, so this watchdog is the only time
                // limit. deliver(null) after an earlier success is ignored by the completed flag.
                handler.postDelayed({
                    if (!completed.get()) signal.cancel()
                    deliver(null)
                }, timeoutMs)
                manager.getCurrentLocation(
                    provider, signal, ContextCompat.getMainExecutor(activity)
                ) { location -> deliver(location) }
            } else {
                @Suppress("DEPRECATION")
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Updates are removed before delivering so the listener does not keep
                        // receiving fixes after the first one.
                        manager.removeUpdates(this)
                        deliver(location)
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                // Removing the listener on timeout stops the single update; otherwise it could
                // still fire later and keep the provider active.
                handler.postDelayed({
                    if (!completed.get()) manager.removeUpdates(listener)
                    deliver(null)
                }, timeoutMs)
                // Callbacks arrive on the main looper, the same thread as the watchdog handler.
                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
        } catch (ignored: SecurityException) {
            // Permission revoked between the check and the request.
            deliver(null)
        } catch (ignored: IllegalArgumentException) {
            // The provider or the request was rejected.
            deliver(null)
        }
    }

    // Whether Google Play services (and with it the fused provider) is usable on this device.
    private fun isPlayServicesAvailable(): Boolean =
        try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) ==
                ConnectionResult.SUCCESS
        } catch (ignored: Exception) {
            false
        }

    // Same single-shot + timeout contract as requestCurrentLocation, backed by the Play-services
    // fused provider: high-accuracy priority, fine granularity only with precise permission, and
    // maxAge 0 so no cached fix is returned. The watchdog fires 250 ms after the request's own
    // duration; any outcome cancels the token.
    private fun requestFusedLocation(
        precise: Boolean,
        timeoutMs: Long,
        handler: Handler,
        done: (Location?) -> Unit,
    ) {
        val completed = AtomicBoolean(false)
        val cancellationTokenSource = CancellationTokenSource()
        fun deliver(location: Location?) {
            if (completed.compareAndSet(false, true)) {
                // Cancelling the token on every outcome stops the fused request once the watchdog
                // or a failure has already answered.
                cancellationTokenSource.cancel()
                done(location)
            }
        }
        try {
            val currentLocationRequest = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(timeoutMs.coerceAtLeast(1L))
                .setMaxUpdateAgeMillis(0L)
                .setGranularity(if (precise) Granularity.GRANULARITY_FINE
                    else Granularity.GRANULARITY_PERMISSION_LEVEL)
                .build()
            // The extra 250 ms lets the request's own duration expire and resolve the task first.
            // The watchdog only covers a task that never completes.
            handler.postDelayed({
                deliver(null)
            }, timeoutMs + 250L)
            LocationServices.getFusedLocationProviderClient(activity)
                .getCurrentLocation(currentLocationRequest, cancellationTokenSource.token)
                .addOnSuccessListener { location -> deliver(location) }
                .addOnFailureListener { deliver(null) }
                .addOnCanceledListener { deliver(null) }
        } catch (ignored: Exception) {
            // Deliver null so the caller's chain continues.
            deliver(null)
        }
    }

    // Location services on/off, which is separate from the app's permission grant.
    private fun isLocationServicesEnabled(manager: LocationManager): Boolean =
        try {
            // isLocationEnabled exists from API 28. Earlier versions count location as on when
            // either gps or network is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                manager.isLocationEnabled
            } else {
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (ignored: Exception) {
            // Fail closed: an error counts as services off.
            false
        }

    // Sends the OS to its Settings screen so the user can enable location services.
    private fun openLocationSettings() {
        activity.startActivity(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // Checks the high-accuracy location settings; when Play services can resolve a mismatch, the
    // system dialog is shown through a one-shot activity result launcher.
    private fun requestPreciseLocation(result: Result) {
        // Replies at most once.
        val replied = AtomicBoolean(false)
        fun replyOnce(value: String) {
            if (replied.compareAndSet(false, true)) result.success(value)
        }
        if (!isPlayServicesAvailable()) {
            replyOnce("UNAVAILABLE")
            return
        }
        try {
            val settingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(
                    com.google.android.gms.location.LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L).build(),
                )
                .setAlwaysShow(true)
                .build()
            LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener { replyOnce("OK") }
                .addOnFailureListener { error ->
                    if (error is ResolvableApiException) {
                        // The settings can be fixed through the system dialog.
                        try {
                            // The launcher is declared before registration because the result
                            // callback needs it to unregister itself. It is assigned right after
                            // register returns.
                            var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
                            launcher = activity.activityResultRegistry
                                .register(
                                    "workplace-precise-${SystemClock.elapsedRealtime()}",
                                    ActivityResultContracts.StartIntentSenderForResult(),
                                ) { resolutionResult -> onResolutionResult(launcher, ::replyOnce, resolutionResult) }
                            // The ResolvableApiException carries the pending intent for the system
                            // dialog. The reply then comes from onResolutionResult, not from this
                            // listener.
                            launcher.launch(IntentSenderRequest.Builder(error.resolution).build())
                        } catch (ignored: Exception) {
                            // If registration or launch throws, the caller still gets a single
                            // UNAVAILABLE reply.
                            replyOnce("UNAVAILABLE")
                        }
                    } else {
                        // No resolution available.
                        replyOnce("UNAVAILABLE")
                    }
                }
        } catch (ignored: Exception) {
            replyOnce("UNAVAILABLE")
        }
    }

    // Result of the system settings dialog: unregisters the one-shot launcher, then replies
    // "RESOLVED" for RESULT_OK and "DECLINED" otherwise.
    private fun onResolutionResult(
        launcher: ActivityResultLauncher<IntentSenderRequest>?,
        replyOnce: (String) -> Unit,
        resolutionResult: ActivityResult,
    ) {
        // Unregistering releases the per-request key so repeated calls do not accumulate registry
        // entries.
        launcher?.unregister()
        replyOnce(
            if (resolutionResult.resultCode == Activity.RESULT_OK) "RESOLVED"
            else "DECLINED",
        )
    }

    // Launches the Google code scanner for a single QR code and replies with its status and text.
    private fun scanQrCode(result: Result) {
        val replied = AtomicBoolean(false)
        fun replyOnce(value: Map<String, Any?>) {
            if (replied.compareAndSet(false, true)) result.success(value)
        }
        try {
            val options = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build()
            GmsBarcodeScanning.getClient(activity, options)
                .startScan()
                .addOnSuccessListener { barcode ->
                    replyOnce(mapOf("status" to "OK", "text" to (barcode.rawValue ?: "")))
                }
                .addOnCanceledListener { replyOnce(mapOf("status" to "CANCELLED")) }
                .addOnFailureListener { error ->
                    replyOnce(
                        mapOf(
                            "status" to "UNAVAILABLE",
                            "message" to (error.message ?: ""),
                        )
                    )
                }
        } catch (error: Exception) {
            replyOnce(
                mapOf(
                    "status" to "UNAVAILABLE",
                    "message" to (error.message ?: ""),
                )
            )
        }
    }

}
