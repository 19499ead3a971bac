/*
 * Turns a latitude/longitude pair into a short address string on the IO dispatcher, and falls back
 * to the coordinates themselves when the lookup fails or finds nothing. getAddressFromCoordinates
 * asks Geocoder for a single match and passes it to formatAddress, which prefers the street
 * followed by the house number.
 */
package com.alvivex.fusion

import android.content.Context
import android.location.Geocoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GeocodingHelper {
    suspend fun getAddressFromCoordinates(context: Context, latitude: Double, longitude: Double): String {
        return withContext(Dispatchers.IO) {
            // Locale.US keeps a dot as the decimal separator, so 48.1, 11.5 becomes "48.1000,
            // 11.5000".
            val fallback = String.format(Locale.US, "%.4f, %.4f", latitude, longitude)
            // Any exception thrown by Geocoder yields the fallback instead of propagating.
            runCatching {
                @Suppress("DEPRECATION")
                val geocoder = Geocoder(context, Locale.getDefault())
                val addresses = geocoder.getFromLocation(latitude, longitude, 1)
                if (!addresses.isNullOrEmpty()) {
                    formatAddress(addresses[0], fallback)
                } else {
                    fallback
                }
            }.getOrDefault(fallback)
        }
    }

    private fun formatAddress(address: android.location.Address, fallback: String): String {
        val street = address.thoroughfare ?: address.featureName
        val number = address.subThoroughfare
        
        return when {
            street != null && number != null -> "$street $number"
            street != null -> street
            else -> address.getAddressLine(0) ?: fallback
        }
    }
}
