/*
 * File-private callback: each invocation calls viewModel.requestPasswordReset() with no arguments.
 */
package co.bradetra.client.ui

private class RequestPasswordReset(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestPasswordReset()
    }
}
