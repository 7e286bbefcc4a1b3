/*
 * Single-argument callback passing each received email string to viewModel.updateRegisterEmail.
 */
package co.bradetra.client.ui

internal class UpdateRegisterEmail(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(email: String) {
        viewModel.updateRegisterEmail(email)
    }
}
