/*
 * Boolean callback passing each received showPassword value unchanged to
 * viewModel.updateShowPassword.
 */
package co.bradetra.client.ui

internal class UpdateShowPassword(
    private val viewModel: ClientViewModel
) : (Boolean) -> Unit {
    override fun invoke(showPassword: Boolean) {
        viewModel.updateShowPassword(showPassword)
    }
}
