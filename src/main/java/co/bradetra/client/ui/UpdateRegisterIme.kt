/*
 * Single-argument callback passing each received ime string to viewModel.updateRegisterIme.
 */
package co.bradetra.client.ui

internal class UpdateRegisterIme(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(ime: String) {
        viewModel.updateRegisterIme(ime)
    }
}
