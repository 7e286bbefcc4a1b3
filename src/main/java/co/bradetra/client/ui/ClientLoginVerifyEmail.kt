/*
 * Callback that, when invoked, starts email verification through the view model.
 */
package co.bradetra.client.ui

internal class ClientLoginVerifyEmail(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyEmail()
    }
}
