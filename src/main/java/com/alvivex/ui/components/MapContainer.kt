/*
 * Shows the parked cars and the current position on an osmdroid MapView hosted in Compose. The
 * factory builds the map once, with its tile source, gestures and starting zoom. update runs on
 * every recomposition: it drops all Marker overlays, re-adds one per non-null record plus the
 * current location, and then recentres. The marker helper draws each pin as a coloured circle. A
 * driving label sits over the map in the same Box.
 */
package com.alvivex.ui.components

import android.graphics.drawable.GradientDrawable
import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.alvivex.R
import com.alvivex.model.ParkingRecord
import com.alvivex.model.VehicleType
import com.alvivex.ui.theme.SurfaceDark
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * OpenStreetMap view (osmdroid, no key needed) with a marker in the car's colour for each parked
 * car and one for the current location, centred on the current location, else on a parked car.
 * While a car is being driven, a label over the map says so.
 */
@Composable
fun MapContainer(
    subaruName: String,
    talismanName: String,
    subaruRecord: ParkingRecord?,
    talismanRecord: ParkingRecord?,
    currentLocation: Location?,
    activeDrivingVehicle: VehicleType?
) {
    // Resolved here because stringResource works only in composition, and the update lambda runs
    // outside it.
    val parkedLabel = stringResource(R.string.parked_location)
    val youAreHere = stringResource(R.string.you_are_here)

    // clipToBounds keeps the map view from drawing outside the Box.
    Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                // osmdroid's tile servers refuse requests without a user agent.
                Configuration.getInstance().userAgentValue = context.packageName
                MapView(context).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    // Zoom is set only once in factory, so a zoom the user picks later survives
                    // updates; only the centre is reset.
                    controller.setZoom(17.0)
                }
            },
            update = { map ->
                map.overlays.removeAll { it is Marker }
                subaruRecord?.let {
                    // Old markers were removed just above, so each update shows only the current
                    // set, and non-Marker overlays stay. Adding order fixes overlay order: the
                    // SUBARU record, the TALISMAN record, then the current location.
                    map.overlays.add(marker(map, it.latitude, it.longitude, subaruName, parkedLabel, VehicleType.SUBARU.primaryColorLong))
                }
                talismanRecord?.let {
                    map.overlays.add(marker(map, it.latitude, it.longitude, talismanName, parkedLabel, VehicleType.TALISMAN.primaryColorLong))
                }
                currentLocation?.let {
                    // The current location gets no snippet and a fixed colour instead of a vehicle
                    // colour. Centring below prefers the current location, then the SUBARU record,
                    // then the TALISMAN record; with none of them the map keeps its previous
                    // centre.
                    map.overlays.add(marker(map, it.latitude, it.longitude, youAreHere, null, 0xFF00F2FE))
                }
                val center = currentLocation?.let { GeoPoint(it.latitude, it.longitude) }
                    ?: (subaruRecord ?: talismanRecord)?.let { GeoPoint(it.latitude, it.longitude) }
                center?.let { map.controller.setCenter(it) }
                map.invalidate()
            }
        )

        if (activeDrivingVehicle != null) {
            // Any vehicle other than SUBARU uses talismanName.
            val name = if (activeDrivingVehicle == VehicleType.SUBARU) subaruName else talismanName
            Text(
                text = stringResource(R.string.driving_in_progress, name),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(12.dp)
                    .background(SurfaceDark, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color(activeDrivingVehicle.primaryColorLong),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Size and stroke are in pixels, not dp. color.toInt keeps the low 32 bits, so an ARGB Long such
 * as 0xFF000000 becomes the Int with the same bits and keeps its alpha.
 */
private fun marker(map: MapView, latitude: Double, longitude: Double, title: String, snippet: String?, color: Long) =
    Marker(map).apply {
        position = GeoPoint(latitude, longitude)
        this.title = title
        this.snippet = snippet
        icon = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color.toInt())
            setStroke(4, android.graphics.Color.WHITE)
            setSize(48, 48)
        }
        // A centre anchor puts the middle of the circle on the point, instead of osmdroid's
        // default bottom-centre anchor.
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    }
