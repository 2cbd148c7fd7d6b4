package com.example.calorielens

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/**
 * Starts the app here (README: `mvn -B -q test -Dtest=StartApp`): the stand-ins from stubs/, then
 * MainActivity under Robolectric; prints what the first screen shows and draws it to
 * target/sito-start.png. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        StubServers.start()
        rule.waitForNoText("Восстанавливаю вход…")
        rule.waitForIdle()
        println("Sito, first screen:")
        rule.screenTexts().forEach { println("  $it") }
        val root = rule.activity.window.decorView.rootView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/sito-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
