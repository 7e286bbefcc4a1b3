/*
 * Callback that, when invoked, asks the view model for a password reset.
 */
package co.bradetra.client.ui

internal class ClientLoginRequestPasswordReset(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestPasswordReset()
    }
}
