package co.bradetra.client

import co.bradetra.client.realtime.ClientWebSocketClient
import org.junit.Test

class BackendSmokeTest : ClientTestBase() {
    @Test
    fun signedInStartLoadsProfileOverRestThenSocket() {
        waitFor { viewModel.uiState.value.client?.ime == "Test Klijent" }
        check("rest GET client/me" in backend.requestLog)
        waitFor { ClientWebSocketClient.isConnected }
        viewModel.refresh()
        waitFor { "ws GET client/my-rides" in backend.requestLog }
    }
}
