/*
 * Forwards to the repository's myRides() call and returns its result unchanged.
 */
package co.bradetra.client.ui

internal suspend fun ClientViewModel.fetchRides() = repository.myRides()
