package co.bradetra.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.bradetra.client.data.api.RideDto
import co.bradetra.client.data.api.StreetItemDto
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
internal fun RideTab(state: ClientUiState, viewModel: ClientViewModel) {
    val paused = state.rideCooldownRemainingSeconds > 0 || state.rideCooldownUntilMs > System.currentTimeMillis()
    // Ticks once a second while the pause lasts; the last tick ends the pause in the view model.
    LaunchedEffect(paused) {
        while (paused) {
            delay(1000)
            viewModel.tickRideCooldown()
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (paused) {
            item {
                PremiumCard {
                    Text("Pauza: ${state.rideCooldownRemainingSeconds}s", fontSize = 20.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        if (state.lastReceiptRides.isNotEmpty()) {
            items(state.lastReceiptRides, key = { it.id }) { ride -> RideReceiptCard(ride, viewModel) }
            item {
                PremiumButton(
                    "Nazad na početnu",
                    Icons.Filled.Home,
                    viewModel::finishReceiptAndReturnHome,
                    Modifier.fillMaxWidth(),
                    primary = true
                )
            }
        } else {
            item { RideScreenItem(state, viewModel) }
        }
    }
}

@Composable
private fun RideReceiptCard(ride: RideDto, viewModel: ClientViewModel) {
    val colors = LocalSafeUiColors.current
    PremiumCard {
        Text("Račun", fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text("${ride.pickupAdresa.orEmpty()} → ${ride.destinationAdresa.orEmpty()}")
        Text("Cena: ${ride.ukupnaCena?.let { "%.2f".format(Locale.US, it) } ?: "-"} RSD")
        Text("Kilometraža: ${(ride.predjenaKm ?: ride.gpsKm)?.let { "%.2f".format(Locale.US, it) } ?: "-"} km")
        Text("Trajanje: ${ride.trajanjeSekundi?.let { it / 60 } ?: "-"} min")
        Text("Vozač: ${ride.vozacIme.orEmpty()} ${ride.vozacPrezime.orEmpty()}".trim())
        Text("Licenca: ${ride.vozacBradeTraLicenca.orEmpty()}")
        Spacer(Modifier.height(8.dp))
        Text("Oceni vozača", fontWeight = FontWeight.Bold)
        Row {
            for (n in 1..5) {
                IconButton(onClick = { viewModel.rateRide(ride.id, n) }) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = "Ocena $n",
                        tint = if (n <= (ride.ocenaVozaca ?: 0)) colors.frame else colors.muted
                    )
                }
            }
        }
    }
}

@Composable
internal fun AddressAutocompleteField(label: String, value: String, onValueChange: (String) -> Unit, suggestions: List<StreetItemDto>, onSelect: (StreetItemDto) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        PremiumTextField(label, value, onValueChange)
        suggestions.forEach { item ->
            Text(
                item.label.ifBlank { item.naziv },
                Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(item) }
                    .padding(horizontal = 8.dp, vertical = 10.dp)
            )
        }
    }
}

@Composable
internal fun CoordinateInfoRow(label1: String, value1: String, label2: String, value2: String) {
    val colors = LocalSafeUiColors.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf(label1 to value1, label2 to value2).forEach { (label, value) ->
            Column(Modifier.weight(1f)) {
                Text(label, color = colors.muted, fontSize = 12.sp)
                Text(value, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
internal fun DriverCountSelector(count: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Broj vozača", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        for (n in 1..4) {
            FilterChip(selected = n == count, onClick = { onChange(n) }, label = { Text("$n") })
        }
    }
}

@Composable
internal fun DestinationInputCard(number: Int, destination: DestinationInput, viewModel: ClientViewModel) {
    PremiumCard {
        Text("Destinacija vozača ${number + 1}", fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        AddressAutocompleteField(
            "Adresa",
            destination.adresa,
            { viewModel.updateDriverDestinationAddress(number, it) },
            destination.suggestions
        ) { viewModel.selectDriverDestination(number, it) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PremiumTextField("Lat", destination.lat, { viewModel.updateDriverDestinationLat(number, it) }, Modifier.weight(1f))
            PremiumTextField("Lng", destination.lng, { viewModel.updateDriverDestinationLng(number, it) }, Modifier.weight(1f))
        }
    }
}
