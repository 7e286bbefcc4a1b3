package co.bradetra.client

import co.bradetra.client.data.api.ApiResponse
import co.bradetra.client.data.api.RideData
import co.bradetra.client.data.api.RideDto
import co.bradetra.client.data.api.toFlexibleDouble
import co.bradetra.client.data.api.toFlexibleInt
import co.bradetra.client.realtime.ClientWebSocketClient
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class DataLayerTest : ClientTestBase() {
    private val json = ClientWebSocketClient.json

    @Test
    fun flexibleNumbersReadNumbersStringsAndCommasAndFallBack() {
        val ride = json.decodeFromString(RideDto.serializer(), """{"id":"12","vozac_id":7.9,"broj_vozaca":"-3.7",
            "redni_broj_vozaca":"x","pickup_lat":"44,81","pickup_lng":20.46,"ukupna_cena":"abc","vozac_broj_ocena":null,"grupa_id":{}}""")
        assertEquals(listOf(12, 7, -3, 0, null, 0), listOf(ride.id, ride.vozacId, ride.brojVozaca, ride.redniBrojVozaca, ride.vozacBrojOcena, ride.grupaId))
        assertEquals(listOf(44.81, 20.46, 0.0), listOf(ride.pickupLat, ride.pickupLng, ride.ukupnaCena))

        assertEquals(listOf(12, 7, -3, Int.MAX_VALUE, null, null, null, null),
            listOf(JsonPrimitive(" 12 "), JsonPrimitive("7,9"), JsonPrimitive(-3.7), JsonPrimitive("3000000000"),
                JsonPrimitive("dva"), JsonNull, JsonArray(emptyList()), null).map { it.toFlexibleInt() })
        assertEquals(listOf(3.5, 1.234, -2.0, null, null),
            listOf(JsonPrimitive("3,5"), JsonPrimitive("1,234"), JsonPrimitive(-2), JsonPrimitive(true), JsonNull).map { it.toFlexibleDouble() })
    }

    @Test
    fun missingOrNullKeysDecodeToDefaults() {
        val full = json.decodeFromString(ApiResponse.serializer(RideData.serializer()),
            """{"success":null,"message":null,"data":{"voznja":{"id":5,"status":null,"broj_vozaca":null},"voznje":null,"ukupno":null}}""")
        assertEquals(false, full.success)
        assertEquals("", full.message)
        assertEquals(RideData(voznja = RideDto(id = 5)), full.data)
        assertEquals(ApiResponse<RideData>(), json.decodeFromString(ApiResponse.serializer(RideData.serializer()), "{}"))
    }

    @Test
    fun repositoryUsesSocketWhenUpAndRestOtherwise() {
        val repository = viewModel.repository
        waitFor { viewModel.uiState.value.client != null }
        fun meOver(): List<String> {
            val before = backend.requestLog.size
            assertEquals("Test Klijent", runBlocking { repository.me() }.data?.klijent?.ime)
            return backend.requestLog.drop(before).filter { it.endsWith("client/me") }
        }
        // The socket down (its address refuses): REST.
        System.setProperty("bradetra.websocketUrl", "ws://127.0.0.1:1/ws")
        ClientWebSocketClient.disconnect()
        assertEquals(listOf("rest GET client/me"), meOver())
        // The client reconnects by itself once the address answers.
        System.setProperty("bradetra.websocketUrl", backend.webSocketUrl)
        waitFor { ClientWebSocketClient.isConnected }
        assertEquals(listOf("ws GET client/me"), meOver())
        backend.socketProxyFailure = true
        assertEquals(listOf("ws GET client/me", "rest GET client/me"), meOver())
    }

    @Test
    fun closedSocketEndsItsWaitingRequestInNullAndLeavesTheNextSocketAndTheDisconnectAsTheyAre() {
        waitFor { viewModel.uiState.value.client != null && ClientWebSocketClient.isConnected }
        // A request still waiting when the socket is closed ends in null, so its caller goes to REST.
        backend.createRideDelayMs = 1_000
        val waiting = CompletableFuture.supplyAsync { runBlocking { ClientWebSocketClient.requestRaw("client/create-ride", "POST", "{}") } }
        waitFor { "ws POST client/create-ride" in backend.requestLog }
        ClientWebSocketClient.disconnect()
        assertNull(waiting.get())
        // A new socket at once: the old one's close, which comes once the server reads on, leaves it up.
        ClientWebSocketClient.connect(compose.activity)
        waitFor { ClientWebSocketClient.isConnected }
        Thread.sleep(2_000)
        assertNotNull(runBlocking { ClientWebSocketClient.requestRaw("client/me", "GET") })
        // A disconnect on purpose is not undone while the token is still stored.
        ClientWebSocketClient.disconnect()
        Thread.sleep(6_000)
        assertFalse(ClientWebSocketClient.isConnected)
    }
}
