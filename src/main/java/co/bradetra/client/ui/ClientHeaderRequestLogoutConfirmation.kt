/*
 * Callback that, when invoked, asks the view model to show the logout confirmation.
 */
package co.bradetra.client.ui

internal class ClientHeaderRequestLogoutConfirmation(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestLogoutConfirmation()
    }
}
