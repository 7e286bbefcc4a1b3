package co.bradetra.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/** The client's rides in the server's order (newest first). */
@Composable
internal fun HistoryTab(state: ClientUiState) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (state.rides.isEmpty()) {
            item { PremiumCard { Text("Nema vožnji.") } }
        }
        items(state.rides) { ride ->
            PremiumCard {
                Text(ride.vremeZakazivanja?.let { "Zakazano: $it" } ?: ride.createdAt.orEmpty(), fontWeight = FontWeight.Black)
                Text("Status: ${ride.status}", fontWeight = FontWeight.Bold)
                Text("${ride.pickupAdresa ?: "-"} → ${ride.destinationAdresa ?: "-"}")
                ride.ukupnaCena?.let { Text("Cena: ${String.format(Locale.US, "%.0f", it)} RSD") }
                (ride.predjenaKm ?: ride.gpsKm)?.let { Text("Kilometraža: ${String.format(Locale.US, "%.1f", it)} km") }
                if (ride.vozacIme != null || ride.vozacPrezime != null) {
                    Text("Vozač: ${listOfNotNull(ride.vozacIme, ride.vozacPrezime).joinToString(" ")}")
                }
                ride.ocenaVozaca?.let { Text("Ocena: $it/5") }
            }
        }
    }
}
