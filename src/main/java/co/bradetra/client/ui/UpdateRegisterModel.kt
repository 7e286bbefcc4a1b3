/*
 * Wraps viewModel.updateRegisterModel as a reusable (String) -> Unit callback object.
 */
package co.bradetra.client.ui

class UpdateRegisterModel(private val viewModel: ClientViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateRegisterModel(value)
}
