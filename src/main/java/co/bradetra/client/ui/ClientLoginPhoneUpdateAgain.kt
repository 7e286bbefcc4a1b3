/*
 * Callback that passes each new phone text value unchanged to updateLoginTelefon.
 */
package co.bradetra.client.ui

private class ClientLoginPhoneUpdateAgain(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateLoginTelefon(value)
    }
}
