/*
 * Boolean callback passing each received rememberMe value unchanged to viewModel.updateRememberMe.
 */
package co.bradetra.client.ui

internal class UpdateRememberMe(
    private val viewModel: ClientViewModel
) : (Boolean) -> Unit {
    override fun invoke(rememberMe: Boolean) {
        viewModel.updateRememberMe(rememberMe)
    }
}
