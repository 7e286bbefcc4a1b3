/*
 * Forwards to the repository's me() call and returns its result unchanged.
 */
package co.bradetra.client.ui

internal suspend fun ClientViewModel.fetchMe() = repository.me()
