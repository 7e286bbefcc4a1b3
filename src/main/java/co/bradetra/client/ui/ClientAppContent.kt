/*
 * Builds the client app's root content as a full-size Box, painted with the background color from
 * SafeUiColors and overlaid with the background image. The Box then shows either the login screen
 * or the client shell. After that come the optional overlays: the logout confirmation, the update
 * notice and the loading overlay. Each overlay is shown only when its field in ClientUiState calls
 * for it, and every user action is sent to ClientViewModel. Later children of a Box draw above
 * earlier ones, so the order of the calls sets what covers what.
 */
package co.bradetra.client.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ClientAppContent(
    private val uiColors: SafeUiColors,
    private val state: ClientUiState,
    private val viewModel: ClientViewModel,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(uiColors.background),
                contentAlignment = Alignment.TopStart
            ) {
                // Comes first so that every later child draws on top of the image.
                AppBackgroundImage(
                    imageUri = uiColors.backgroundImageUri
                )
                // Only one of the login screen or the shell is composed, chosen by isLoggedIn.
                if (!state.isLoggedIn) {
                    ClientLoginScreen(
                        state = state,
                        viewModel = viewModel
                    )
                } else {
                    ClientShell(
                        state = state,
                        viewModel = viewModel
                    )
                }
                if (state.logoutConfirmVisible) {
                    // Confirming logs out. Exiting first clears the confirmation flag and then
                    // passes the context to totalUnloadApplication. Dismissing only clears the
                    // flag.
                    LogoutConfirmDialog(
                        onConfirm = {
                            viewModel.logout()
                        },
                        onExitApp = {
                            viewModel.dismissLogoutConfirmation()
                            totalUnloadApplication(context)
                        },
                        onDismiss = viewModel::dismissLogoutConfirmation
                    )
                }
                // Shown only while updateVersion is non-null, and it receives that value; a null
                // value shows nothing.
                state.updateVersion?.let { apiVersion ->
                    UpdateAvailableDialog(
                        apiVersion = apiVersion,
                        onDismiss = viewModel::dismissUpdateNotice
                    )
                }
                // Comes last so the loading overlay covers the screens and dialogs; its stop
                // action calls stopLoading.
                if (state.loading) {
                    LoadingOverlay(onStop = viewModel::stopLoading)
                }
            }
}
