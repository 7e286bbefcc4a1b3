/*
 * Starts the app signed out and waits for the version to load. It then draws the window's decor
 * view into a bitmap and writes it out as PNG. NATIVE graphics mode lets the drawing produce real
 * pixels.
 */
package co.bradetra.client

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric against the backend replacement; its
 * first screen is saved as target/start.png. Not a test (surefire runs only *Test classes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : ClientTestBase(signedIn = false) {
    @Test
    fun start() {
        waitFor { viewModel.uiState.value.appVersion.isNotBlank() }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity started; its first screen: target/start.png")
    }
}
