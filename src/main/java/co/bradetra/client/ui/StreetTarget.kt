/*
 * Two-value enum that tells a Pickup target apart from a Destination target.
 */
package co.bradetra.client.ui

enum class StreetTarget { Pickup, Destination }
