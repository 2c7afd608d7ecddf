/*
 * Draws the canvas editor's top toolbar with Compose. It reads state from CanvasViewModel and
 * turns each tap into a call on that view model. TopBar always builds a main row with the menu,
 * undo/redo, a colour swatch, and the zoom and grid controls. Below it, it stacks optional rows:
 * an action bar while anything is selected, and banners while quick-room placement or add-corner
 * mode is on. IconBtn, ActionChip and StatusIndicator are the shared button and banner pieces.
 * Only transform is collected as a flow; every other view model value is read directly during
 * composition.
 */
package com.example.magicplan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material.icons.filled.GridOff
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.magicplan.viewmodel.CanvasViewModel

@Composable
fun TopBar(
    viewModel: CanvasViewModel,
    onMenuClick: () -> Unit
) {
    // Collected as state so the zoom label follows the scale; for example, a scale of 1.25 shows
    // "125%".
    val transform by viewModel.transform.collectAsState()
    val selection = viewModel.selection
    // True if any one of the seven selection ids is non-null, and this alone decides whether the
    // action bar row is composed.
    val hasSelection = selection.selectedSymbolId != null ||
            selection.selectedTextId != null ||
            selection.selectedShapeId != null ||
            selection.selectedRoomId != null ||
            selection.selectedWallId != null ||
            selection.selectedOpeningId != null ||
            selection.selectedStairsId != null

    // Needs both a wall id and a room id, so a wall id with no room id does not show the Add
    // Corner chip.
    val hasWallSelected = selection.selectedWallId != null && selection.selectedRoomId != null

    // zIndex(100f) draws the bar above siblings in the same parent that have a lower z, so the
    // shadow falls over the content beneath it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(100f)
            .shadow(8.dp),
        color = Color(0xFF1A1A2E)
    ) {
        Column {
            // Main toolbar row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left: menu + undo/redo
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The menu tap goes to the caller's callback, not to the view model.
                    IconBtn(Icons.Default.Menu, "Menu", onClick = onMenuClick)
                    // Enabled comes from canUndo and canRedo; when disabled, IconButton ignores
                    // taps and IconBtn greys the icon.
                    IconBtn(Icons.AutoMirrored.Filled.Undo, "Undo", enabled = viewModel.canUndo) { viewModel.undo() }
                    IconBtn(Icons.AutoMirrored.Filled.Redo, "Redo", enabled = viewModel.canRedo) { viewModel.redo() }
                }

                // Center: color picker
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(viewModel.currentColor)
                        .border(2.dp, Color.White, CircleShape)
                        .clickable { viewModel.showColorPicker = true }
                )

                // Right: zoom + grid
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Zoom steps are set inside zoomOut and zoomIn; the bar only shows the
                    // resulting scale.
                    IconBtn(Icons.Default.ZoomOut, "Zoom Out") { viewModel.zoomOut() }
                    // The fixed 48dp width keeps the neighbouring buttons in place as the
                    // percentage gains or loses digits.
                    Surface(
                        modifier = Modifier.width(48.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF252535)
                    ) {
                        // toInt truncates, so a scale of 0.999 reads "99%", not "100%".
                        Text(
                            "${(transform.scale * 100).toInt()}%",
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                            color = Color.White,
                            fontSize = 10.sp
                        )
                    }
                    IconBtn(Icons.Default.ZoomIn, "Zoom In") { viewModel.zoomIn() }
                    IconBtn(Icons.Default.FilterCenterFocus, "Reset") { viewModel.resetTransform() }
                    // Both the icon and the pink highlight follow showGrid, so the button shows
                    // the current grid state.
                    IconBtn(
                        if (viewModel.showGrid) Icons.Default.GridOn else Icons.Default.GridOff,
                        "Grid",
                        selected = viewModel.showGrid
                    ) { viewModel.toggleGrid() }
                }
            }

            // Action bar when selected
            if (hasSelection) {
                // Remembered inside the if, so the scroll position is dropped when the selection
                // empties and starts at zero when the bar reappears.
                val scrollState = rememberScrollState()
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF252540)
                ) {
                    // horizontalScroll lets the chips run past the screen edge on narrow widths
                    // instead of being squeezed.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                            .horizontalScroll(scrollState),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Rotate buttons with specific degrees
                        ActionChip(Icons.Default.RotateLeft, "-45°") { viewModel.rotateSelected(-45f) }
                        // rotateSelected takes signed degrees, with negative values for the
                        // left-turn chips; the four chips give 15° and 45° steps each way.
                        ActionChip(Icons.Default.RotateLeft, "-15°") { viewModel.rotateSelected(-15f) }
                        ActionChip(Icons.Default.RotateRight, "+15°") { viewModel.rotateSelected(15f) }
                        ActionChip(Icons.Default.RotateRight, "+45°") { viewModel.rotateSelected(45f) }

                        // Divider
                        Box(modifier = Modifier
                            .width(1.dp)
                            .height(24.dp)
                            .background(Color.Gray.copy(alpha = 0.5f))
                        )

                        // Add corner button (only for selected walls)
                        if (hasWallSelected) {
                            // Turns on add-corner mode; while isAddingCorner is true, the orange
                            // banner further down explains the next tap and offers Cancel.
                            ActionChip(Icons.Default.AddCircle, "Add Corner", Color(0xFFFF9800)) {
                                viewModel.enableAddCornerMode()
                            }
                        }

                        // Clone button
                        ActionChip(Icons.Default.ContentCopy, "Clone", Color(0xFF00AA00)) {
                            // Clone, Delete and Deselect act on whatever the view model holds as
                            // selected, whichever of the seven kinds that is.
                            viewModel.cloneSelected()
                        }

                        // Delete button
                        ActionChip(Icons.Default.Delete, "Delete", Color(0xFFE94560)) {
                            viewModel.deleteSelected()
                        }

                        // Deselect button
                        ActionChip(Icons.Default.Close, "Deselect", Color.Gray) {
                            viewModel.clearSelection()
                        }
                    }
                }
            }

            // Quick Room placement indicator
            if (viewModel.isPlacingQuickRoom) {
                // The two banners are separate ifs, so both can show at once, stacked under the
                // action bar.
                StatusIndicator(
                    icon = Icons.Default.AddBox,
                    text = "Tap anywhere to place square room",
                    color = Color(0xFF00AA00),
                    onCancel = { viewModel.cancelQuickRoomPlacement() }
                )
            }

            // Add corner mode indicator
            if (viewModel.isAddingCorner) {
                // Cancel here calls disableAddCornerMode, the counterpart of the
                // enableAddCornerMode call made from the Add Corner chip.
                StatusIndicator(
                    icon = Icons.Default.AddCircle,
                    text = "Tap on the selected wall to add corner",
                    color = Color(0xFFFF9800),
                    onCancel = { viewModel.disableAddCornerMode() }
                )
            }
        }
    }
}

/**
 * Toolbar icon button: a 38dp square with 8dp rounded corners, a pink background when selected, a
 * 20dp icon, and a grey, faded tint when disabled.
 */
@Composable
fun IconBtn(
    icon: ImageVector,
    description: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // An unselected button has a transparent background, so only the icon shows against the bar.
    val bg = if (selected) Color(0xFFE94560) else Color.Transparent

    // The clip comes before background, so the pink fill takes the rounded shape.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg),
        enabled = enabled
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) Color.White else Color.Gray.copy(alpha = 0.4f)
        )
    }
}

/**
 * Full-width mode banner: the given colour at 30% alpha as background, the icon in full colour,
 * white message text, and a Cancel button at the far right.
 */
@Composable
private fun StatusIndicator(
    icon: ImageVector,
    text: String,
    color: Color,
    onCancel: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = color.copy(alpha = 0.3f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the text next to it already states the mode.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = color
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = text,
                color = Color.White,
                fontSize = 13.sp
            )
            // The weighted spacer takes all spare width, pushing Cancel to the right edge whatever
            // the message length.
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onCancel) {
                Text("Cancel")
            }
        }
    }
}

/**
 * Rounded chip whose background is the colour at 20% alpha, with the icon and label in full
 * colour; the default is blue, as used by the rotate chips.
 */
@Composable
private fun ActionChip(
    icon: ImageVector,
    label: String,
    color: Color = Color(0xFF0088FF),
    onClick: () -> Unit
) {
    // Surface's own onClick makes the whole chip the tap target, not just the icon.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = color.copy(alpha = 0.2f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label doubles as the icon's content description.
            Icon(icon, label, Modifier.size(16.dp), color)
            Text(label, color = color, fontSize = 11.sp)
        }
    }
}
