/*
 * Lists five client tabs; each ordinal follows this declaration order.
 */
package co.bradetra.client.ui

enum class ClientTab { Home, Ride, Map, History, Settings }
