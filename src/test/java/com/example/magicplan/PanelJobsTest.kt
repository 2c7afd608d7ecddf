/*
 * Runs the main menu and the panels it opens (colour picker, layers, brush and grid, background
 * image, export, clear), each job as a user does it. Native graphics mode lets the tests build
 * real bitmaps and read back exported files. The draft is written to the "magic_plan_draft" shared
 * preferences some time after each change, so tests that depend on it poll with waitUntil. The
 * draft test then starts a second activity and reads the restored view model.
 */
package com.example.magicplan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.magicplan.viewmodel.CanvasViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The root composable's menu and the panels it shows, each job as a user runs it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelJobsTest : ScreenTest() {

    /**
     * Opens the top bar's menu, then clicks the item with this text.
     */
    private fun menu(item: String) {
        clickIcon("Menu")
        click(item)
    }

    @Test
    fun colourCircleOpensPickerWhoseApplySetsDrawingColour() {
        // This spot in the top bar is the colour circle that opens the picker. Apply closes the
        // picker, and the next stroke takes the chosen colour.
        tap(195, 25)
        clickIcon("Blue")
        click("Apply")
        rule.onNodeWithText("Apply").assertDoesNotExist()
        drag(100 to 200, 200 to 250, 300 to 200)
        assertEquals(Color(0xFF4C6EF5), vm.currentColor)
        assertEquals(0xFF4C6EF5.toInt(), layer.strokes.single().color)
    }

    @Test
    fun layersAddHideOpacityMoveSelectAndDelete() {
        menu("Layers")
        clickIcon("Add Layer")
        // A new layer goes to the front of the list at index 0 and becomes the active layer.
        assertEquals(listOf("Layer 2", "Layer 1"), vm.layers.map { it.name })
        assertEquals(0, vm.activeLayerIndex)

        // The button's description names the layer and switches between Hide and Show.
        clickIcon("Hide Layer 2")
        assertFalse(vm.layers[0].visible)
        clickIcon("Show Layer 2")
        assertTrue(vm.layers[0].visible)
        rule.onAllNodesWithText("Opacity: 100%")[0].assertExists()
        // The first full-opacity slider belongs to Layer 2, the first row in the list. It is set
        // to 0.5.
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f)))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(0.5f, vm.layers.first { it.name == "Layer 2" }.opacity, 0.01f)

        // Moving Layer 2 down swaps the two layers, and the active index follows it to 1.
        clickIcon("Move Layer 2 down")
        assertEquals(listOf("Layer 1", "Layer 2"), vm.layers.map { it.name })
        assertEquals(1, vm.activeLayerIndex)
        val prefs = rule.activity.getSharedPreferences("magic_plan_draft", 0)
        // Waits up to 5000 ms until the saved draft lists Layer 1 before Layer 2, which shows the
        // new order was written.
        rule.waitUntil(5000) { prefs.getString("draft_data", null)?.let { it.indexOf("Layer 1") < it.indexOf("Layer 2") } == true }
        // Clicking a layer's name makes it active, here index 0.
        click("Layer 1")
        assertEquals(0, vm.activeLayerIndex)
        clickIcon("Move Layer 2 up")
        assertEquals(listOf("Layer 2", "Layer 1"), vm.layers.map { it.name })

        // After Layer 1 is deleted, deleting the only remaining layer leaves it in place.
        clickIcon("Delete Layer 1")
        clickIcon("Delete Layer 2")
        assertEquals(listOf("Layer 2"), vm.layers.map { it.name })
    }

    /** On a phone's 411 x 731 dp the panel scrolls to its last row, above the bottom bar. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    fun brushPanelSetsSizesGridSnapSymbolAndText() {
        menu("Brush & Grid")
        // In panel order: pen 5→20, eraser 30→50, wire 2→4, wall thickness 10→20, grid size 25→50,
        // symbol 1→2.
        slide(5f, 1f..50f, 20f)
        slide(30f, 5f..100f, 50f)
        slide(2f, 1f..10f, 4f)
        slide(10f, 5f..30f, 20f)
        slide(25f, 10f..100f, 50f)
        slide(1f, 0.5f..2.5f, 2f)
        // The first switch turns the grid off and the second turns snapping off.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        // The text size slider is the panel's last row. It must scroll into view, and the bottom
        // bar's Pen button must still show below it.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(24f, 12f..80f))).performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Text Size: 24px").assertIsDisplayed()
        slide(24f, 12f..80f, 40f)
        rule.onNodeWithText("Pen").assertIsDisplayed()

        val settings = vm.toolSettings
        assertEquals(listOf(20f, 50f, 4f, 20f, 2f, 40f), with(settings) {
            listOf(penSize, eraserSize, wireSize, wallThickness, symbolSize, textSize)
        })
        assertEquals(50, vm.gridSize)
        assertFalse(vm.showGrid)
        assertFalse(settings.snapEnabled)
        // Close is at the panel's end as well, so it is scrolled to before the click.
        rule.onNodeWithContentDescription("Close").performScrollTo().performClick()
        rule.onNodeWithText("Grid Settings").assertDoesNotExist()
    }

    @Test
    fun backgroundImagePickedShownFadedHiddenAndRemoved() {
        // A 64 x 48 PNG in the cache directory serves as the picked image.
        val image = File(rule.activity.cacheDir, "plan.png")
        image.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        menu("Export")
        click("Pick Image")
        val shadow = shadowOf(rule.activity)
        // Robolectric records the started request rather than opening a picker. The test answers
        // it with the image's file Uri, then waits for the UI to settle before checking the loaded
        // bitmap's width.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        rule.waitForIdle()
        assertEquals(64, vm.backgroundImage?.bitmap?.width)

        // Background opacity starts at 0.5 in a 0.1 to 1 range.
        slide(0.5f, 0.1f..1f, 0.8f)
        assertEquals(0.8f, vm.backgroundImage!!.opacity, 0.01f)
        click("Hide")
        assertFalse(vm.backgroundImage!!.visible)
        click("Show")
        assertTrue(vm.backgroundImage!!.visible)
        // The only switch on this panel decides whether the background goes into exports.
        rule.onNode(isToggleable()).performClick()
        assertFalse(vm.includeBackgroundInExport)
        click("Remove")
        assertNull(vm.backgroundImage)
    }

    @Test
    fun exportWritesPngJpgAndPdfAndShowsTheFileName() {
        drag(100 to 200, 200 to 250, 300 to 200)
        menu("Export")
        // Each button's file must begin with that format's known leading bytes. They are compared
        // as ISO-8859-1, where each byte maps to one char.
        val magic = mapOf("PNG" to "\u0089PNG", "JPG" to "\u00FF\u00D8", "PDF" to "%PDF")
        magic.forEach { (button, start) ->
            click(button)
            val shown = rule.onNodeWithText("Saved ", substring = true).fetchSemanticsNode()
                .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
            // The file name is read from the "Saved …" message and looked for in the app's files
            // directory. Its extension must match the button.
            val file = File(rule.activity.filesDir, shown.removePrefix("Saved "))
            assertTrue(file.name.endsWith("." + button.lowercase()))
            assertEquals(start, String(file.readBytes().copyOf(start.length), Charsets.ISO_8859_1))
        }
    }

    @Test
    fun draftIsSavedAndRestoredByTheNextStart() {
        drag(100 to 200, 200 to 250, 300 to 200)
        click("Symbols")
        click("Ceiling Light")
        tap(200, 400)
        val prefs = rule.activity.getSharedPreferences("magic_plan_draft", 0)
        // Waits until the saved draft contains the symbol, so the restart below finds both the
        // stroke and the symbol.
        rule.waitUntil(5000) { prefs.getString("draft_data", null)?.contains("CEILING_LIGHT") == true }

        var restored: CanvasViewModel? = null
        // A second MainActivity reads the saved draft into its view model. Its single layer must
        // hold the same stroke points and symbol position as this test's active layer.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { restored = ViewModelProvider(it)[CanvasViewModel::class.java] }
        }
        assertNotNull(restored)
        val layer = restored!!.layers.single()
        assertEquals(layer.strokes.map { it.points }, this.layer.strokes.map { it.points })
        assertEquals(Offset(200f, 400f), layer.symbols.single().position)
    }

    @Test
    fun clearLayerAndClearAllCanBeUndone() {
        drag(100 to 200, 200 to 250, 300 to 200)
        // Clear Layer empties the active layer, and one Undo brings the stroke back.
        menu("Clear Layer")
        assertTrue(layer.strokes.isEmpty())
        clickIcon("Undo")
        assertEquals(1, layer.strokes.size)

        menu("Layers")
        clickIcon("Add Layer")
        clickIcon("Close")
        // Clear All leaves a single empty layer, and one Undo restores both layers.
        menu("Clear All")
        assertEquals(1, vm.layers.size)
        assertTrue(layer.strokes.isEmpty())
        clickIcon("Undo")
        assertEquals(2, vm.layers.size)
    }
}
