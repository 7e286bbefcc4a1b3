/*
 * File-private callback: each invocation calls viewModel.verifyEmail() with no arguments.
 */
package co.bradetra.client.ui

private class VerifyEmail(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyEmail()
    }
}
