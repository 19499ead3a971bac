package com.alvivex.fusion

import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

object FreshLocationHelper {

    /**
     * Pokušava dohvatiti svježu lokaciju:
     * 0. Provjeri Rolling Buffer.
     * 1. Koristi FusedLocationProviderClient.lastLocation -> provjeri ispravnost.
     * 2. Ako je starija od cutoff ili je null -> svježe skeniranje s timeoutom od 5000ms -> provjeri ispravnost.
     * 3. Ako sve ne uspije -> vraća null.
     */
    suspend fun getFreshCurrentLocation(
        context: Context,
        maxAgeMs: Long = 300_000L // 5 minuta cutoff window
    ): Location? {
        val fusedClient = LocationServices.getFusedLocationProviderClient(context)

        // 0. Pokušaj preko Rolling Bufferja (trenutno zaustavljanje)
        val bufferedStop = ParkingStateMachine.rollingBuffer.getFreshStopLocation(maxAgeMs)
        // A buffered stop wins over every other source and skips isLocationValid; its Location
        // carries no accuracy or speed.
        if (bufferedStop != null) {
            return Location("buffer").apply {
                latitude = bufferedStop.latitude
                longitude = bufferedStop.longitude
                time = bufferedStop.timestamp
            }
        }

        // 1. Provjeri sistemsku zadnju poznatu lokaciju
        val lastLoc = try {
            fusedClient.lastLocation.await()
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            null
        }
        
        if (lastLoc != null && isLocationValid(lastLoc, maxAgeMs)) {
            return lastLoc
        }

        // Inicijaliziraj jedan cancellationTokenSource za trajanje ovog skeniranja
        val cancelTokenSource = CancellationTokenSource()

        // 2. Svježe skeniranje s ograničenjem od 5 sekundi
        val currentLoc = try {
            // On timeout this yields null rather than throwing; the token is cancelled afterwards,
            // so the underlying request stops.
            withTimeoutOrNull(5000L) {
                fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancelTokenSource.token).await()
            }
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            null
        } finally {
            cancelTokenSource.cancel()
        }

        // getCurrentLocation can return an older cached fix, so it is checked against maxAgeMs
        // too.
        if (currentLoc != null && isLocationValid(currentLoc, maxAgeMs)) {
            return currentLoc
        }

        // Nijedan izvor nije dao valjanu lokaciju
        return null
    }

    /**
     * Centralizirani validator ispravnosti lokacije
     */
    private fun isLocationValid(loc: Location, maxAgeMs: Long): Boolean {
        // Exactly 0,0 is treated as an unset fix rather than a real position.
        if (loc.latitude == 0.0 && loc.longitude == 0.0) return false
        val now = System.currentTimeMillis()
        // A missing timestamp counts as "now", so such a fix always passes the age check; with
        // maxAgeMs 300000 a fix 299 s old passes, 300 s fails.
        val locTime = if (loc.time > 0) loc.time else now
        return (now - locTime) < maxAgeMs
    }
}
