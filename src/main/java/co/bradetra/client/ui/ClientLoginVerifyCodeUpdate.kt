/*
 * Callback that passes each verification code text value to updateVerifyCode unchanged.
 */
package co.bradetra.client.ui

internal class ClientLoginVerifyCodeUpdate(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateVerifyCode(value)
    }
}
