/*
 * Lists four authentication modes: login, register, verify and reset.
 */
package co.bradetra.client.ui

enum class AuthMode {
    Login,
    Register,
    Verify,
    Reset,
}
