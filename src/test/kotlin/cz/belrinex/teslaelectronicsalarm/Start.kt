/*
 * Renders MainActivity's first screen into an ARGB_8888 bitmap the size of its window's decor
 * view, writes it as target/start.png and prints the absolute path. NATIVE graphics mode makes
 * Robolectric draw real pixels, so the image shows the laid-out views.
 */
package cz.belrinex.teslaelectronicsalarm

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, not a test (the test run leaves it out; the README says how to run it): the
 * app starts in Robolectric as Android starts it, and its first screen is rendered to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val screen = launchMain().get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/start.png").absoluteFile
        // PNG is lossless, so the quality of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app's first screen: $png")
    }
}
