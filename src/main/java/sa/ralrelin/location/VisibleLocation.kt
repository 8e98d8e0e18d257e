/*
 * Feeds platform location updates into the shared session. start registers this listener with the
 * GPS and network providers on the main looper. Each location is turned into a Fix and merged with
 * the current one through LocationSelection.accept, and stop unregisters the listener.
 * visibleLocationActive and serviceFailure report whether registration worked.
 */
package sa.ralrelin.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import sa.ralrelin.BuildConfig
import sa.ralrelin.DesertApp
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.Fix
import sa.ralrelin.domain.LocationSelection

class VisibleLocation(private val app: DesertApp) : LocationListener {
    private val manager = app.getSystemService(LocationManager::class.java)

    fun start() {
        if (
            app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location permission, start returns silently and leaves both flags
            // unchanged.
            return
        }
        try {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                if (provider in manager.allProviders) {
                    // Asks for updates about every 1500 ms with no minimum distance.
                    manager.requestLocationUpdates(
                        provider,
                        1500,
                        0f,
                        this,
                        Looper.getMainLooper(),
                    )
                }
            }
            app.session.visibleLocationActive.value = true
            app.session.telemetry { it.copy(serviceFailure = false) }
        } catch (_: Throwable) {
            app.session.telemetry { it.copy(serviceFailure = true) }
        }
    }

    fun stop() {
        manager.removeUpdates(this)
        app.session.visibleLocationActive.value = false
    }

    override fun onLocationChanged(location: Location) {
        // Mock locations are dropped except in debug builds.
        if (location.isFromMockProvider && !BuildConfig.DEBUG) return
        app.session.fix.value = LocationSelection.accept(
            app.session.fix.value,
            location.toFix(),
            System.currentTimeMillis(),
        )
    }
}

fun Location.toFix() = Fix(
    Coordinate(latitude, longitude),
    accuracy,
    time,
    if (hasBearing()) bearing else null,
    speed,
    if (hasAltitude()) altitude else null,
    System.currentTimeMillis() - ((SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1_000_000).coerceAtLeast(0L),
    elapsedRealtimeNanos / 1_000_000,
)
