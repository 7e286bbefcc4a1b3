package co.bradetra.client

import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import co.bradetra.client.data.local.SessionManager
import co.bradetra.client.realtime.ClientWebSocketClient
import co.bradetra.client.stubs.BackendReplacement
import co.bradetra.client.ui.ClientUiState
import co.bradetra.client.ui.ClientViewModel
import java.time.Duration
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend replacement, points the app at it, seeds the client, then launches MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class ClientTestBase(private val signedIn: Boolean = true) {
    val backend = BackendReplacement()
    val telefon = "0641111111"
    val lozinka = "lozinka1"

    @get:Rule(order = 0)
    val backendRule = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ClientWebSocketClient.disconnect()
                // androidx keeps the first test's Application in this singleton: forget it.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                backend.start()
                System.setProperty("bradetra.baseUrl", backend.restUrl)
                System.setProperty("bradetra.websocketUrl", backend.webSocketUrl)
                val app = RuntimeEnvironment.getApplication()
                val session = app.getSharedPreferences("safe_driver_client_session", 0)
                SessionManager(app).clear() // the process's token too
                app.getSharedPreferences("safe_driver_client_ui", 0).edit().clear().commit()
                // The seeded client exists in every test; signedIn also stores its token as remembered.
                backend.addClient("Test Klijent", telefon, "test@example.com", lozinka)
                if (signedIn) session.edit().putString("token", backend.issueToken(telefon)).putBoolean("remember", true).commit()
                // No network for osmdroid's tile downloads.
                shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
                try {
                    base.evaluate()
                } finally {
                    SessionManager(app).clear() // a socket reconnect still pending finds no token
                    ClientWebSocketClient.disconnect()
                    backend.shutdown()
                    System.clearProperty("bradetra.baseUrl")
                    System.clearProperty("bradetra.websocketUrl")
                }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val viewModel: ClientViewModel get() = ViewModelProvider(compose.activity)[ClientViewModel::class.java]
    val state: ClientUiState get() = viewModel.uiState.value

    /** Idles the main looper, its clock following real time, until [condition] holds; then Compose settles. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        var left = timeoutMs
        while (!condition()) {
            check(left > 0) { "Condition not met within $timeoutMs ms; requests: ${backend.requestLog}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            left -= 20
        }
        compose.waitForIdle()
    }
}
