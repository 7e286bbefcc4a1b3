/*
 * Callback object: each invocation with no arguments calls viewModel.register().
 */
package co.bradetra.client.ui

internal class Register(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.register()
    }
}
