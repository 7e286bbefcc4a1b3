/*
 * Drives the map tab under Robolectric and checks it against the view model's state and the
 * backend replacement. A tap on the map sets the destination coordinates and then the nearest
 * street's address. The switch puts an inverting colour filter on the tiles and takes it off
 * again. An accepted ride opens the map with driver and destination markers. findMap and mapView
 * reach the osmdroid MapView inside the Compose window so that its projection, overlays and tile
 * filter can be read directly.
 */
package co.bradetra.client

import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import co.bradetra.client.ui.ClientTab
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.Shadows.shadowOf

class MapTest : ClientTestBase() {
    /**
     * Searches depth-first from a view: the view itself if it is a MapView, otherwise the first
     * match among a ViewGroup's children in child order, and null for a leaf that is not a map.
     */
    private fun findMap(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { findMap(it) }

    private fun mapView(): MapView {
        compose.waitForIdle()
        // The !! fails the test at once when no MapView is in the window. Waiting for a non-zero
        // width matters because the tap point below is computed from width and height, which are 0
        // before layout.
        return findMap(compose.activity.window.decorView)!!.also { map -> waitFor { map.width > 0 } }
    }

    /**
     * Reads TilesOverlay's private currentColorFilter field by reflection so it can be compared
     * with INVERT_COLORS or null. getDeclaredField throws NoSuchFieldException if no such field
     * exists.
     */
    private fun tilesFilter(map: MapView) = TilesOverlay::class.java.getDeclaredField("currentColorFilter")
        .apply { isAccessible = true }.get(map.overlayManager.tilesOverlay)

    @Test
    fun tapPicksPointThenNearestStreetAndSwitchInvertsTiles() {
        waitFor { viewModel.uiState.value.client != null } // the start's load first: the header's name makes the map shorter
        // Centred on Takovska (44.8140, 20.4750), so a tap near the centre is nearest to it.
        compose.runOnUiThread {
            viewModel.updatePickupLat("44.8140")
            viewModel.updatePickupLng("20.4750")
            viewModel.selectTab(ClientTab.Map)
        }
        val map = mapView()
        // Puts the tap 20 px right of and below the centre, so it stays near the centred pickup
        // point. For example, a 1080×1920 map gives (560, 980).
        val x = map.width / 2 + 20
        val y = map.height / 2 + 20
        // Taken before the tap: the message line that follows it makes the map shorter.
        val tapped = map.projection.fromPixels(x, y)
        compose.onNodeWithTag("map").performTouchInput { click(Offset(x.toFloat(), y.toFloat())) }
        // Moves the main Looper past the double-tap timeout plus 50 ms. GestureDetector delivers a
        // single-tap confirmation only after that timeout passes without a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50L))
        compose.waitForIdle()
        val state = viewModel.uiState.value
        // destinationLat is held as text and parsed back here. A tolerance of 1e-6 degrees is
        // roughly 0.11 m of latitude.
        assertEquals(tapped.latitude, state.destinationLat.toDouble(), 1e-6)
        assertEquals(tapped.longitude, state.destinationLng.toDouble(), 1e-6)
        // The address comes after the coordinates, so it is waited for rather than asserted at
        // once.
        waitFor { viewModel.uiState.value.destinationAdresa == "Takovska, Beograd" }

        // Assumes the dark-map switch is the only toggleable node shown, because onNode fails when
        // more than one node matches.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertTrue(viewModel.uiState.value.mapDark)
        assertEquals(TilesOverlay.INVERT_COLORS, tilesFilter(map))
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        // Switching back must remove the filter entirely rather than set a different one.
        assertEquals(null, tilesFilter(map))
    }

    // Refreshes only until the condition holds: a later visible refresh would clear the message.
    private fun refreshed(): Boolean = false.also { viewModel.refresh() }

    @Test
    fun acceptedRideOpensMapWithDriverMarkerAndMessage() {
        // Gives the form a destination different from the ride's, so the marker check below can
        // tell which of the two the map shows.
        compose.runOnUiThread { viewModel.updateDestinationLat("44.79"); viewModel.updateDestinationLng("20.47") }
        val id = backend.addRide(telefon)
        // refreshed() calls refresh and returns false. With ||, it runs only while the left side
        // is false, so every unmet check asks for another refresh and the left side alone decides.
        waitFor { viewModel.uiState.value.activeRide?.id == id || refreshed() }
        backend.moveRide(id, "vozac_dolazi")
        waitFor { viewModel.uiState.value.selectedTab == ClientTab.Map || refreshed() }
        assertEquals("Vozač sa licencom SD-1001 je primio vašu vožnju.", viewModel.uiState.value.message)
        val map = mapView()
        assertTrue(map.overlays.any { it is Marker && it.title == "Vozač" })
        // The ride's destination (Njegoševa), not the form's.
        assertTrue(map.overlays.any { it is Marker && it.title == "Destinacija" && it.position.latitude == 44.803 })
        compose.onNodeWithText("Licenca: SD-1001").assertExists()
        // The notice comes once: a refresh that finds the same accepted ride does not bring it back.
        viewModel.refresh()
        // Waits for loading to end, so the refresh has finished before the message is checked.
        waitFor { !viewModel.uiState.value.loading }
        assertEquals(null, viewModel.uiState.value.message)
    }
}
