/*
 * Callback that, when invoked, asks the view model to cancel the active ride.
 */
package co.bradetra.client.ui

internal class ActiveRideCardCancel(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelActiveRide()
    }
}
