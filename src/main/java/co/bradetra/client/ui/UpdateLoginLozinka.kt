/*
 * Single-argument callback passing each received lozinka string to viewModel.updateLoginLozinka.
 */
package co.bradetra.client.ui

internal class UpdateLoginLozinka(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(lozinka: String) {
        viewModel.updateLoginLozinka(lozinka)
    }
}
