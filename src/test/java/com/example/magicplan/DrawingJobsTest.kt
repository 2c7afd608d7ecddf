/*
 * Runs the canvas tools and the top and bottom bars through ScreenTest's helpers, one user job per
 * test. Each test then checks the view model and its active layer for the outcome. Taps, drags and
 * pinches go to the root node at screen positions, which equal canvas positions until the view is
 * zoomed or panned. Floor Plan tools are reached through floorPanel, which opens the panel and
 * scrolls its list to the item before the click, because the item may be off screen.
 */
package com.example.magicplan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import com.example.magicplan.data.OpeningType
import com.example.magicplan.data.StairsDirection
import com.example.magicplan.data.SymbolType
import com.example.magicplan.data.Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The canvas and bar jobs, each as a user runs it. */
class DrawingJobsTest : ScreenTest() {

    /**
     * Opens the Symbols panel, picks Ceiling Light and taps once, so the test starts with exactly
     * one ceiling light at (x, y). The callers pass multiples of 25, so snapping leaves the symbol
     * where it was tapped.
     */
    private fun placeSymbol(x: Int, y: Int) {
        click("Symbols")
        click("Ceiling Light")
        tap(x, y)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun penDrawsStrokeInColourAndSizeAndTogglesQuickSettings() {
        click("Pen")
        rule.onNodeWithText("Size: 5px").assertExists()
        // The slider is found by its current value and range, so 5 must still be the pen size
        // here. Moving it to 12 is what the stroke width check below expects.
        slide(5f, 1f..50f, 12f)
        // The colour row, wider than a 360dp screen, scrolls to its last swatch.
        val colourRow = rule.onNodeWithText("Color").onParent().onChildren().onLast()
        colourRow.onChildren().onLast().performScrollTo().performClick()
        // Clicking the active tool's button a second time hides its quick settings, so the size
        // label must be gone.
        click("Pen")
        rule.onNodeWithText("Size: 12px").assertDoesNotExist()

        // Four touch positions, so the stroke should hold at least four points.
        drag(100 to 200, 150 to 240, 200 to 210, 250 to 260)
        val stroke = layer.strokes.single()
        assertTrue(stroke.points.size >= 4)
        assertEquals(12f, stroke.strokeWidth)
        // The colour is the last swatch picked above, stored as an ARGB int.
        assertEquals(0xFFBE4BDB.toInt(), stroke.color)
        assertFalse(stroke.isWire)

        // A second finger landing mid-stroke ends the stroke when the fingers lift.
        rule.onRoot().performTouchInput {
            // Finger 0 starts a stroke. Finger 1 lands while it is still down, and the gesture
            // must still leave one finished stroke and no points in progress.
            down(0, Offset(100f, 400f))
            moveBy(0, Offset(50f, 0f))
            down(1, Offset(300f, 400f))
            moveBy(1, Offset(20f, 0f))
            up(0)
            up(1)
        }
        // One stroke from the first drag plus one from this gesture, so the second finger adds no
        // stroke of its own.
        assertEquals(2, layer.strokes.size)
        assertTrue(vm.currentPoints.isEmpty())
    }

    @Test
    fun eraserCutsStrokesAndRemovesShapesUnderIt() {
        // A horizontal stroke at y = 200 from x = 50 to 350, one point every 10 px (31 points).
        drag(*(50..350 step 10).map { it to 200 }.toTypedArray())
        click("Shapes")
        click("Rectangle")
        drag(100 to 300, 200 to 400)
        assertEquals(1, layer.shapes.size)

        click("Eraser")
        rule.onNodeWithText("Size: 30px").assertExists()
        // The eraser, 30 px by default, goes down through x = 200 and cuts the stroke into two
        // pieces. It ends at (150, 350), inside the rectangle spanning (100, 300) to (200, 400),
        // so the rectangle is removed whole.
        drag(200 to 150, 200 to 200, 200 to 250, 150 to 350)
        assertEquals(2, layer.strokes.size)
        assertTrue(layer.shapes.isEmpty())
    }

    @Test
    fun wireDrawsDashedStrokeInWireColourAndThickness() {
        click("Wire")
        // The wire size slider runs 1 to 10 and starts at 2.
        slide(2f, 1f..10f, 6f)
        drag(100 to 200, 200 to 200, 300 to 250)
        val wire = layer.strokes.single()
        assertTrue(wire.isWire)
        assertEquals(6f, wire.strokeWidth)
        assertEquals(0xFF0066CC.toInt(), wire.color)
    }

    @Test
    fun shapesPanelPicksCircleAndPolygon() {
        click("Shapes")
        click("Circle")
        drag(100 to 200, 200 to 300)
        click("Shapes")
        click("Polygon")
        drag(250 to 200, 350 to 300)
        // Shapes are stored in the order drawn, and each keeps the tool that made it. Start and
        // end are the first and last points of its drag.
        assertEquals(listOf(Tool.CIRCLE, Tool.POLYGON), layer.shapes.map { it.type })
        assertEquals(Offset(100f, 200f), layer.shapes[0].start)
        assertEquals(Offset(200f, 300f), layer.shapes[0].end)
    }

    @Test
    fun roomTapsAddCornersAndTapNearFirstClosesIt() {
        // Four taps at the corners of a 200 x 200 square add one corner each while the room is
        // open.
        floorPanel("Room")
        click("Room")
        tap(100, 200)
        tap(300, 200)
        tap(300, 400)
        tap(100, 400)
        assertEquals(4, vm.currentRoomCorners.size)
        // This tap is 10 px from the first corner on each axis, near enough to close the room. No
        // fifth corner is added, and the last wall ends on the first corner's own id.
        tap(110, 210)
        val room = layer.floorPlan.rooms.single()
        assertEquals(4, room.corners.size)
        assertEquals(4, room.walls.size)
        assertEquals(room.corners[0].id, room.walls[3].endPoint.id)
        assertFalse(vm.isDrawingRoom)
        assertEquals(Tool.SELECT, vm.currentTool)
    }

    @Test
    fun wallEndsSnapToNearbyWallEnd() {
        floorPanel("Wall")
        click("Wall")
        drag(100 to 200, 200 to 200, 300 to 200)
        drag(305 to 205, 300 to 300, 300 to 400)
        val (first, second) = layer.floorPlan.walls
        assertEquals(Offset(100f, 200f), first.startPoint.toOffset())
        assertEquals(first.endPoint.id, second.startPoint.id)
    }

    @Test
    fun doorTapJoinsNearestWall() {
        floorPanel("Wall")
        click("Wall")
        // A horizontal wall from (100, 200) to (300, 200). The door tap below lands on its middle.
        drag(100 to 200, 300 to 200)
        floorPanel("Door")
        click("Door")
        tap(200, 200)
        val door = layer.floorPlan.openings.single()
        assertEquals(OpeningType.DOOR, door.type)
        // 80 is the default door width. After one door is placed, the tool returns to Select.
        assertEquals(80f, door.width)
        assertEquals(layer.floorPlan.walls.single().id, door.wallId)
        assertEquals(Tool.SELECT, vm.currentTool)
    }

    @Test
    fun stairsTapPlacesStairs() {
        floorPanel("Stairs")
        click("Stairs")
        tap(200, 300)
        val stairs = layer.floorPlan.stairs.single()
        assertEquals(Offset(200f, 300f), stairs.position)
        assertEquals(StairsDirection.UP, stairs.direction)
        // With the default settings, stairs point up and are 100 wide and 200 high, placed at the
        // tap.
        assertEquals(100f, stairs.width)
        assertEquals(200f, stairs.height)
    }

    @Test
    fun addCornerSplitsSelectedRoomWall() {
        // A Quick Room of the default 200 size is centred on (250, 350), so its top wall runs from
        // (150, 250) to (350, 250). The new room is selected, so Deselect comes first and the next
        // tap selects only the top wall.
        floorPanel("Quick Room")
        click("Quick Room")
        tap(250, 350)
        click("Deselect")
        tap(250, 250)
        click("Add Corner")
        // The hint confirms add-corner mode before the tap on the selected wall.
        rule.onNodeWithText("Tap on the selected wall to add corner").assertExists()
        tap(200, 250)
        val room = layer.floorPlan.rooms.single()
        assertEquals(5, room.corners.size)
        // The new corner at (200, 250) is inserted between the first two corners, at index 1,
        // making five.
        assertEquals(Offset(200f, 250f), room.corners[1].toOffset())
        assertFalse(vm.isAddingCorner)
    }

    @Test
    fun symbolIsPlacedOnceAtTheTap() {
        click("Symbols")
        // Symbol size starts at 1 in a 0.5 to 2.5 range and is set to 1.5 before the symbol is
        // picked.
        slide(1f, 0.5f..2.5f, 1.5f)
        click("Ceiling Light")
        tap(200, 300)
        // The second tap must not place another symbol.
        tap(300, 300)
        val symbol = layer.symbols.single()
        assertEquals(SymbolType.CEILING_LIGHT, symbol.type)
        assertEquals(Offset(200f, 300f), symbol.position)
        assertEquals(1.5f, symbol.size)
    }

    @Test
    fun selectTapSelectsSymbolAndDragMovesIt() {
        placeSymbol(200, 300)
        // Under Select, a press that starts on the symbol selects it and the drag moves it. The
        // asserted end is (250, 350).
        drag(200 to 300, 250 to 300, 300 to 350)
        assertEquals(layer.symbols.single().id, vm.selection.selectedSymbolId)
        assertEquals(Offset(250f, 350f), layer.symbols.single().position)
    }

    @Test
    fun rotateChipsAndGreenHandleTurnSelection() {
        placeSymbol(200, 300)
        tap(200, 300)
        // The chips add to the rotation: 45 - 15 = 30.
        click("+45°")
        click("-15°")
        assertEquals(30f, layer.symbols.single().rotation)

        // The handle sits 55 above the symbol; dragging it to the right turns the symbol by 90.
        drag(200 to 245, 250 to 300)
        // 30 from the chips plus the handle's quarter turn gives 120.
        assertEquals(120f, layer.symbols.single().rotation, 0.01f)
        // Turning by the handle does not move the symbol.
        assertEquals(Offset(200f, 300f), layer.symbols.single().position)
    }

    @Test
    fun cloneDeleteAndDeselectFromActionBar() {
        placeSymbol(200, 300)
        tap(200, 300)
        click("Clone")
        // Clone adds a copy offset by 40 on each axis, here at (240, 340).
        assertEquals(listOf(Offset(200f, 300f), Offset(240f, 340f)), layer.symbols.map { it.position })
        // Delete removes the clone, not the original, so the selection has moved to the copy.
        click("Delete")
        assertEquals(listOf(Offset(200f, 300f)), layer.symbols.map { it.position })
        // The original is selected again so that Deselect has something to clear. Its action bar,
        // Clone included, then goes away.
        tap(200, 300)
        click("Deselect")
        assertNull(vm.selection.selectedSymbolId)
        rule.onNodeWithText("Clone").assertDoesNotExist()
    }

    @Test
    fun viewZoomsPinchesAndPans() {
        clickIcon("Zoom In")
        // The two steps do not cancel: Zoom In shows 130%, then Zoom Out shows 97%. Only Reset
        // returns to 100%.
        rule.onNodeWithText("130%").assertExists()
        clickIcon("Zoom Out")
        rule.onNodeWithText("97%").assertExists()
        clickIcon("Reset")
        rule.onNodeWithText("100%").assertExists()

        rule.onRoot().performTouchInput {
            // Two fingers start 50 px apart and end 150 px apart, so the scale must pass 1.5.
            pinch(Offset(200f, 300f), Offset(150f, 300f), Offset(250f, 300f), Offset(300f, 300f))
        }
        assertTrue(vm.transform.value.scale > 1.5f)

        clickIcon("Reset")
        rule.onRoot().performTouchInput {
            // Fingers far apart: the centroid's jump as the second lands is not panned.
            down(0, Offset(100f, 300f))
            down(1, Offset(340f, 300f))
            // Both fingers move 10 px four times, giving a 40 px pan. The centroid's jump of 120
            // px when finger 1 lands must not count, and the two-finger gesture must draw nothing.
            repeat(4) {
                updatePointerBy(0, Offset(10f, 0f))
                updatePointerBy(1, Offset(10f, 0f))
                move()
            }
            up(0)
            up(1)
        }
        assertEquals(40f, vm.transform.value.offsetX, 0.01f)
        assertTrue(layer.strokes.isEmpty())

        click("Move")
        // With the Move tool, a one-finger drag pans by its total movement of (60, 30). Added to
        // the earlier 40, that gives offsetX 100 and offsetY 30.
        drag(200 to 300, 230 to 320, 260 to 330)
        assertEquals(100f, vm.transform.value.offsetX, 0.01f)
        assertEquals(30f, vm.transform.value.offsetY, 0.01f)
    }

    @Test
    fun topBarGridButtonTurnsGridOffAndOn() {
        // The grid is shown at start, and each click flips vm.showGrid.
        clickIcon("Grid")
        assertFalse(vm.showGrid)
        clickIcon("Grid")
        assertTrue(vm.showGrid)
    }

    @Test
    fun undoAndRedoAreEnabledOnlyWithAStep() {
        // With no history Undo is disabled. After one stroke Undo is enabled and Redo is not, and
        // each button is disabled again once its last step is used.
        rule.onNodeWithContentDescription("Undo").assertIsNotEnabled()
        drag(100 to 200, 200 to 250, 300 to 200)
        rule.onNodeWithContentDescription("Undo").assertIsEnabled()
        rule.onNodeWithContentDescription("Redo").assertIsNotEnabled()
        clickIcon("Undo")
        assertTrue(layer.strokes.isEmpty())
        rule.onNodeWithContentDescription("Undo").assertIsNotEnabled()
        clickIcon("Redo")
        assertEquals(1, layer.strokes.size)
        rule.onNodeWithContentDescription("Redo").assertIsNotEnabled()
    }
}
