/*
 * Forwards to the repository's active-ride call and returns its result unchanged.
 */
package co.bradetra.client.ui

internal suspend fun ClientViewModel.fetchActiveRide() = repository.activeRide()
