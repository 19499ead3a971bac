/*
 * Renders a two-row panel of buttons for two vehicles. The top row opens walking directions to
 * each vehicle's saved parking spot, and the bottom row reports a manual park for that vehicle
 * through the onManualPark callback. The composable holds no state of its own: the caller owns the
 * parking records and decides what a manual park does. openGoogleMapsWalkingRoute builds an intent
 * for the installed maps app first, and opens a browser directions URL when no activity resolves
 * that intent.
 */
package com.alvivex.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvivex.R
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import com.alvivex.ui.theme.TextPrimary

/**
 * Either record may be null, which disables only its directions button; the display names are used
 * only as format arguments for the button labels.
 */
@Composable
fun ActionButtons(
    subaruName: String = "Subaru",
    talismanName: String = "Renault Talisman",
    subaruRecord: ParkingRecord?,
    talismanRecord: ParkingRecord?,
    onManualPark: (VehicleType) -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read here during composition because the onClick lambdas run later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // Walking directions row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both buttons splits the row width equally after the 8dp gap. The fill
            // colour comes from the vehicle type's primaryColorLong, which Color(Long) reads as
            // ARGB.
            Button(
                onClick = { openGoogleMapsWalkingRoute(context, subaruRecord) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                enabled = subaruRecord != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(VehicleType.SUBARU.primaryColorLong),
                ),
            ) {
                // The icon has no content description because the Text beside it already labels
                // the button for accessibility.
                Icon(Icons.Default.Directions, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                // The action_walk string takes the vehicle name as its format argument, so each
                // button reads differently from the same resource.
                Text(stringResource(R.string.action_walk, subaruName), fontSize = 13.sp)
            }

            Button(
                onClick = { openGoogleMapsWalkingRoute(context, talismanRecord) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                enabled = talismanRecord != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(VehicleType.TALISMAN.primaryColorLong),
                ),
            ) {
                Icon(Icons.Default.Directions, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.action_walk, talismanName), fontSize = 13.sp)
            }
        }

        // This 8dp gap between the rows matches the 8dp spacing inside each row.
        Spacer(Modifier.height(8.dp))

        // Park here row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Unlike the directions buttons, the park buttons are always enabled, so a manual park
            // can be recorded even when no record exists yet.
            OutlinedButton(
                onClick = { onManualPark(VehicleType.SUBARU) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            ) {
                // The tint is set explicitly so the icon matches the TextPrimary label.
                Icon(Icons.Default.LocalParking, contentDescription = null, tint = TextPrimary)
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.action_park_here, subaruName), color = TextPrimary, fontSize = 12.sp)
            }

            OutlinedButton(
                onClick = { onManualPark(VehicleType.TALISMAN) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Default.LocalParking, contentDescription = null, tint = TextPrimary)
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.action_park_here, talismanName), color = TextPrimary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Launches walking navigation to the record's coordinates and does nothing when the record is
 * null.
 */
private fun openGoogleMapsWalkingRoute(context: Context, record: ParkingRecord?) {
    if (record == null) return
    // For example, latitude 48.1 and longitude 11.5 give "google.navigation:q=48.1,11.5&mode=w",
    // where mode=w asks for walking.
    val uri = Uri.parse(
        "google.navigation:q=${record.latitude},${record.longitude}&mode=w"
    )
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        // Restricting the intent to the maps package makes resolveActivity return null when that
        // app cannot handle it, which sends control to the browser fallback.
        setPackage("com.google.android.apps.maps")
    }
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    } else {
        // Fallback to the web version of Google Maps
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.google.com/maps/dir/?api=1&destination=${record.latitude},${record.longitude}&travelmode=walking"
            ))
        )
    }
}
