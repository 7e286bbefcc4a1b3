/*
 * Calls refresh in silent mode, the same body as refreshAfterCreate.
 */
package co.bradetra.client.ui

internal fun ClientViewModel.refreshAfterCreateSecond() {
    refresh(silent = true)
}
