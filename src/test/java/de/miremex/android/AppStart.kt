package de.miremex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches the app under Robolectric as Android does on a phone, prints
 * the texts on the screen and saves a PNG of it, first the consent screen, then the pages after Accept,
 * then the stations page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val main = AppHost.launch()
        AppHost.idle(1200)
        show(main, "consent")
        main.findViewById<View>(R.id.btnAccept).performClick()
        AppHost.idle(3300)
        // The first frame starts the grid's enter animation; the screen is shown once it has run.
        AppHost.frame()
        AppHost.idle(1500)
        show(main, "pages")
        AppHost.tap(R.id.tabStations, 500)
        show(main, "stations")
        AppHost.stop()
    }

    private fun show(main: MainActivity, name: String) {
        val root = main.window.decorView
        println("== $name screen: " + AppHost.visibleTexts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        AppHost.frame(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${file.absolutePath}")
    }
}
