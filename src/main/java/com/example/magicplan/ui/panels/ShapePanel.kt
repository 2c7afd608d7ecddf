/*
 * Shows a dark rounded card with four drawing shapes as tappable tiles and switches the canvas
 * view model's active tool. ShapePanel builds a fixed list of icon, label and Tool triples and
 * renders one ShapeItem per entry. The tile whose tool equals viewModel.currentTool is marked as
 * selected. Tapping a tile calls updateTool first and then onDismiss. ShapeItem holds no state, so
 * its colours depend only on the selected flag passed in.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Hexagon
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Rectangle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.magicplan.data.Tool
import com.example.magicplan.viewmodel.CanvasViewModel

@Composable
fun ShapePanel(
    viewModel  : CanvasViewModel,
    onDismiss  : () -> Unit
) {
    Surface(
        modifier        = Modifier.fillMaxWidth().padding(16.dp),
        shape           = RoundedCornerShape(20.dp),
        color           = Color(0xFF1E1E2E),
        shadowElevation = 16.dp
    ) {
        Column(Modifier.padding(20.dp)) {
            Text("📐 Shapes", color = Color(0xFFE94560), fontSize = 20.sp)
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                // The list order sets the left-to-right order of the tiles, and SpaceEvenly
                // spreads them evenly across the full width.
                listOf(
                    Triple(Icons.Default.Rectangle,      "Rectangle", Tool.RECTANGLE),
                    Triple(Icons.Default.Circle,         "Circle",    Tool.CIRCLE),
                    Triple(Icons.Default.HorizontalRule, "Line",      Tool.LINE),
                    Triple(Icons.Default.Hexagon,        "Polygon",   Tool.POLYGON)
                ).forEach { (icon, label, tool) ->
                    ShapeItem(icon, label,
                        selected = viewModel.currentTool == tool) {
                        // The tool is updated before onDismiss runs, so the new tool is already
                        // set whatever the caller does when it closes the panel.
                        viewModel.updateTool(tool)
                        onDismiss()
                    }
                }
            }
        }
    }
}

@Composable
private fun ShapeItem(
    icon     : ImageVector,
    label    : String,
    selected : Boolean,
    onClick  : () -> Unit
) {
    // Clipping comes before background and clickable, so both the fill and the touch ripple follow
    // the 14.dp rounded corners. Padding comes last, so the 18.dp inset lies inside the clickable
    // area.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Color(0xFFE94560).copy(alpha = 0.15f)
            else Color(0xFF252535))
            .clickable(onClick = onClick)
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is also the icon's content description for accessibility services.
        Icon(icon, label, Modifier.size(36.dp),
            tint = if (selected) Color(0xFFE94560) else Color.White)
        Spacer(Modifier.height(6.dp))
        Text(label, color = if (selected) Color(0xFFE94560) else Color.Gray, fontSize = 12.sp)
    }
}
