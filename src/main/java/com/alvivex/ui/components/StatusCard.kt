/*
 * Renders a dark rounded card for a vehicle: a tinted car icon and its name, then either the last
 * parking record's place, how long ago it was parked and how far away it is, or a fallback message
 * when there is no record. StatusCard builds the layout and calls the two private helpers for the
 * time-and-distance line. Both helpers read string resources, so they must be called from
 * composition. The elapsed time is computed from the clock on each composition, so the text only
 * changes when the card recomposes.
 */
package com.alvivex.ui.components

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvivex.R
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import com.alvivex.ui.theme.SurfaceBorder
import com.alvivex.ui.theme.SurfaceDark
import com.alvivex.ui.theme.TextPrimary
import com.alvivex.ui.theme.TextSecondary
import java.util.Locale

/**
 * Card showing the current vehicle and, if available, its last parking record
 * with the time since parking and the distance from the current location.
 */
@Composable
fun StatusCard(
    vehicleType: VehicleType,
    vehicleName: String = vehicleType.displayName,
    lastParkingRecord: ParkingRecord?,
    currentLocation: Location?,
    modifier: Modifier = Modifier
) {
    // The Long is read as a packed ARGB value; the resulting color tints only the car icon.
    val vehicleColor = Color(vehicleType.primaryColorLong)

    // Background and border come before padding, so the 16.dp padding sits inside the border
    // rather than around it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SurfaceDark, RoundedCornerShape(16.dp))
            .border(1.dp, SurfaceBorder, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        // Vehicle Icon and Name
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.DirectionsCar,
                contentDescription = null,
                tint = vehicleColor
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = vehicleName,
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Last parking info
        if (lastParkingRecord != null) {
            // Address
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = null,
                    tint = TextSecondary
                )
                Spacer(modifier = Modifier.width(4.dp))
                // With a null address the coordinates are shown at four decimals with Locale.US,
                // so the separator stays a dot on any device, e.g. 48.85837 and 2.29448 become
                // "48.8584, 2.2945".
                Text(
                    text = lastParkingRecord.address ?: String.format(
                        Locale.US,
                        "%.4f, %.4f",
                        lastParkingRecord.latitude,
                        lastParkingRecord.longitude
                    ),
                    color = TextPrimary,
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Time and Distance
            Text(
                text = "${calculateTimeAgo(lastParkingRecord.timestamp)} \u2022 " +
                    calculateDistanceString(lastParkingRecord, currentLocation),
                color = TextSecondary,
                fontSize = 12.sp
            )
        } else {
            // Shown whenever lastParkingRecord is null; currentLocation is then not used.
            Text(
                text = stringResource(R.string.no_parking_record),
                color = TextSecondary,
                fontSize = 14.sp
            )
        }
    }
}

@Composable
@ReadOnlyComposable
private fun calculateTimeAgo(timestamp: Long): String {
    // Integer division truncates to whole minutes, so 59 seconds gives 0 and a timestamp in the
    // future gives a negative count; both fall into the "just now" branch.
    val minutes = (System.currentTimeMillis() - timestamp) / 60000L

    return when {
        minutes < 1 -> stringResource(R.string.time_just_now)
        minutes < 60 -> stringResource(R.string.time_mins_ago, minutes)
        // 1440 is minutes per day; 150 minutes shows 2 hours and 3000 minutes shows 2 days, both
        // truncated.
        minutes < 1440 -> stringResource(R.string.time_hours_ago, minutes / 60)
        else -> stringResource(R.string.time_days_ago, minutes / 1440)
    }
}

@Composable
private fun calculateDistanceString(record: ParkingRecord, currentLocation: Location?): String {
    // Without a current fix no distance can be computed, so a fixed unknown text is returned.
    if (currentLocation == null) {
        return stringResource(R.string.distance_unknown)
    }

    // distanceBetween writes its result into this array, and index 0 holds the distance in meters.
    val results = FloatArray(1)
    Location.distanceBetween(
        currentLocation.latitude,
        currentLocation.longitude,
        record.latitude,
        record.longitude,
        results
    )
    val distanceMeters = results[0]

    // At 1000 m and above the value is passed as kilometers, e.g. 2345 m becomes 2.345f; below
    // that, 999.7 m is truncated to 999.
    return if (distanceMeters >= 1000f) {
        stringResource(R.string.distance_km, distanceMeters / 1000f)
    } else {
        stringResource(R.string.distance_meters, distanceMeters.toInt())
    }
}
