/*
 * Checks how an order recovers when the server's answer conflicts or comes late. A ride the server
 * already holds is loaded instead of a second one being made. A late answer shows the ride the
 * backend made, and a dropped order leaves no ride and asks for a retry.
 */
package co.bradetra.client

import org.junit.Assert.assertEquals
import org.junit.Test

class RideRecoveryTest : ClientTestBase() {
    @Test
    fun conflictLoadsTheRideTheServerAlreadyHolds() {
        waitFor { state.client != null }
        val rideId = backend.addRide(telefon)
        compose.runOnUiThread { viewModel.createRide() }
        waitFor { state.activeRide?.id == rideId }
        assertEquals(listOf(rideId), backend.rideIds(telefon))
    }

    @Test
    fun timedOutOrderShowsTheRideTheServerMade() {
        waitFor { state.client != null }
        // A 12 s hold on the create answer against a 20 s wait: long enough for the order to time
        // out, and short enough for the recovery to be seen.
        backend.createRideDelayMs = 12_000
        compose.runOnUiThread { viewModel.createRide() }
        waitFor(20_000) { state.activeRides.isNotEmpty() }
        assertEquals("U PROCESU DODELE VOZAČA", state.message)
        assertEquals(backend.rideIds(telefon), state.activeRides.map { it.id })
    }

    @Test
    fun timedOutOrderTheServerDroppedAsksToTryAgain() {
        waitFor { state.client != null }
        backend.createRideDelayMs = 12_000
        backend.createRideDropped = true
        compose.runOnUiThread { viewModel.createRide() }
        waitFor(20_000) { state.message == "Vožnja nije zakazana. Pokušaj ponovo." }
        assertEquals(null, state.activeRide)
        assertEquals(emptyList<Int>(), backend.rideIds(telefon))
    }
}
