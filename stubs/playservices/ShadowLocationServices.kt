// Stand-in for the Play services app on the device (a host, see README): the fused provider and the
// location settings check, computed from the device's LocationManager.
package stubs.playservices

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            playServicesClient("getCurrentLocation") { args ->
                currentLocation(activity, args[0] as CurrentLocationRequest, args[1] as CancellationToken)
            }

        @JvmStatic
        @Implementation
        fun getSettingsClient(activity: Activity): SettingsClient =
            playServicesClient("checkLocationSettings") { checkLocationSettings(activity) }

        // The next fix from gps (fine granularity) or network within the request's duration, as
        // provider "fused"; null when none came. Cancelling the token stops the platform request.
        private fun currentLocation(
            activity: Activity,
            request: CurrentLocationRequest,
            token: CancellationToken,
        ): Task<Location?> {
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val provider = if (request.granularity == Granularity.GRANULARITY_FINE)
                LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            val source = TaskCompletionSource<Location?>()
            lateinit var listener: LocationListener
            fun finish(fix: Location?) {
                manager.removeUpdates(listener)
                source.trySetResult(fix?.let { Location(it).apply { setProvider("fused") } })
            }
            listener = LocationListener { finish(it) }
            token.onCanceledRequested { manager.removeUpdates(listener) }
            Handler(Looper.getMainLooper()).postDelayed({ finish(null) }, request.durationMillis)
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            return source.task
        }

        // Satisfied when location is on and gps enabled; a device with gps gets the system dialog
        // to turn them on, one without gps cannot satisfy the settings.
        private fun checkLocationSettings(activity: Activity): Task<LocationSettingsResponse> {
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps = LocationManager.GPS_PROVIDER
            val network = LocationManager.NETWORK_PROVIDER
            return when {
                manager.isLocationEnabled && manager.isProviderEnabled(gps) -> Tasks.forResult(
                    LocationSettingsResponse(
                        LocationSettingsResult(
                            Status.RESULT_SUCCESS,
                            LocationSettingsStates(true, manager.isProviderEnabled(network), false,
                                true, network in manager.allProviders, false),
                        )
                    )
                )
                gps in manager.allProviders -> Tasks.forException(
                    ResolvableApiException(
                        Status(
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                            "Location settings are not satisfied.",
                            PendingIntent.getActivity(activity, 0,
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                PendingIntent.FLAG_IMMUTABLE),
                        )
                    )
                )
                else -> Tasks.forException(
                    ApiException(Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE))
                )
            }
        }
    }
}
