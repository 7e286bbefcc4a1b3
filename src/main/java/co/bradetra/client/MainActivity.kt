package co.bradetra.client

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import co.bradetra.client.ui.ClientAppContent
import co.bradetra.client.ui.ClientViewModel
import co.bradetra.client.ui.KeepClientRideOnTopDisposable
import co.bradetra.client.ui.LocalSafeUiColors
import co.bradetra.client.ui.SafeUiColors
import co.bradetra.client.ui.hasActiveOrScheduledRide
import co.bradetra.client.ui.typographyFor
import java.io.File
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Configuration.getInstance().userAgentValue = packageName
        Configuration.getInstance().osmdroidBasePath = File(filesDir, "osmdroid")
        // The pickup and presence use the last known location: asked once, on the first start.
        if (savedInstanceState == null && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
                .launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        setContent {
            val viewModel: ClientViewModel = viewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            val preferences = state.uiPreferences
            val uiColors = SafeUiColors(
                background = Color(preferences.backgroundColor),
                frame = Color(preferences.frameColor),
                icon = Color(preferences.iconColor),
                headerIcon = Color(preferences.headerIconColor),
                backgroundImageUri = preferences.backgroundImageUri
            )
            // While a ride is active the screen stays on and shows over the lock screen.
            val rideActive = state.hasActiveOrScheduledRide()
            DisposableEffect(rideActive) {
                if (rideActive) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        setShowWhenLocked(true)
                        setTurnScreenOn(true)
                    }
                }
                KeepClientRideOnTopDisposable(rideActive, this@MainActivity)
            }
            MaterialTheme(
                colorScheme = darkColorScheme(primary = uiColors.frame, background = uiColors.background, surface = uiColors.surface),
                typography = typographyFor(preferences.fontKey)
            ) {
                CompositionLocalProvider(LocalSafeUiColors provides uiColors) {
                    ClientAppContent(uiColors, state, viewModel, this@MainActivity)()
                }
            }
        }
    }
}
