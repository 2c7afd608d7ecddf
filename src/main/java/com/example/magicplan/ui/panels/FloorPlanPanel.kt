/*
 * Renders a floor-plan settings panel as one scrolling list whose rows read from
 * `viewModel.toolSettings` and other `viewModel` state and write changes back only through
 * `viewModel` calls. `FloorPlanPanel` lays out the sections, and the smaller composables below
 * draw single controls: slider, switch, dropdown, direction buttons. Some sections keep only local
 * UI state that never reaches the view model: the wall direction pad, units, scale, and the table
 * row and column counts. Picking a drawing tool or starting a quick room updates the view model
 * first and then calls `onDismiss`, so the panel closes afterwards.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoorFront
import androidx.compose.material.icons.filled.DoorSliding
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Stairs
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Window
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.magicplan.data.StairsDirection
import com.example.magicplan.data.Tool
import com.example.magicplan.viewmodel.CanvasViewModel

@Composable
fun FloorPlanPanel(
    viewModel: CanvasViewModel,
    onDismiss: () -> Unit
) {
    // Rebuilt on every recomposition, and this order is the order of the tool picker row. Each
    // label is shown under its icon and also serves as the icon's content description.
    val tools = listOf(
        FloorPlanTool(Tool.ROOM, Icons.Default.MeetingRoom, "Room", "Tap corners"),
        FloorPlanTool(Tool.WALL, Icons.Default.Straighten, "Wall", "Draw wall"),
        FloorPlanTool(Tool.DOOR, Icons.Default.DoorFront, "Door", "Single door"),
        FloorPlanTool(Tool.DOUBLE_DOOR, Icons.Default.DoorSliding, "Double", "Double door"),
        FloorPlanTool(Tool.WINDOW, Icons.Default.Window, "Window", "Window"),
        FloorPlanTool(Tool.STAIRS, Icons.Default.Stairs, "Stairs", "Staircase")
    )

    // Read once per composition of the panel. Every row below shows values from this object and
    // changes them only through `viewModel` methods, never by writing to it directly.
    val settings = viewModel.toolSettings

    // The height fraction is taken first and the 16 dp padding is applied inside it, so the card,
    // padding included, fills three quarters of the available height.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.75f)
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1E2E),
        shadowElevation = 16.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("🏠 Floor Plan Builder", color = Color(0xFFE94560), fontSize = 18.sp)
                IconButton(onClick = onDismiss) {
                    // White close icon for the panel header
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Close",
                        tint = Color.White
                    )
                }
            }

            // Fills whatever height is left below the header inside the surface, so only the
            // settings scroll and the header with its close button stays in place.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Unit & Scale
                item {
                    UnitsSectionWithScale(viewModel, onDismiss)
                }
                // The tappable labels below must match the values `settings.showRoomDims` holds
                // exactly, because the highlight is a plain string comparison. The same five
                // strings feed the Dimensions dropdown further down.
                item {
                    Column {
                        Text("Show Dimensions", color = Color.White)
                        Row {
                            // Tapping a label sends that label string to `updateRoomDims`, and the
                            // highlighted label is whichever one currently equals `showRoomDims`.
                            listOf("Off","Basic","Detailed","Labeled-W/H","Full").forEach {
                                Text(
                                    it,
                                    color = if (settings.showRoomDims == it) Color.Yellow else Color.Gray,
                                    modifier = Modifier
                                        .padding(end=6.dp)
                                        .clickable { viewModel.updateRoomDims(it) }
                                )
                            }
                        }
                    }
                }
                // Only when both a wall and its room are selected
                if (viewModel.selection.selectedWallId != null && viewModel.selection.selectedRoomId != null) {
                    // "Yes" once add-corner mode is on; until then "No", which turns it on
                    if (viewModel.isAddingCorner) {
                        // Called directly in the list builder rather than inside `item`, so this
                        // function adds its own list entries. The wall-and-room condition above is
                        // checked again on each recomposition of the panel.
                        AddCornerOnItem(viewModel)
                    } else {
                        AddCornerOffItem(viewModel, onDismiss)
                    }
                }

                // Wall Direction
                item { SettingsHeader("Wall Direction") }
                // Keeps its own selected direction and passes nothing to the view model.
                item { SettingDirectionPad() }
                // `SettingSlider` takes max before min, so the slider runs from 0.05 to 0.3
                // metres, that is 5 to 30 canvas pixels. A stored thickness of 15 shows as "0.15
                // m".
                item { SettingSlider("Thickness", settings.wallThickness, 0.3f, 0.05f) { viewModel.updateWallThickness(it) } }

                // Labels
                item { SettingsHeader("Labels") }
                // The callback ignores the switch's new value and just asks the view model to flip
                // it. The switch position then follows `showRoomNames`.
                item { SettingSwitch("Name + Area", settings.showRoomNames, { viewModel.toggleRoomNames() }) }
                item {
                    SettingDropdown(
                        "Dimensions",
                        settings.showRoomDims,
                        { viewModel.updateRoomDims(it) },
                        listOf("Off", "Basic", "Detailed", "Labeled-W/H", "Full")
                    )
                }

                // Roof
                item { SettingsHeader("Roof") }
                // Shows the stored `showRoof` string but reports a Boolean. "Show" becomes `true`
                // and "Hidden" becomes `false`.
                item { SettingDropdown("Roof", settings.showRoof, { viewModel.setRoofVisible(it == "Show") }, listOf("Hidden","Show")) }

                // Grid
                item { SettingsHeader("Grid") }
                // This dropdown and the Size dropdown both call `updateGrid`, so that one method
                // receives "Off", "Show", "10in" and "10cm" alike and can only tell them apart by
                // value.
                item { SettingDropdown("Display", settings.gridDisplay, { viewModel.updateGrid(it) }, listOf("Off","Show")) }
                item { SettingDropdown("Size", settings.gridSize, { viewModel.updateGrid(it) }, listOf("10in","10cm")) }
                // Table controls
                item {
                    // Held with `remember` inside this item, so the counts go back to 2 and 3
                    // whenever the item is disposed, for example after scrolling out of view, and
                    // then composed again.
                    var rows by remember { mutableStateOf(2) }
                    var cols by remember { mutableStateOf(3) }

                    Column(modifier = Modifier.padding(8.dp)) {
                        Text("Table Grid", color = Color.White, fontSize = 14.sp)

                        Spacer(modifier = Modifier.height(8.dp))

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Rows:", color = Color.Gray, modifier = Modifier.width(60.dp))
                            // The count never drops below 1, while the plus buttons have no upper
                            // limit.
                            IconButton(onClick = { if (rows > 1) rows-- }) {
                                Icon(Icons.Default.Remove, contentDescription = "Decrease rows", tint = Color.White)
                            }
                            Text("$rows", color = Color.Yellow, modifier = Modifier.padding(horizontal = 8.dp))
                            IconButton(onClick = { rows++ }) {
                                Icon(Icons.Default.Add, contentDescription = "Increase rows", tint = Color.White)
                            }
                        }

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Cols:", color = Color.Gray, modifier = Modifier.width(60.dp))
                            IconButton(onClick = { if (cols > 1) cols-- }) {
                                Icon(Icons.Default.Remove, contentDescription = "Decrease cols", tint = Color.White)
                            }
                            Text("$cols", color = Color.Yellow, modifier = Modifier.padding(horizontal = 8.dp))
                            IconButton(onClick = { cols++ }) {
                                Icon(Icons.Default.Add, contentDescription = "Increase cols", tint = Color.White)
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // Sends the counts shown at the moment of the tap. Unlike tool selection,
                        // the panel stays open.
                        Button(
                            onClick = { viewModel.addTable(rows, cols) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2ED573))
                        ) {
                            Text("Add Table ($rows × $cols)")
                        }
                    }
                }
                item {
                    SettingDropdown(
                        "Walls",
                        settings.showWallMeasuresIn,
                        { viewModel.updateWallMeasures(it) },
                        listOf("Hidden", "Selected", "All")
                    )
                }

                // Drawing Tools
                item { Spacer(modifier = Modifier.height(8.dp)) }
                item { SettingsHeader("Drawing Tools") }
                // Tool picker row; choosing a tool closes the panel
                item {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(vertical = 8.dp)
                    ) {
                        items(tools) { tool ->
                            val isSelected = viewModel.currentTool == tool.tool
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = Modifier
                                    .width(70.dp)
                                    .background(
                                        if (isSelected) Color(0xFFFFD700) else Color.DarkGray,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .clickable {
                                        // The tool is set before `onDismiss`, so the choice is
                                        // already stored when the panel closes.
                                        viewModel.updateTool(tool.tool)
                                        onDismiss()
                                    }
                                    .padding(10.dp)
                            ) {
                                Icon(
                                    imageVector = tool.icon,
                                    contentDescription = tool.label,
                                    tint = if (isSelected) Color.Black else Color.White,
                                    modifier = Modifier.size(24.dp)
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    tool.label,
                                    color = if (isSelected) Color.Black else Color.White,
                                    fontSize = 10.sp
                                )
                            }
                        }
                    }
                }

                item {
                    SettingsHeader("\ud83d\udee0\ufe0f Floor Plan Tools")
                    Spacer(Modifier.height(8.dp))
                }
                // Present only while a room is being drawn. Cancelling leaves the panel open.
                if (viewModel.isDrawingRoom) {
                    item {
                        Button(
                            onClick = { viewModel.cancelRoom() },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF4757))
                        ) {
                            Text(
                                "\u2715 Cancel Drawing",
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // Starts quick placement in the view model and then closes the panel.
                item {
                    Button(
                        onClick = {
                            viewModel.startQuickRoomPlacement()
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00AA00))
                    ) { Text("Quick Room") }
                }
                // Like the add-corner functions, these are called at list-builder level and add
                // their own entries. Their call order is the order they appear in, around the two
                // section headers.
                QuickRoomSizeSliderItem(settings, viewModel)
                WallThicknessSliderItem(settings, viewModel)
                DoorWidthSliderItem(settings, viewModel)
                DoubleDoorWidthSliderItem(settings, viewModel)
                item { SettingsHeader("\ud83e\ude9f Window Settings") }
                WindowWidthSliderItem(settings, viewModel)
                item { SettingsHeader("\ud83e\ude9c Stairs Settings") }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One equal-width button for each `StairsDirection` entry. `UP` is
                        // labelled "↑ Up" and every other entry "↓ Down". The highlighted button
                        // is the one equal to `viewModel.stairsDirection`.
                        StairsDirection.entries.forEach { direction ->
                            DirectionButton(
                                if (direction == StairsDirection.UP) "\u2191 Up" else "\u2193 Down",
                                viewModel.stairsDirection == direction,
                                { viewModel.updateStairsDirection(direction) },
                                Modifier.weight(1f)
                            )
                        }
                    }
                }
                StairsWidthSliderItem(settings, viewModel)
                // A new `StairsHeightItem` is built each time this item composes, and its
                // `Content` runs with that object as the receiver.
                item { with(StairsHeightItem(settings, viewModel)) { Content() } }
                item {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = Color.Gray.copy(alpha = 0.3f)
                    )
                }
                item {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "\ud83d\udca1 Tips:",
                        color = Color(0xFFE94560),
                        fontSize = 12.sp
                    )
                    Text(
                        "\u2022 Select room \u2192 drag corners to reshape",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                    Text(
                        "\u2022 Select wall \u2192 Add Corner to split",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                    Text(
                        "\u2022 Green handle = Rotate",
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                    Spacer(Modifier.height(20.dp))
                }

                // Tips (only if Room tool selected)
                if (viewModel.currentTool == Tool.ROOM) {
                    item {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text("Room Tips:", color = Color.Yellow, fontSize = 13.sp)
                            val tips = listOf("Tap corners", "Drag corner", "Snap-to-grid", "Auto area calc")
                            tips.forEach { Text(it, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp)) }
                        }
                    }
                }

                // Reset
                item {
                    // Resets only the view model's tool settings. The table counts, direction pad,
                    // units and scale above keep their local values.
                    Button(
                        onClick = { viewModel.resetToolSettings() },
                        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF4757))
                    ) { Text("Reset to Defaults") }
                }
            }
        }
    }
}

/**
 * Shared by the wall direction pad, the units toggle and the stairs direction row. `clickable` is
 * chained onto the caller's modifier, so a weight passed in sizes the whole tappable area.
 */
@Composable
private fun DirectionButton(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = if (selected) Color(0xFFE94560) else Color(0xFF252535),
        modifier = modifier.clickable { onClick() }
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.padding(vertical = 12.dp)
        ) {
            Text(
                label,
                color = if (selected) Color.White else Color.Gray,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Every heading and the tips title share this colour, so change them together.
 */
@Composable
fun SettingsHeader(title: String) {
    Text(title, color = Color(0xFFE94560), fontSize = 14.sp)
}

/**
 * The value is in canvas pixels, shown and slid in metres at 100 pixels to the metre, from min to
 * max metres.
 */
@Composable
fun SettingSlider(label: String, value: Float, max: Float, min: Float, onValueChange: (Float) -> Unit) {
    Column {
        // The stored pixel value is divided by 100 and formatted to two decimals with the default
        // locale, so some locales show a comma. A value of 12.5 reads "0.13 m".
        Text("$label: ${"%.2f".format(value / 100f)} m", color = Color.White, fontSize = 12.sp)
        // The slider works in metres and the callback multiplies back by 100. Dragging to 0.2
        // reports 20 pixels.
        Slider(
            value = value / 100f,
            onValueChange = { onValueChange(it * 100f) },
            valueRange = min..max,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFE94560),
                activeTrackColor = Color(0xFFE94560)
            )
        )
    }
}

@Composable
fun SettingSwitch(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.White)
        // The new checked value is dropped, so the switch only moves once the caller changes
        // `checked`.
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}

/**
 * A tap on the row opens the options; the chosen one goes to onSelect.
 */
@Composable
fun SettingDropdown(label: String, value: String, onSelect: (String) -> Unit, options: List<String>) {
    // Each dropdown keeps its own open flag. It closes after a choice or when dismissed outside
    // the menu.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable { expanded = true }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = Color.White)
        Box {
            Text(value, color = Color.Yellow)
            // Anchored in the same `Box` as the value text, so the menu opens next to the current
            // value.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = {
                        onSelect(option)
                        expanded = false
                    })
                }
            }
        }
    }
}

@Composable
fun SettingDirectionPad() {
    // Kept with `rememberSaveable`, so "Up" is chosen first and the choice survives scrolling away
    // and configuration changes, but it is never passed outside this composable.
    var direction by rememberSaveable { mutableStateOf("Up") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Left", "Up", "Down", "Right").forEach {
            DirectionButton(it, direction == it, { direction = it }, Modifier.weight(1f))
        }
    }
}

@Composable
fun UnitsSectionWithScale(viewModel: CanvasViewModel, onDismiss: () -> Unit) {
    // Both values are local and saveable. Choosing a unit or a scale changes only what these
    // controls show and sends nothing to `viewModel`.
    var units by rememberSaveable { mutableStateOf("Metric") }
    var scale by rememberSaveable { mutableStateOf("1:100") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsHeader("Units & Scale")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Metric", "Imperial").forEach {
                DirectionButton(it, units == it, { units = it }, Modifier.weight(1f))
            }
        }
        SettingDropdown("Scale", scale, { scale = it }, listOf("1:50", "1:100", "1:200"))
    }
}
