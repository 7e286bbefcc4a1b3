/*
 * Starts without a session against a backend offering a newer version. It checks the login screen
 * and the update notice, and that Kasnije closes the notice.
 */
package co.bradetra.client

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** No stored session: the login screen; a newer version on the backend: the update notice. */
class StartSignedOutTest : ClientTestBase(signedIn = false) {
    init {
        // 38 is above the backend replacement's default versionCode of 37, so an update is
        // offered.
        backend.versionCode = 38
        backend.versionName = "1.0.37"
    }

    @Test
    fun loginScreenWithUpdateNoticeThatLaterCloses() {
        waitFor { viewModel.uiState.value.updateVersion != null }
        compose.onNodeWithText("Prijavi se").assertExists()
        compose.onNodeWithText("Verzija 1.0.37", substring = true).assertExists()
        compose.onNodeWithText("Kasnije").performClick()
        waitFor { viewModel.uiState.value.updateVersion == null }
        compose.onNodeWithText("Kasnije").assertDoesNotExist()
    }
}
