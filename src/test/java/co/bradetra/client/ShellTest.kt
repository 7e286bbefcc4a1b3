/*
 * Tests the shell around the tabs. It checks the header with the client's name, the tab bar, and
 * the refresh button against backend changes and a stopped backend. It also covers the rotating
 * partner banner with its fallback, and the price list read from the URL the backend gives. shown
 * matches by substring without throwing, so it can sit inside waitFor.
 */
package co.bradetra.client

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import co.bradetra.client.ui.ClientTab
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

class ShellTest : ClientTestBase() {
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun headerShowsClientAndTabBarSwitchesTabs() {
        waitFor { shown("Test Klijent") }
        compose.onNodeWithText("Istorija").performClick()
        waitFor { state.selectedTab == ClientTab.History }
        compose.onNodeWithText("Početna").performClick()
        waitFor { state.selectedTab == ClientTab.Home }
    }

    @Test
    fun refreshShowsMovedRideAndItsCardCancelsIt() {
        waitFor { state.client != null } // the start's refresh is over, so the click's one runs
        val id = backend.addRide(telefon)
        backend.moveRide(id, "prihvacena")
        compose.onNodeWithContentDescription("Osveži").performClick()
        // Both the status and the licence come from the driver fields that moveRide adds.
        waitFor { shown("Status: prihvacena") && shown("SD-1001") }
        compose.onNodeWithText("Otkaži vožnju").performClick()
        waitFor { backend.rideStatus(id) == "otkazana" && !shown("Status: prihvacena") }
    }

    @Test
    fun refreshThatCannotReachTheServerKeepsTheSignedInClient() {
        waitFor { state.client != null }
        // With the server stopped, the refresh fails, and the client loaded earlier must remain.
        backend.shutdown()
        compose.onNodeWithContentDescription("Osveži").performClick()
        waitFor { !state.loading }
        assertEquals("Test Klijent", state.client?.ime)
    }

    @Test
    fun partnersRotateAndFallbackShowsWhenNoneIsActive() {
        waitFor { state.partners.size >= 2 }
        val (first, second) = state.partners
        scrollTo(first.naziv)
        // Advances the Compose clock by the first partner's display time plus 100 ms. For example,
        // 2 s gives 2100 ms, just past the switch to the next partner.
        compose.mainClock.advanceTimeBy(first.displaySeconds * 1000L + 100)
        waitFor { shown(second.naziv) && !shown(first.naziv) }

        backend.setPartnersActive(false)
        viewModel.loadPartners(force = true)
        waitFor { state.partners.isEmpty() && state.partnersFallback?.opis?.let(::shown) == true }
    }

    @Test
    fun priceListTextShows() {
        // Waits until the price list URL points at the test server, whose root is restUrl up to
        // /api/.
        waitFor { state.priceListUrl.startsWith(backend.restUrl.substringBefore("/api/")) }
        // Reads the first line over HTTP from the same URL the app uses, so the expected text is
        // not hard-coded.
        val firstLine = URL(state.priceListUrl).readText().trim().lines().first()
        scrollTo("Cenovnik")
        waitFor { shown(firstLine) }
    }
}
