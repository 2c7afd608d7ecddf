/*
 * Robolectric tests that start each CanvasViewModel from a draft written into shared preferences
 * beforehand, then drive it with tool changes and startStroke, continueStroke and endStroke calls
 * in the order a touch would make them. Items in the draft get ids by kind and position, such as
 * s0, y1 or h0, so assertions can follow them through erasing, selection, cloning and loading.
 * Other checks cover undo and redo limits, the stored draft after edits, and the pixel bounds used
 * for export.
 */
package com.example.magicplan

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.example.magicplan.data.Tool
import com.example.magicplan.viewmodel.CanvasViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules that the jobs rest on, called on the view model as the canvas calls it. */
@RunWith(RobolectricTestRunner::class)
class CanvasViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Mode 0 is MODE_PRIVATE; its draft_data entry is what the view model loads when it is
     * constructed, as the restore test shows.
     */
    private val prefs = app.getSharedPreferences("magic_plan_draft", 0)

    /** A start, with this draft stored before it: one layer holding these items. */
    private fun start(
        strokes: List<List<Offset>> = emptyList(),
        symbols: List<Triple<String, Offset, Float>> = emptyList(),
        shapes: List<Triple<String, Offset, Offset>> = emptyList()
    ): CanvasViewModel {
        // Strokes, symbols and shapes each get an id from their kind letter and index; every
        // stroke and shape shares one fixed colour value and a width of 5.
        val layer = JSONObject().put("id", "L1").put("name", "Layer 1")
            .put("strokes", JSONArray(strokes.mapIndexed { i, points ->
                JSONObject().put("id", "s$i").put("color", -16777216).put("strokeWidth", 5.0)
                    .put("points", JSONArray(points.map { JSONObject().put("x", it.x.toDouble()).put("y", it.y.toDouble()) }))
            }))
            .put("symbols", JSONArray(symbols.mapIndexed { i, (type, at, size) ->
                JSONObject().put("id", "y$i").put("type", type).put("x", at.x.toDouble()).put("y", at.y.toDouble()).put("size", size.toDouble())
            }))
            .put("shapes", JSONArray(shapes.mapIndexed { i, (type, from, to) ->
                JSONObject().put("id", "h$i").put("type", type).put("startX", from.x.toDouble()).put("startY", from.y.toDouble())
                    .put("endX", to.x.toDouble()).put("endY", to.y.toDouble()).put("color", -16777216).put("strokeWidth", 5.0)
            }))
        // commit writes synchronously, unlike apply, so the draft is stored before the constructor
        // on the next line reads it.
        prefs.edit().putString("draft_data", JSONObject().put("layers", JSONArray(listOf(layer))).toString()).commit()
        return CanvasViewModel(app)
    }

    /**
     * The layer the tools act on, looked up again on every use so it reflects the latest list.
     */
    private val CanvasViewModel.layer get() = layers[activeLayerIndex]

    /**
     * One gesture: the first point starts it, the rest continue it, then endStroke; at least one
     * point is needed, since offsets[0] throws on an empty list.
     */
    private fun CanvasViewModel.press(vararg points: Pair<Float, Float>) {
        val offsets = points.map { Offset(it.first, it.second) }
        startStroke(offsets[0])
        offsets.drop(1).forEach { continueStroke(it) }
        endStroke()
    }

    @Test
    fun eraserSplitsStrokesAroundItsHitsAndRemovesShapesWhoseCentreItReaches() {
        // One stroke of eleven points from x 0 to 100 along y 100, a 30 by 40 rectangle, and a
        // line of the same extent 100 lower.
        val vm = start(
            strokes = listOf((0..10).map { Offset(it * 10f, 100f) }),
            shapes = listOf(Triple("RECTANGLE", Offset(200f, 200f), Offset(230f, 240f)), Triple("LINE", Offset(200f, 300f), Offset(230f, 340f)))
        )
        vm.updateTool(Tool.ERASER)
        // Hits at 40, 50 and 60 take two neighbours each side: 0..10 and 90..100 remain.
        vm.press(50f to 100f)
        assertEquals(listOf(listOf(0f, 10f), listOf(90f, 100f)), vm.layer.strokes.map { s -> s.points.map { it.x } })
        // Both pieces are new strokes; none keeps the id s0.
        assertTrue(vm.layer.strokes.none { it.id == "s0" })

        // Reach is the radius 15 plus a quarter of the 50 diagonal, from the centre (215, 220).
        vm.press(242f to 220f, 243f to 320f)
        // The first touch is 27 from the rectangle's centre, inside its 27.5 reach; the drag ends
        // 28 from the line's centre (215, 320), just outside, so only h1 remains.
        assertEquals(listOf("h1"), vm.layer.shapes.map { it.id })
    }

    @Test
    fun snappingPrefersCornersToTheGridAndStopsWhenOff() {
        val vm = start()
        vm.updateTool(Tool.WALL)
        vm.startStroke(Offset(112f, 137f))
        // The first wall tap lands on (100, 125) rather than where it was made; the second is kept
        // as given.
        assertEquals(Offset(100f, 125f), vm.currentShapeStart)
        vm.startStroke(Offset(120f, 140f))
        assertEquals(Offset(120f, 140f), vm.currentShapeStart)

        // 240 is 15 from the grid line, too far to snap, so the room's corner is at (140, 140).
        vm.startQuickRoomPlacement()
        vm.startStroke(Offset(240f, 240f))
        vm.updateTool(Tool.WALL)
        vm.startStroke(Offset(147f, 133f))
        // (147, 133) is 7 from the quick room's corner on each axis, and the start moves onto that
        // corner.
        assertEquals(Offset(140f, 140f), vm.currentShapeStart)

        // With snapping toggled off, the same point as the first tap is kept unchanged.
        vm.toggleSnapEnabled()
        vm.startStroke(Offset(112f, 137f))
        assertEquals(Offset(112f, 137f), vm.currentShapeStart)
    }

    @Test
    fun roomClosesOnlyNearItsFirstCornerOnceItHasThree() {
        val vm = start()
        vm.updateTool(Tool.ROOM)
        vm.startStroke(Offset(100f, 100f))
        vm.startStroke(Offset(300f, 100f))
        // (110, 110) is only about 14 from the first corner, yet it becomes a corner because just
        // two existed.
        vm.startStroke(Offset(110f, 110f))
        assertEquals(3, vm.currentRoomCorners.size)
        vm.startStroke(Offset(300f, 300f))
        // (150, 100) is 50 from the first corner, too far to close the room, so it becomes a fifth
        // corner.
        vm.startStroke(Offset(150f, 100f))
        assertEquals(5, vm.currentRoomCorners.size)
        // (120, 110) is about 22 from the first corner, and with five corners in place this tap
        // closes the room instead of adding one.
        vm.startStroke(Offset(120f, 110f))
        val room = vm.layer.floorPlan.rooms.single()
        assertEquals(5, room.walls.size)
        // Wall i starts at corner i, so the closed room's walls follow its corners in order.
        assertEquals(room.corners.map { it.id }, room.walls.map { it.startPoint.id })
        assertFalse(vm.isDrawingRoom)
    }

    @Test
    fun openingJoinsTheWallWithTheNearestMidpointWithin40() {
        val vm = start()
        vm.updateTool(Tool.WALL)
        vm.press(100f to 200f, 300f to 200f)
        vm.press(300f to 200f, 300f to 400f)
        val (horizontal, vertical) = vm.layer.floorPlan.walls
        // The second wall begins where the first ends, and both refer to the same point by id.
        assertEquals(horizontal.endPoint.id, vertical.startPoint.id)

        vm.updateTool(Tool.WINDOW)
        vm.startStroke(Offset(275f, 225f))
        vm.updateTool(Tool.DOOR)
        vm.startStroke(Offset(300f, 375f))
        vm.updateTool(Tool.DOOR)
        vm.startStroke(Offset(500f, 500f))
        // The window at (275, 225) joins the horizontal wall, the door at (300, 375) the vertical
        // one, and the door at (500, 500), near neither, stays unattached.
        assertEquals(listOf(horizontal.id, vertical.id, null), vm.layer.floorPlan.openings.map { it.wallId })
        // Widths follow the tool: 60 for the window and 80 for each door, attached or not.
        assertEquals(listOf(60f, 80f, 80f), vm.layer.floorPlan.openings.map { it.width })
    }

    @Test
    fun selectionTakesTheFirstHitInOrderAndAMissClearsIt() {
        val vm = start(
            symbols = listOf(Triple("SOCKET_USB", Offset(500f, 500f), 1f)),
            shapes = listOf(Triple("RECTANGLE", Offset(450f, 450f), Offset(550f, 550f)))
        )
        // Quick placement from the tap at (200, 200) gives a room whose first corner is at (100,
        // 100) and whose first wall runs to (300, 100), as the drag test also shows.
        vm.startQuickRoomPlacement()
        vm.startStroke(Offset(200f, 200f))
        vm.updateTool(Tool.SELECT)

        // (510, 510) is on both the symbol and the rectangle, and the symbol is the one taken.
        vm.startStroke(Offset(510f, 510f))
        assertEquals("y0", vm.selection.selectedSymbolId)
        vm.startStroke(Offset(540f, 540f))
        assertEquals("h0", vm.selection.selectedShapeId)
        // Selecting the shape clears the symbol id.
        assertNull(vm.selection.selectedSymbolId)

        val room = vm.layer.floorPlan.rooms.single()
        vm.startStroke(Offset(105f, 105f))
        assertEquals(room.corners[0].id, vm.selection.selectedWallPointId)
        // A tap on the first wall away from its corners selects the wall and its room together.
        vm.startStroke(Offset(200f, 105f))
        assertEquals(room.walls[0].id, vm.selection.selectedWallId)
        assertEquals(room.id, vm.selection.selectedRoomId)
        // Inside the room, away from the walls, only the room stays selected and the wall id is
        // cleared.
        vm.startStroke(Offset(200f, 200f))
        assertEquals(room.id, vm.selection.selectedRoomId)
        assertNull(vm.selection.selectedWallId)

        vm.startStroke(Offset(800f, 800f))
        // A tap on empty canvas resets the whole selection to its default.
        assertEquals(com.example.magicplan.data.SelectionState(), vm.selection)
    }

    @Test
    fun draggingARoomCornerMovesBothWallsThatShareIt() {
        val vm = start()
        vm.startQuickRoomPlacement()
        vm.startStroke(Offset(200f, 200f))
        vm.updateTool(Tool.SELECT)
        // The touch starts on the room's first corner at (100, 100) and moves through two points;
        // the corner ends at (75, 75).
        vm.press(100f to 100f, 75f to 100f, 50f to 75f)
        val room = vm.layer.floorPlan.rooms.single()
        assertEquals(Offset(75f, 75f), room.corners[0].toOffset())
        assertEquals(Offset(75f, 75f), room.walls[0].startPoint.toOffset())
        // The first wall's start and the last wall's end share the dragged corner and move with
        // it, while the first wall's far end stays put.
        assertEquals(Offset(75f, 75f), room.walls[3].endPoint.toOffset())
        assertEquals(Offset(300f, 100f), room.walls[0].endPoint.toOffset())
    }

    @Test
    fun cloneOffsetsAndSelectsTheCopyAndDeleteSparesARoomWhenAWallIsSelected() {
        val vm = start(symbols = listOf(Triple("METER", Offset(100f, 100f), 1f)))
        vm.updateTool(Tool.SELECT)
        vm.startStroke(Offset(100f, 100f))
        vm.cloneSelected()
        vm.cloneSelected()
        // Each clone is placed 40 along from the selected item and becomes the selection, so the
        // second copy is offset from the first copy, not the original.
        assertEquals(listOf(100f, 140f, 180f), vm.layer.symbols.map { it.position.x })
        assertEquals(vm.layer.symbols[2].id, vm.selection.selectedSymbolId)
        vm.deleteSelected()
        // deleteSelected removes only the selected third symbol.
        assertEquals(listOf(100f, 140f), vm.layer.symbols.map { it.position.x })

        vm.startQuickRoomPlacement()
        vm.startStroke(Offset(500f, 500f))
        // Right after quick placement the new room is what gets cloned, so placement leaves it
        // selected.
        vm.cloneSelected()
        val (room, copy) = vm.layer.floorPlan.rooms
        assertEquals(room.corners.map { it.toOffset() + Offset(40f, 40f) }, copy.corners.map { it.toOffset() })
        // The copy's walls start at the copy's own corner ids, not the original's.
        assertEquals(copy.corners.map { it.id }, copy.walls.map { it.startPoint.id })

        vm.updateTool(Tool.SELECT)
        // The original room spans 400 to 600, so (500, 400) lies on its first wall.
        vm.startStroke(Offset(500f, 400f))
        assertEquals(room.walls[0].id, vm.selection.selectedWallId)
        vm.deleteSelected()
        // Deleting with a wall selected removes neither room.
        assertEquals(2, vm.layer.floorPlan.rooms.size)
        // (520, 480) lies inside both the original and its copy, which spans 440 to 640; the
        // original is the one selected and deleted.
        vm.startStroke(Offset(520f, 480f))
        vm.deleteSelected()
        assertEquals(listOf(copy.id), vm.layer.floorPlan.rooms.map { it.id })
    }

    @Test
    fun undoStopsAtTheStartRedoAtTheTopAndANewEditDropsRedo() {
        val vm = start()
        // Undo with an empty history does nothing.
        vm.undo()
        assertFalse(vm.canUndo)
        vm.addLayer()
        vm.addLayer()
        vm.undo()
        vm.undo()
        vm.undo()
        // Two adds gave three layers; the third undo has nothing left to revert.
        assertEquals(1, vm.layers.size)
        assertFalse(vm.canUndo)
        vm.redo()
        vm.redo()
        vm.redo()
        assertEquals(3, vm.layers.size)
        assertFalse(vm.canRedo)
        vm.undo()
        vm.addLayer()
        // An edit after an undo drops what redo could have restored.
        assertFalse(vm.canRedo)

        // 510 clears followed by 600 undos end with three layers and no undo left, so the older
        // history, the layer additions included, was no longer kept.
        repeat(510) { vm.clearCurrentLayer() }
        repeat(600) { vm.undo() }
        assertEquals(3, vm.layers.size)
        assertFalse(vm.canUndo)
    }

    @Test
    fun draftIsWrittenAndReadBackAndBadItemsAreSkipped() {
        val restored = start(
            symbols = listOf(Triple("NO_SUCH_SYMBOL", Offset.Zero, 1f), Triple("BELL", Offset(5f, 5f), 1f)),
            shapes = listOf(Triple("ARROW", Offset.Zero, Offset(1f, 1f)), Triple("LINE", Offset.Zero, Offset(9f, 9f)))
        )
        // The unknown symbol type and the first shape are dropped on load, while the items after
        // them still load.
        assertEquals(listOf("y1"), restored.layer.symbols.map { it.id })
        assertEquals(listOf("h1"), restored.layer.shapes.map { it.id })

        val vm = start()
        vm.updateTool(Tool.PEN)
        vm.press(10f to 10f, 60f to 20f)
        vm.updateSelectedSymbol(com.example.magicplan.data.SymbolType.WIFI_AP)
        vm.startStroke(Offset(300f, 300f))
        vm.updateTool(Tool.CIRCLE)
        vm.press(400f to 400f, 450f to 480f)
        // Both sides swap the floor plan for the same empty one, so it is left out of the
        // comparison.
        val saved = vm.layers.map { it.copy(floorPlan = com.example.magicplan.data.FloorPlan(id = "")) }
        val deadline = System.currentTimeMillis() + 5000
        var next: List<com.example.magicplan.data.Layer>
        do {
            // The saved draft appears only after some delay, so the loop lets the main looper run
            // and reloads a fresh view model until it matches or five seconds pass.
            ShadowLooper.idleMainLooper()
            next = CanvasViewModel(app).layers.map { it.copy(floorPlan = com.example.magicplan.data.FloorPlan(id = "")) }
        } while (next != saved && System.currentTimeMillis() < deadline)
        assertEquals(saved, next)
        // One stroke, one symbol and one shape.
        assertEquals(3, next.single().let { it.strokes.size + it.symbols.size + it.shapes.size })

        // Saves are stored in the order of the edits: Clear All soon after an edit of a large
        // drawing leaves the cleared draft, not the larger one that took longer to save.
        fun storedStrokes() = JSONObject(prefs.getString("draft_data", null)!!).getJSONArray("layers")
            .let { layers -> (0 until layers.length()).sumOf { layers.getJSONObject(it).getJSONArray("strokes").length() } }
        for (pause in listOf(5L, 10L, 20L)) {
            // 300 strokes of 300 points each make a draft slow to save; addLayer starts a save of
            // it, and clearAll a few milliseconds later starts one of the empty drawing.
            val large = start(strokes = List(300) { y -> List(300) { Offset(it.toFloat(), y.toFloat()) } })
            large.addLayer()
            Thread.sleep(pause)
            large.clearAll()
            val until = System.currentTimeMillis() + 5000
            while (storedStrokes() > 0 && System.currentTimeMillis() < until) Thread.sleep(20)
            // The extra half second catches a late save of the large draft overwriting the cleared
            // one.
            Thread.sleep(500)
            assertEquals(0, storedStrokes())
        }
    }

    @Test
    fun exportBoundsPadTheVisibleDrawingAndClampToTheExportArea() {
        // A drawing with nothing in it has no bounds.
        assertNull(start().getDrawingBounds())
        val vm = start(symbols = listOf(Triple("BELL", Offset(500f, 500f), 1.5f), Triple("BELL", Offset(1990f, 1990f), 1f)))
        // The bounds start 120 before the first symbol and are cut off at 2000 on the right and
        // bottom, which the second symbol would pass.
        assertEquals(android.graphics.Rect(380, 380, 2000, 2000), vm.getDrawingBounds())
        val bitmap = vm.createBitmap()
        // The bitmap is as wide as the bounds: 2000 minus 380.
        assertEquals(1620, bitmap.width)
        vm.toggleLayerVisibility(0)
        assertNull(vm.getDrawingBounds())
        // With the only layer hidden there are no bounds, and the bitmap then takes some other
        // width.
        assertNotEquals(1620, vm.createBitmap().width)
    }
}
