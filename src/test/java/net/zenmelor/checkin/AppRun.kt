package net.zenmelor.checkin

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test (surefire's default includes pass it over): starts the app in Robolectric, its host
 * here, as Android starts it from the manifest, against the server that -Dcheckin.baseUrl names,
 * and saves a picture of its first screen to target/first-screen.png. See README.md.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRun {
    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Let the first screen's requests come back and draw.
            repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
