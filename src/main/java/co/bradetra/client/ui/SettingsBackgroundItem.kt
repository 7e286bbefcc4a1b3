/*
 * Renders a settings card for the background image: a heading above two buttons side by side. The
 * choose button starts the caller-supplied launcher with an image MIME filter, so the picked Uri,
 * or null if none is picked, goes to whatever result callback the caller registered. The remove
 * button passes null to updateBackgroundImage on the view model.
 */
package co.bradetra.client.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SettingsBackgroundItem(
    viewModel: ClientViewModel,
    imageLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    PremiumCard {
        Text("Slika pozadine", fontWeight = FontWeight.Black)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons get weight 1 in the Row, so they split the width left after the 10 dp
            // gap equally.
            PremiumButton("Izaberi sliku", Icons.Filled.Image, onClick = { imageLauncher.launch(arrayOf("image/*")) }, modifier = Modifier.weight(1f))
            PremiumButton("Ukloni", Icons.Filled.Close, onClick = { viewModel.updateBackgroundImage(null) }, modifier = Modifier.weight(1f))
        }
    }
}
