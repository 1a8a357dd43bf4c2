package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (`mvn -B test -Dtest=AppStart`): the backend stand-in from stubs/ runs and the
 * app's own server-endpoint setting points at it (TestBackend), Robolectric launches MainActivity, and the screen it
 * opens on is saved as target/screens/login.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val backend = TestBackend()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
                scenario.onActivity { save(it.window.decorView, File("target/screens/login.png")) }
                println("MainActivity arrancó contra el servidor de reemplazo ${backend.server.endpoint}")
            }
        } finally {
            backend.shutdown()
        }
    }

    private fun save(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${file.absolutePath}")
    }
}
