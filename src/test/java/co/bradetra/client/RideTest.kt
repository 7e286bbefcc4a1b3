/*
 * Exercises the order form on the Ride tab through Compose semantics. It covers picking pickup and
 * destination from street suggestions and ordering one ride. It checks the refused order after a
 * cancel empties the form, and a three-driver group with one destination each. It also covers the
 * pause a fourth action in a row starts, and the receipt, rating and return home after a finished
 * ride. openRide, pick and order are the steps the tests chain, and each ends with the UI idle so
 * the next lookup sees the new tree.
 */
package co.bradetra.client

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsNodeInteraction
import co.bradetra.client.ui.ClientTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RideTest : ClientTestBase() {
    private fun openRide() {
        compose.runOnUiThread { viewModel.selectTab(ClientTab.Ride) }
        compose.waitForIdle()
    }

    // Types part of a street name and picks the suggestion "<street>, Beograd".
    private fun pick(field: SemanticsNodeInteraction, query: String, street: String) {
        // The fields sit in a scrolling form, so each is scrolled into view before typing. Only
        // part of the name is typed, so a suggestion must be chosen.
        field.performScrollTo().performTextInput(query)
        // Fetching all matching nodes lets the condition stay false, instead of throwing, while no
        // suggestion has arrived yet.
        waitFor { compose.onAllNodesWithText("$street, Beograd").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("$street, Beograd").performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun order() = compose.onNodeWithText("Zakaži vožnju").performScrollTo().performClick()

    @Test
    fun ordersOneRideThenAGroupAndFourthActionStartsThePause() {
        openRide()
        pick(compose.onNodeWithText("Početna lokacija"), "Knez", "Knez Mihailova")
        pick(compose.onNodeWithText("Destinacija"), "Takov", "Takovska")
        // Compares coordinates as text, so "44.814" checks the form's formatting as well as the
        // value.
        assertEquals("44.8176" to "20.4569", state.pickupLat to state.pickupLng)
        assertEquals("44.814" to "20.475", state.destinationLat to state.destinationLng)
        order()
        // Ordering a single ride also switches the tab to Map, which is part of the condition.
        waitFor { backend.rideIds(telefon).size == 1 && state.selectedTab == ClientTab.Map }

        // Cancelling clears the form, pickup coordinates included: the order is refused.
        compose.runOnUiThread { viewModel.cancelActiveRide() }
        // Waits until loading is over, so the next order starts from the settled state.
        waitFor { state.activeRides.isEmpty() && !state.loading }
        openRide()
        order()
        waitFor { state.message == "Početna lokacija mora imati ispravne koordinate." }
        // The backend still holds one ride, so the refused order never reached it.
        assertEquals(1, backend.rideIds(telefon).size)

        // Three drivers, each with its own destination, go out as one group.
        pick(compose.onNodeWithText("Početna lokacija"), "Terazije", "Terazije")
        pick(compose.onNodeWithText("Destinacija"), "Njegoš", "Njegoševa")
        // With three drivers chosen, two extra fields labelled "Adresa" appear. Index 0 and 1 are
        // the second and third drivers, because the first driver uses Destinacija, as the order of
        // the expected list shows.
        compose.onNodeWithText("3").performScrollTo().performClick().assertIsSelected()
        pick(compose.onAllNodesWithText("Adresa")[0], "Nemanj", "Nemanjina")
        pick(compose.onAllNodesWithText("Adresa")[1], "Gagarin", "Jurija Gagarina")
        order()
        // 4 is the earlier single ride plus this group of three, and only the three open ones
        // count as active.
        waitFor { backend.rideIds(telefon).size == 4 && state.activeRides.size == 3 }
        // A single grupaId across the three rides shows they went out as one order.
        assertEquals(1, state.activeRides.map { it.grupaId }.toSet().size)
        assertEquals(
            listOf("Njegoševa, Beograd", "Nemanjina, Beograd", "Jurija Gagarina, Beograd"),
            state.activeRides.sortedBy { it.redniBrojVozaca }.map { it.destinationAdresa }
        )

        // The fourth action in a row (order, cancel, order, cancel) is refused and starts the pause.
        compose.runOnUiThread { viewModel.cancelActiveRide() }
        openRide()
        compose.onNodeWithText("Pauza: 300s").assertExists()
        // rideIds lists newest first, so take(3) is the group. All three are still open, which
        // shows the cancel was refused.
        backend.rideIds(telefon).take(3).forEach { assertEquals("trazimo_vozaca", backend.rideStatus(it)) }
        // The effect's delay runs on the test clock, the remaining time on the wall clock.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_000)
        // The substring "Pauza: 29" matches 299 or 298, so it allows for the exact second the
        // check lands on.
        compose.onNode(hasText("Pauza: 29", substring = true)).assertExists()
    }

    @Test
    fun finishedRideShowsReceiptRatingAndBackHomeClearsTheForm() {
        waitFor { state.client != null } // the start's refresh is over, so the next one runs
        val id = backend.addRide(telefon)
        compose.runOnUiThread { viewModel.refresh() }
        waitFor { state.activeRides.any { it.id == id } }
        openRide()
        // Text typed before the ride finishes, so the check at the end shows that going back home
        // also clears what the user entered.
        compose.onNodeWithText("Početna lokacija").performTextInput("Mak")
        backend.moveRide(id, "zavrsena")
        compose.runOnUiThread { viewModel.refresh() }
        // A finished ride fills lastReceiptRides, which the receipt below is drawn from.
        waitFor { state.lastReceiptRides.isNotEmpty() }
        compose.onNodeWithText("Vozač: Marko Petrović").assertExists()
        compose.onNodeWithText("Licenca: SD-1001").assertExists()
        compose.onNodeWithContentDescription("Ocena 4").performScrollTo().performClick()
        // Waits for both sides: the backend has stored the rating and the state's receipt shows
        // it.
        waitFor { backend.ratingOf(id) == 4 && state.lastReceiptRides.single().ocenaVozaca == 4 }
        // The back button sits below the receipt, so the scrollable container is scrolled to it
        // first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Nazad na početnu"))
        compose.onNodeWithText("Nazad na početnu").performClick()
        compose.waitForIdle()
        assertEquals(ClientTab.Home, state.selectedTab)
        assertEquals(listOf("", "", ""), listOf(state.pickupAdresa, state.pickupLat, state.pickupLng))
        assertTrue(state.lastReceiptRides.isEmpty())
    }
}
