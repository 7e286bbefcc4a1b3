/*
 * Callback that, when invoked, asks the view model to resend the code.
 */
package co.bradetra.client.ui

internal class ClientLoginResendCode(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.resendCode()
    }
}
