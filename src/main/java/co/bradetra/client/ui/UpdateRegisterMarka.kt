/*
 * Single-argument callback passing each received marka string to viewModel.updateRegisterMarka.
 */
package co.bradetra.client.ui

internal class UpdateRegisterMarka(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(marka: String) {
        viewModel.updateRegisterMarka(marka)
    }
}
