/*
 * Covers the History and Settings tabs. It checks the rides list with statuses, and saving the
 * frame colour, font, dark map and background image. Those choices are read back from a fresh
 * ClientViewModel and then reset. It also checks logout's confirmation dialog and the refusal
 * while a ride is active. open selects a tab once the first load is over. find and click scroll
 * the tab's single scrollable container to a node before touching it.
 */
package co.bradetra.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import co.bradetra.client.ui.ClientTab
import co.bradetra.client.ui.ClientUiPreferences
import co.bradetra.client.ui.ClientViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : ClientTestBase() {

    private fun open(tab: ClientTab) {
        // The start's load first, so the list does not shift under a scroll.
        waitFor { viewModel.uiState.value.client != null }
        compose.runOnUiThread { viewModel.selectTab(tab) }
        compose.waitForIdle()
    }

    /**
     * performScrollToNode needs exactly one scrollable node. After the scroll, the target is
     * looked up again with onNode, which also fails if the matcher hits more than one node.
     */
    private fun find(matcher: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(matcher).let { compose.onNode(matcher) }

    private fun click(matcher: SemanticsMatcher) {
        find(matcher).performClick()
        compose.waitForIdle()
    }

    @Test
    fun historyListsTheRidesWithTheirStatuses() {
        open(ClientTab.History)
        compose.onNodeWithText("Nema vožnji.").assertExists()
        // One finished ride and one open ride, so both status texts can be checked.
        val done = backend.addRide(telefon)
        backend.moveRide(done, "zavrsena")
        backend.addRide(telefon)
        compose.runOnUiThread { viewModel.refresh() }
        waitFor { viewModel.uiState.value.rides.size == 2 }
        compose.onNodeWithText("Status: zavrsena").assertExists()
        compose.onNodeWithText("Status: trazimo_vozaca").assertExists()
        compose.onNodeWithText("Vozač: Marko Petrović").assertExists()
    }

    @Test
    fun colourFontBackgroundImageAndDarkMapSurviveANewViewModelAndResetRestoresDefaults() {
        open(ClientTab.Settings)
        click(hasContentDescription("Okvir 0xFF2ECC71"))
        compose.onNodeWithContentDescription("Okvir 0xFF2ECC71").assertIsSelected()
        click(hasText("serif"))
        compose.onNodeWithText("serif").assertIsSelected()
        click(isToggleable()) // dark map
        click(hasText("Izaberi sliku"))
        val png = File(compose.activity.cacheDir, "bg.png")
        // Writes a real 4×4 PNG to the cache directory, so the URI returned below points to a file
        // that exists.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Robolectric records the document-picker intent instead of opening a picker.
        // receiveResult then hands back the file's URI as if the user had chosen it.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        compose.waitForIdle()

        // backgroundImageUri is expected as the string form of the file URI.
        val chosen = ClientUiPreferences(frameColor = 0xFF2ECC71, fontKey = "serif", mapDark = true, backgroundImageUri = Uri.fromFile(png).toString())
        assertEquals(chosen, viewModel.uiState.value.uiPreferences)
        // A new view model reads what was saved, as after a restart.
        compose.runOnUiThread { assertEquals(chosen, ClientViewModel(compose.activity.application).uiState.value.uiPreferences) }

        click(hasText("Reset"))
        // Reset must give back the data class's defaults. Data class equality compares every
        // field.
        assertEquals(ClientUiPreferences(), viewModel.uiState.value.uiPreferences)
        // The default frame 0xFFFFC400 is selected again after the reset.
        find(hasContentDescription("Okvir 0xFFFFC400")).assertIsSelected()
    }

    @Test
    fun logoutAsksForConfirmationAndIsRefusedWithAnActiveRide() {
        open(ClientTab.Settings)
        click(hasText("Odjavi se"))
        compose.onNodeWithText("Da li želiš da se odjaviš?").assertExists()
        // Cancel closes the dialog without logging out, so the second attempt starts signed in.
        compose.onNodeWithText("Otkaži").performClick()
        compose.waitForIdle()

        backend.addRide(telefon)
        compose.runOnUiThread { viewModel.refresh() }
        // The ride must be in the state before the second attempt, because the logout check reads
        // it from there.
        waitFor { viewModel.uiState.value.activeRide != null }
        click(hasText("Odjavi se"))
        // With an active ride, no confirmation opens at all. The refusal text shows instead and
        // the session stays.
        compose.onNodeWithText("Da li želiš da se odjaviš?").assertDoesNotExist()
        compose.onNodeWithText("Imaš zakazanu vožnju. Prvo otkaži ili završi vožnju.").assertExists()
        assertEquals(true, viewModel.uiState.value.isLoggedIn)
    }
}
