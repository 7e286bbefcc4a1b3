package co.bradetra.client.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.bradetra.client.data.api.AppVersionDto

/** The chosen background image over the whole screen; nothing when none is set or readable. */
@Composable
internal fun AppBackgroundImage(imageUri: String?) {
    val image = rememberImage(imageUri) ?: return
    Image(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
}

@Composable
internal fun LogoutConfirmDialog(onConfirm: () -> Unit, onExitApp: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Odjava") },
        text = { Text("Da li želiš da se odjaviš?") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Odjavi se") } },
        dismissButton = {
            TextButton(onClick = onExitApp) { Text("Izađi iz aplikacije") }
            TextButton(onClick = onDismiss) { Text("Otkaži") }
        }
    )
}

/** Closes the app: the activity's task is finished and the process ended. */
internal fun totalUnloadApplication(context: Context) {
    (context as? Activity)?.finishAndRemoveTask()
    Process.killProcess(Process.myPid())
}

@Composable
internal fun UpdateAvailableDialog(apiVersion: AppVersionDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dostupna je nova verzija") },
        text = {
            Text(
                listOfNotNull(
                    apiVersion.displayName ?: apiVersion.appName,
                    "Verzija ${apiVersion.currentVersion}",
                    apiVersion.releaseNotes
                ).joinToString("\n")
            )
        },
        confirmButton = {
            apiVersion.downloadUrl?.takeIf { it.isNotBlank() }?.let { url ->
                TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text("Preuzmi") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Kasnije") } }
    )
}

/** Covers the screen and takes its taps while loading; Stop ends the wait. */
@Composable
internal fun LoadingOverlay(onStop: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Učitavanje…", color = Color.White, fontWeight = FontWeight.Bold)
            PremiumButton("Zaustavi", Icons.Filled.Close, onStop, primary = true)
        }
    }
}
