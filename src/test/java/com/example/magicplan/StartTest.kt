/*
 * Launches MainActivity under Robolectric with native graphics, checks that the bar labels exist,
 * then copies the window's pixels into a bitmap, saves it as a PNG and counts grey pixels along
 * the middle row to show that a grid is drawn.
 */
package com.example.magicplan

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: launches MainActivity and writes what it shows to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTopBarCanvasWithGridAndBottomBar() {
        rule.onNodeWithContentDescription("Menu").assertExists()
        rule.onNodeWithText("100%").assertExists()
        rule.onNodeWithText("Pen").assertExists()
        rule.onNodeWithText("Floor").assertExists()

        val window = rule.activity.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(window, bitmap, { copied = it == PixelCopy.SUCCESS }, Handler(Looper.getMainLooper()))
        // PixelCopy reports back on the main looper, so the looper must be idled before copied is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(copied)
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The grid's grey lines cross the white canvas in the middle of the screen.
        val row = view.height / 2
        val gridPixels = (0 until view.width).count {
            val c = bitmap.getPixel(it, row)
            // A pixel counts when its blue and green bytes match and blue lies in 0xC0..0xF0:
            // 0xFFD0D0D0 passes, while white 0xFFFFFFFF is out of range.
            c and 0xFF == (c shr 8) and 0xFF && c and 0xFF in 0xC0..0xF0
        }
        assertTrue("grid lines across the canvas: $gridPixels", gridPixels > 5)
    }
}
