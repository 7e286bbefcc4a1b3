package co.bradetra.client

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import co.bradetra.client.realtime.ClientWebSocketClient
import co.bradetra.client.ui.AuthMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LoginTest : ClientTestBase(signedIn = false) {
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    private fun type(label: String, text: String) = field(label).performScrollTo().performTextInput(text)
    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }
    private fun done(condition: () -> Boolean) = waitFor { !state.loading && condition() }

    @Test
    fun seededClientLogsInWithoutRememberMeAndItsSocketComesUp() {
        type("Telefon", telefon)
        type("Lozinka", lozinka)
        assertFalse(state.rememberMe) // "Zapamti me" is off at a first start
        click("Prijavi se")
        done { state.isLoggedIn }
        compose.onAllNodesWithText("Prijavi se").assertCountEquals(0)
        waitFor { ClientWebSocketClient.isConnected }
    }

    @Test
    fun rememberMeKeepsTheTokenAndPhoneButNeverStoresThePassword() {
        type("Telefon", telefon)
        type("Lozinka", lozinka)
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick() // "Zapamti me"
        click("Prijavi se")
        done { state.isLoggedIn }
        val stored = compose.activity.getSharedPreferences("safe_driver_client_session", 0).all
        assertEquals(listOf(true, telefon, false), listOf(stored["token"] != null, stored["telefon"], lozinka in stored.values))
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowFieldErrors() {
        click("Prijavi se")
        compose.onNodeWithText("Unesi telefon").assertExists()
        compose.onNodeWithText("Unesi lozinku").assertExists()
        type("Telefon", telefon)
        type("Lozinka", "pogresna")
        click("Prijavi se")
        done { state.loginLozinkaError != null }
        field("Lozinka").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        field("Telefon").assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Error))
        assertFalse(state.isLoggedIn)
    }

    @Test
    fun registerResendVerifyAndSignIn() {
        val phone = "0652222222"
        click("Registracija")
        type("Ime", "Nova Osoba")
        type("Telefon", phone)
        type("Email", "nova@example.com")
        type("Lozinka", "tajna123")
        type("Marka vozila", "Fiat")
        type("Model vozila", "Punto")
        type("Registarske tablice", "bg-1-aa")
        click("Registruj se")
        done { state.authMode == AuthMode.Verify }
        compose.onNodeWithText("Kod je poslat na: nova@example.com").assertExists()
        val first = backend.lastCode(phone)!!
        click("Pošalji ponovo")
        done { backend.lastCode(phone) != first }
        val second = backend.lastCode(phone)!!
        assertNotEquals(first, second)
        type("Kod (6 cifara)", second)
        click("Potvrdi")
        done { state.isLoggedIn }
        assertEquals("Nova Osoba", state.client?.ime)
    }

    @Test
    fun resetShowsTheServersAnswer() {
        click("Zaboravljena lozinka")
        type("Telefon", telefon)
        click("Pošalji zahtev za reset")
        done { state.message != null }
        assertEquals(listOf(telefon), backend.resetRequests)
        compose.onNodeWithText("Uputstvo za novu lozinku je poslato na test@example.com.").assertExists()
    }

    @Test
    fun unverifiedAccountSwitchesToTheCodeForm() {
        backend.addClient("Neverifikovan", "0653333333", "nv@example.com", "tajna123", verified = false)
        type("Telefon", "0653333333")
        type("Lozinka", "tajna123")
        click("Prijavi se")
        done { state.authMode == AuthMode.Verify }
        compose.onNodeWithText("Potvrdi").assertExists()
        assertFalse(state.isLoggedIn)
    }
}
