/*
 * When its DisposableEffect is disposed and enabled is true, clears the window's keep-screen-on
 * flag and resets the lock-screen display settings.
 */
package co.bradetra.client.ui

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepClientRideOnTopDisposable(
    private val enabled: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // These Activity methods exist only from API 27, and a null activity skips every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity?.setShowWhenLocked(false)
                activity?.setTurnScreenOn(false)
            }
        }
    }
}
