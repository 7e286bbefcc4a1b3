/*
 * File-private callback passing each received telefon string to viewModel.updateLoginTelefon.
 */
package co.bradetra.client.ui

private class UpdateLoginTelefon(
    private val viewModel: ClientViewModel
) : (String) -> Unit {
    override fun invoke(telefon: String) {
        viewModel.updateLoginTelefon(telefon)
    }
}
