/*
 * Calls refresh in silent mode; the Second and Third variants have the same body.
 */
package co.bradetra.client.ui

internal fun ClientViewModel.refreshAfterCreate() {
    refresh(silent = true)
}
