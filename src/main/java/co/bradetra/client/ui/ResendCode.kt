/*
 * File-private callback: each invocation calls viewModel.resendCode() with no arguments.
 */
package co.bradetra.client.ui

private class ResendCode(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.resendCode()
    }
}
