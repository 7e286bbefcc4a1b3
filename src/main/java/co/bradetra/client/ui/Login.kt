/*
 * Callback object: each invocation with no arguments calls viewModel.login().
 */
package co.bradetra.client.ui

internal class Login(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.login()
    }
}
