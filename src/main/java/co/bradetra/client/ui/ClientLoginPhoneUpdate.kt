/*
 * Callback that passes each new phone text value to updateLoginTelefon unchanged.
 */
package co.bradetra.client.ui

internal class ClientLoginPhoneUpdate(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateLoginTelefon(value)
    }
}
