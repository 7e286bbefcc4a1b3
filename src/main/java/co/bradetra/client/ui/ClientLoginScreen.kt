package co.bradetra.client.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.bradetra.client.BuildConfig
import co.bradetra.client.R

/** The signed-out screen: one form per AuthMode, the message line in its card. */
@Composable
internal fun ClientLoginScreen(state: ClientUiState, viewModel: ClientViewModel) {
    val mode = state.authMode
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(120.dp))
        Text(BuildConfig.APP_DISPLAY_NAME, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
        PremiumCard {
            if (mode != AuthMode.Login) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The Register arrow is black: it sits on a frame-coloured circle to stay visible.
                    IconButton(
                        onClick = { viewModel.setAuthMode(AuthMode.Login) },
                        modifier = if (mode == AuthMode.Register) Modifier.background(LocalSafeUiColors.current.frame, CircleShape) else Modifier
                    ) {
                        ClientLoginBackIcon(isRegister = mode == AuthMode.Register)()
                    }
                    Text(
                        when (mode) {
                            AuthMode.Register -> "Nova registracija"
                            AuthMode.Verify -> "Potvrda emaila"
                            else -> "Reset lozinke"
                        },
                        Modifier.padding(start = 12.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            // Above the fields, so it is in view after the form's button is tapped.
            MessageLine(state.message)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (mode) {
                    AuthMode.Login -> {
                        PremiumTextField("Telefon", state.loginTelefon, ClientLoginPhoneUpdate(viewModel), error = state.loginTelefonError)
                        PremiumTextField(
                            "Lozinka",
                            state.loginLozinka,
                            UpdateLoginLozinka(viewModel),
                            error = state.loginLozinkaError,
                            hidden = !state.showPassword
                        )
                        SwitchRow("Zapamti me", state.rememberMe, UpdateRememberMe(viewModel))
                        SwitchRow("Prikaži lozinku", state.showPassword, UpdateShowPassword(viewModel))
                        PremiumButton("Prijavi se", Icons.Filled.Login, Login(viewModel), Modifier.fillMaxWidth(), primary = true)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            TextButton(onClick = { viewModel.setAuthMode(AuthMode.Register) }) { Text("Registracija") }
                            TextButton(onClick = { viewModel.setAuthMode(AuthMode.Reset) }) { Text("Zaboravljena lozinka") }
                        }
                    }
                    AuthMode.Register -> {
                        PremiumTextField("Ime", state.registerIme, UpdateRegisterIme(viewModel))
                        PremiumTextField("Telefon", state.loginTelefon, ClientLoginPhoneUpdate(viewModel))
                        PremiumTextField("Email", state.registerEmail, UpdateRegisterEmail(viewModel))
                        PremiumTextField("Lozinka", state.loginLozinka, UpdateLoginLozinka(viewModel), hidden = !state.showPassword)
                        PremiumTextField("Marka vozila", state.registerMarka, UpdateRegisterMarka(viewModel))
                        PremiumTextField("Model vozila", state.registerModel, UpdateRegisterModel(viewModel))
                        PremiumTextField("Registarske tablice", state.registerTablice, UpdateRegisterTablice(viewModel))
                        PremiumButton("Registruj se", Icons.Filled.PersonAdd, ClientLoginRegister(viewModel), Modifier.fillMaxWidth(), primary = true)
                    }
                    AuthMode.Verify -> {
                        state.pendingVerificationEmail?.let { Text("Kod je poslat na: $it") }
                        PremiumTextField("Kod (6 cifara)", state.verifyCode, ClientLoginVerifyCodeUpdate(viewModel))
                        PremiumButton("Potvrdi", Icons.Filled.CheckCircle, ClientLoginVerifyEmail(viewModel), Modifier.fillMaxWidth(), primary = true)
                        PremiumButton("Pošalji ponovo", Icons.Filled.Refresh, ClientLoginResendCode(viewModel), Modifier.fillMaxWidth())
                    }
                    AuthMode.Reset -> {
                        PremiumTextField("Telefon", state.loginTelefon, ClientLoginPhoneUpdate(viewModel))
                        PremiumButton(
                            "Pošalji zahtev za reset",
                            Icons.Filled.LockReset,
                            ClientLoginRequestPasswordReset(viewModel),
                            Modifier.fillMaxWidth(),
                            primary = true
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
