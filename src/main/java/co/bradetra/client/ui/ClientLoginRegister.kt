/*
 * Callback that, when invoked, starts registration through the view model.
 */
package co.bradetra.client.ui

internal class ClientLoginRegister(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.register()
    }
}
