/*
 * Renders one lazy list item holding two side-by-side PremiumButtons whose clicks switch the view
 * model's selected tab to ClientTab.Ride or ClientTab.Map.
 */
package co.bradetra.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Map
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeScreenRideButtons(
    private val viewModel: ClientViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Modifier.weight below is only reachable inside this Row's scope; with equal weights of
        // 1f each button gets half the width left after the 10dp gap, so a 320dp row gives each
        // 155dp.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PremiumButton(
                "Nova vožnja",
                Icons.Filled.Add,
                { viewModel.selectTab(ClientTab.Ride) },
                Modifier.weight(1f)
            )
            PremiumButton(
                "Mapa",
                Icons.Filled.Map,
                { viewModel.selectTab(ClientTab.Map) },
                Modifier.weight(1f)
            )
        }
    }
}
