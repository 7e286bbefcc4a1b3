/*
 * Downloads a URL's text on the IO dispatcher and returns it trimmed of surrounding whitespace.
 */
package co.bradetra.client.ui

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchPriceList(priceListUrl: String): String = withContext(Dispatchers.IO) {
    URL(priceListUrl).readText().trim()
}
