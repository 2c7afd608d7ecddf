/*
 * Runs the Floor Plan panel's controls and checks what each one changes in the tool settings, the
 * floor plan or the grid. Every row is reached through floorPanel, which opens the panel if needed
 * and scrolls its list to the row. Sliders are found by their current value and range, so each
 * test sets them starting from the defaults. Dropdown rows go through choose, which also checks
 * that the row shows the chosen option.
 */
package com.example.magicplan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.magicplan.data.OpeningType
import com.example.magicplan.data.StairsDirection
import com.example.magicplan.data.Tool
import com.example.magicplan.data.ToolSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Floor Plan panel's jobs, each as a user runs it. */
class FloorPlanPanelTest : ScreenTest() {

    /**
     * The row is matched by its text together with a click action, so the label's other copies
     * don't match. The option is looked for only inside the popup, because the same text may also
     * appear on the panel. The last step checks that the row now shows the option.
     */
    private fun choose(row: String, option: String) {
        floorPanel(hasText(row) and hasClickAction())
        rule.onNode(hasText(row) and hasClickAction()).performClick()
        rule.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
        rule.onNode(hasText(row) and hasClickAction()).assert(hasText(option))
    }

    /**
     * Places a Quick Room centred on (250, 350) at the current Quick Room size.
     */
    private fun placeQuickRoom() {
        floorPanel("Quick Room")
        click("Quick Room")
        tap(250, 350)
    }

    @Test
    fun roomDrawingIsCancelledFromThePanel() {
        floorPanel("Room")
        click("Room")
        tap(100, 200)
        tap(300, 200)
        // Cancelling drops the two corners tapped so far and leaves the floor plan without a room.
        floorPanel("\u2715 Cancel Drawing")
        click("\u2715 Cancel Drawing")
        assertFalse(vm.isDrawingRoom)
        assertTrue(vm.currentRoomCorners.isEmpty())
        assertTrue(layer.floorPlan.rooms.isEmpty())
    }

    @Test
    fun doorDoubleDoorAndWindowWidthsSetBySliders() {
        // Each label shows the slider's current value. Door, double door and window widths are
        // kept apart: the double door placed below uses 150, while the other two settings keep 100
        // and 90.
        floorPanel("Door Width: 80px")
        slide(80f, 40f..150f, 100f)
        floorPanel("Double Door Width: 120px")
        slide(120f, 80f..200f, 150f)
        floorPanel("Window Width: 60px")
        slide(60f, 30f..120f, 90f)
        floorPanel("Double")
        click("Double")
        tap(200, 300)
        val opening = layer.floorPlan.openings.single()
        assertEquals(OpeningType.DOUBLE_DOOR, opening.type)
        assertEquals(150f, opening.width)
        assertEquals(100f, vm.toolSettings.doorWidth)
        assertEquals(90f, vm.toolSettings.windowWidth)
    }

    @Test
    fun stairsDirectionWidthAndHeight() {
        // Down is chosen before the stairs are placed, so they take that direction and the two
        // sizes set below.
        floorPanel("\u2193 Down")
        click("\u2193 Down")
        floorPanel("Stairs Width: 100px")
        slide(100f, 60f..200f, 120f)
        floorPanel("Stairs Height: 200px")
        slide(200f, 100f..400f, 300f)
        floorPanel("Stairs")
        click("Stairs")
        tap(200, 300)
        val stairs = layer.floorPlan.stairs.single()
        assertEquals(StairsDirection.DOWN, stairs.direction)
        assertEquals(120f, stairs.width)
        assertEquals(300f, stairs.height)
    }

    @Test
    fun quickRoomPlacesSquareRoomOfChosenSizeAndCancelStopsIt() {
        floorPanel("Quick Room Size: 200px")
        // Size 300 centred on the tap (250, 350) puts corners 150 away on each axis: x from 100 to
        // 400 and y from 200 to 500. They are listed top left, top right, bottom right, bottom
        // left.
        slide(200f, 100f..500f, 300f)
        placeQuickRoom()
        val room = layer.floorPlan.rooms.single()
        assertEquals(listOf(Offset(100f, 200f), Offset(400f, 200f), Offset(400f, 500f), Offset(100f, 500f)),
            room.corners.map { it.toOffset() })
        // After placing, the new room is selected and the tool is back to Select.
        assertEquals(room.id, vm.selection.selectedRoomId)
        assertEquals(Tool.SELECT, vm.currentTool)

        floorPanel("Quick Room")
        click("Quick Room")
        rule.onNodeWithText("Tap anywhere to place square room").assertExists()
        // Cancel leaves Quick Room mode, so a later tap on empty canvas adds no room.
        click("Cancel")
        rule.onNodeWithText("Tap anywhere to place square room").assertDoesNotExist()
        tap(250, 650)
        assertEquals(1, layer.floorPlan.rooms.size)
    }

    @Test
    fun addCornerFromThePanelSplitsSelectedWall() {
        placeQuickRoom()
        click("Deselect")
        // This tap selects the top wall, from (150, 250) to (350, 250), of the default 200 room.
        tap(250, 250)
        floorPanel("No")
        // The panel's add-corner row shows No until it is switched on. Switching it on closes the
        // panel, and reopening shows Yes. The panel is then closed so the next tap reaches the
        // canvas.
        click("No")
        assertTrue(vm.isAddingCorner)
        assertFalse(vm.showFloorPlanPanel)
        floorPanel("Yes")
        clickIcon("Close")
        tap(200, 250)
        assertEquals(5, layer.floorPlan.rooms.single().corners.size)
    }

    @Test
    fun settingsRecordEachChoiceAndThePanelShowsIt() {
        floorPanel("Detailed")
        click("Detailed")
        // The room dimension choice is stored as its label text.
        assertEquals("Detailed", vm.toolSettings.showRoomDims)
        floorPanel("Name + Area")
        // The switch is found as the toggleable node beside the "Name + Area" label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Name + Area"))).performClick()
        assertTrue(vm.toolSettings.showRoomNames)

        // Scale is chosen too, but only the row text checked inside choose shows it.
        choose("Dimensions", "Full")
        choose("Roof", "Show")
        choose("Size", "10in")
        choose("Walls", "All")
        choose("Scale", "1:50")
        assertEquals(listOf("Full", "Show", "10in", "All"), with(vm.toolSettings) {
            listOf(showRoomDims, showRoof, gridSize, showWallMeasuresIn)
        })

        // The Display row sets the grid's visibility, vm.showGrid, not a field of the tool
        // settings.
        choose("Display", "Off")
        assertFalse(vm.showGrid)
        choose("Display", "Show")
        assertTrue(vm.showGrid)
    }

    @Test
    fun thicknessTableAndResetToDefaults() {
        floorPanel("Thickness: 0.10 m")
        // The label is in metres and the setting in units of 1/100 m: 0.2 m becomes a
        // wallThickness of 20.
        slide(0.1f, 0.05f..0.3f, 0.2f)
        assertEquals(20f, vm.toolSettings.wallThickness, 0.01f)

        floorPanel("Add Table (2 × 3)")
        click("Add Table (2 × 3)")
        // A 2 × 3 table adds six rectangles.
        assertEquals(6, layer.shapes.count { it.type == Tool.RECTANGLE })

        // The grid is switched off first, so the reset must restore both the default ToolSettings
        // and the grid's visibility.
        choose("Display", "Off")
        floorPanel("Reset to Defaults")
        click("Reset to Defaults")
        assertEquals(ToolSettings(), vm.toolSettings)
        assertTrue(vm.showGrid)
    }
}
