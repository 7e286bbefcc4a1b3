/*
 * Checks startup with a stored session and the dialogs over the shell. It covers the logout
 * dialog's cancel, logout and exit choices. It also checks the keep-screen-on flag and the
 * Zaustavi button while an order waits on a slow server.
 */
package co.bradetra.client

import android.os.Process
import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowProcess

/** A remembered session opens the shell; the dialogs and the loading overlay over it. */
class StartTest : ClientTestBase() {
    @Test
    fun rememberedSessionOpensShellAndLoadsClient() {
        waitFor { state.client != null }
        compose.onNodeWithText("Test Klijent").assertExists()
        compose.onNodeWithText("Početna").assertExists()
    }

    @Test
    fun logoutDialogCancelsLogsOutOrExits() {
        waitFor { state.client != null }
        compose.onNodeWithContentDescription("Odjava").performClick()
        compose.onNodeWithText("Otkaži").performClick()
        waitFor { !state.logoutConfirmVisible }
        compose.onNodeWithContentDescription("Odjava").performClick()
        compose.onNodeWithText("Odjavi se").performClick()
        waitFor { !state.isLoggedIn }
        compose.onNodeWithText("Prijavi se").assertExists()
        // Log entries read like "rest POST auth/client-logout", hence endsWith.
        assertTrue(backend.requestLog.any { it.endsWith("auth/client-logout") })
    }

    @Test
    fun exitFromLogoutDialogEndsTheApp() {
        waitFor { state.client != null }
        compose.onNodeWithContentDescription("Odjava").performClick()
        compose.onNodeWithText("Izađi iz aplikacije").performClick()
        assertTrue(compose.activity.isFinishing)
        // Exit both finishes the activity and kills the process. Robolectric's ShadowProcess
        // records the kill instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun activeRideKeepsScreenOnAndStopEndsLoading() {
        // A lambda, so the flags are read again at each call. Masking leaves either 0 or the
        // keep-screen-on bit.
        val flags = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        waitFor { state.client != null }
        // A 3 s delay keeps the order loading long enough for the stop button to be clicked.
        backend.createRideDelayMs = 3_000
        compose.runOnUiThread { viewModel.createRide() }
        waitFor { state.loading }
        compose.onNodeWithText("Zaustavi").performClick()
        waitFor { !state.loading }
        assertEquals("Čekanje servera je prekinuto. Osveži ili pokušaj ponovo.", state.message)
        // Stopping the wait does not cancel the order: the ride still appears, and the screen
        // stays on while it is active.
        waitFor { state.activeRides.isNotEmpty() }
        assertTrue(flags() != 0)
        compose.runOnUiThread { viewModel.cancelActiveRide() }
        waitFor { state.activeRides.isEmpty() }
        assertEquals(0, flags())
    }
}
