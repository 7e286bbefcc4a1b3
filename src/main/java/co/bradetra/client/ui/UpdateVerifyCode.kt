/*
 * File-private callback passing each received kod string to viewModel.updateVerifyCode.
 */
package co.bradetra.client.ui

private class UpdateVerifyCode(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(kod: String) {
        viewModel.updateVerifyCode(kod)
    }
}
