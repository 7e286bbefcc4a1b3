/*
 * Wraps viewModel.updateNapomena as a reusable (String) -> Unit callback object.
 */
package co.bradetra.client.ui

class UpdateNapomena(private val viewModel: ClientViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateNapomena(value)
}
