package co.bradetra.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay

@Composable
internal fun MapTab(state: ClientUiState, viewModel: ClientViewModel) {
    val ride = state.activeRide
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Tamna mapa", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
            Switch(checked = state.mapDark, onCheckedChange = { viewModel.toggleMapTheme() })
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                factory = {
                    MapView(it).apply {
                        setMultiTouchControls(true)
                        controller.setZoom(15.0)
                        overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                viewModel.setDestinationFromMap(p.latitude, p.longitude)
                                return true
                            }

                            override fun longPressHelper(p: GeoPoint): Boolean = false
                        }))
                    }
                },
                update = { map ->
                    val pickup = point(ride?.pickupLat, ride?.pickupLng)
                        ?: point(state.pickupLat.toDoubleOrNull(), state.pickupLng.toDoubleOrNull())
                    val destination = point(ride?.destinationLat, ride?.destinationLng)
                        ?: point(state.destinationLat.toDoubleOrNull(), state.destinationLng.toDoubleOrNull())
                    pickup?.let { map.controller.setCenter(it) }
                    map.overlays.removeAll { it is Marker }
                    // Each marker is the default pin as a solid shape in its own colour.
                    listOf(
                        Triple(pickup, "Polazište", 0xFF2ECC71),
                        Triple(destination, "Destinacija", 0xFFE53935),
                        Triple(point(ride?.vozacLat, ride?.vozacLng), "Vozač", 0xFF3498DB)
                    ).forEach { (position, title, color) ->
                        if (position != null) {
                            map.overlays.add(Marker(map).apply {
                                this.position = position
                                this.title = title
                                icon = map.context.getDrawable(org.osmdroid.library.R.drawable.marker_default)?.mutate()?.apply { setTint(color.toInt()) }
                                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            })
                        }
                    }
                    map.overlayManager.tilesOverlay.setColorFilter(if (state.mapDark) TilesOverlay.INVERT_COLORS else null)
                    map.invalidate()
                },
                onRelease = { it.onDetach() },
                modifier = Modifier.fillMaxSize().clipToBounds().testTag("map")
            )
        }
        Spacer(Modifier.height(10.dp))
        if (ride != null) {
            PremiumCard {
                Text("Status: ${ride.status}", fontWeight = FontWeight.Bold)
                Text("Vozač: ${listOfNotNull(ride.vozacIme, ride.vozacPrezime).joinToString(" ").ifBlank { "-" }}")
                Text("Licenca: ${ride.vozacBradeTraLicenca ?: "-"}")
                Text("Vozilo: ${listOfNotNull(ride.vozacMarkaVozila, ride.vozacModelVozila).joinToString(" ").ifBlank { "-" }}, ${ride.vozacRegistarskiBroj ?: "-"}")
                Text("Telefon: ${ride.vozacTelefon ?: "-"}")
                Text("Ocena: ${ride.vozacProsecnaOcena?.let { "%.1f".format(it) } ?: "-"}")
                Spacer(Modifier.height(8.dp))
                PremiumButton("Otkaži vožnju", Icons.Filled.Close, ActiveRideCardCancel(viewModel), Modifier.fillMaxWidth())
            }
        } else {
            Text("Dodirni mapu da izabereš destinaciju.", color = Color.White)
        }
    }
}

private fun point(lat: Double?, lng: Double?): GeoPoint? = if (lat != null && lng != null) GeoPoint(lat, lng) else null
