/*
 * Wraps viewModel.updateRegisterTablice as a reusable (String) -> Unit callback object.
 */
package co.bradetra.client.ui

class UpdateRegisterTablice(private val viewModel: ClientViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateRegisterTablice(value)
}
