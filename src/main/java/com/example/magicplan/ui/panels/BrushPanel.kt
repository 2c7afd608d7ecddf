/*
 * Renders a scrollable settings card for brush, grid, symbol and text options, reading every shown
 * value from the view model and sending every user change back through its update or toggle
 * methods. Slider and switch positions come only from the view model, so a control moves only
 * after the matching view model value changes and the panel is recomposed. Pen, eraser, wire and
 * wall sizes, symbol size and text size come from the toolSettings snapshot, while the grid
 * visibility and grid size are read directly off the view model. Closing is left to the caller
 * through onDismiss.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * The panel has no visibility state of its own, so the caller must remove it from composition when
 * onDismiss fires.
 */
@Composable
fun BrushPanel(
    viewModel: CanvasViewModel,
    onDismiss: () -> Unit
) {
    // Read once per composition into a local. If toolSettings is replaced with a new object after
    // an update, the next recomposition picks up the new values through this line.
    val settings = viewModel.toolSettings

    // The outer padding is applied before the Surface draws, so it leaves a margin around the
    // rounded card rather than padding its contents.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1E2E),
        shadowElevation = 16.dp
    ) {
        // verticalScroll comes before padding, so the inner padding scrolls with the content
        // instead of staying fixed at the card edges.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "\uD83D\uDD8C\uFE0F Brush & Grid",
                    color = Color(0xFFE94560),
                    fontSize = 20.sp
                )
                // The close button is the only caller of onDismiss in this panel.
                IconButton(onClick = onDismiss) {
                    // White close icon for the panel header
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Close",
                        tint = Color.White
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Pen Size
            Text("Pen Size: ${settings.penSize.toInt()}px", color = Color.White)
            // The slider reports every intermediate value while dragging, so updatePenSize runs
            // continuously during a drag. The label above uses toInt(), which truncates, so a
            // value of 12.7 is shown as "12px".
            Slider(
                value = settings.penSize,
                onValueChange = { viewModel.updatePenSize(it) },
                valueRange = 1f..50f,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFFE94560),
                    activeTrackColor = Color(0xFFE94560)
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Eraser Size
            Text("Eraser Size: ${settings.eraserSize.toInt()}px", color = Color.White)
            // The eraser range of 5 to 100 is separate from the pen range, so the two sizes are
            // kept independently.
            Slider(
                value = settings.eraserSize,
                onValueChange = { viewModel.updateEraserSize(it) },
                valueRange = 5f..100f,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFFE94560),
                    activeTrackColor = Color(0xFFE94560)
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Wire Size
            Text("Wire Thickness: ${settings.wireSize.toInt()}px", color = Color.White)
            // Wire thickness has the narrowest range, 1 to 10.
            Slider(
                value = settings.wireSize,
                onValueChange = { viewModel.updateWireSize(it) },
                valueRange = 1f..10f,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFFE94560),
                    activeTrackColor = Color(0xFFE94560)
                )
            )

            // Wall Thickness
            Spacer(modifier = Modifier.height(12.dp))
            Text("Wall Thickness: ${settings.wallThickness.toInt()}px", color = Color.White)
            // Wall thickness is limited to 5 to 30. The same truncation applies to its label as to
            // the other size sliders.
            Slider(
                value = settings.wallThickness,
                onValueChange = { viewModel.updateWallThickness(it) },
                valueRange = 5f..30f,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFFE94560),
                    activeTrackColor = Color(0xFFE94560)
                )
            )

            Spacer(modifier = Modifier.height(20.dp))
            // The dividers split the controls into three groups: stroke sizes, grid, and symbol
            // and text.
            HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
            Spacer(modifier = Modifier.height(16.dp))

            // Grid Settings
            Text("Grid Settings", color = Color(0xFFE94560), fontSize = 16.sp)
            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Show Grid", color = Color.White)
                // The new checked value passed to the callback is ignored, and toggleGrid is
                // called instead, so the switch shows the right state only if toggleGrid flips
                // showGrid.
                Switch(
                    checked = viewModel.showGrid,
                    onCheckedChange = { viewModel.toggleGrid() },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color(0xFFE94560),
                        checkedTrackColor = Color(0xFFE94560).copy(alpha = 0.5f)
                    )
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Snap to Grid & Walls", color = Color.White)
                // The state is read from settings.snapEnabled but changed through
                // toggleSnapEnabled on the view model. As with the grid switch, the callback's
                // boolean is discarded.
                Switch(
                    checked = settings.snapEnabled,
                    onCheckedChange = { viewModel.toggleSnapEnabled() },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color(0xFFE94560),
                        checkedTrackColor = Color(0xFFE94560).copy(alpha = 0.5f)
                    )
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Text("Grid Size: ${viewModel.gridSize}px", color = Color.White)
            // gridSize is an Int, so it is widened to Float for the slider, and each drag value is
            // truncated back with toInt(). For example, 37.9 sends 37. Because the slider has no
            // steps, many drag events send the same integer in a row.
            Slider(
                value = viewModel.gridSize.toFloat(),
                onValueChange = { viewModel.updateGridSize(it.toInt()) },
                valueRange = 10f..100f,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFFE94560),
                    activeTrackColor = Color(0xFFE94560)
                )
            )

            // Symbol & Text Settings
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
            Spacer(modifier = Modifier.height(12.dp))

            Text("Symbol & Text", color = Color(0xFFE94560), fontSize = 16.sp)
            Spacer(modifier = Modifier.height(12.dp))

            // symbolSize is a scale factor shown as a percentage. For example, 1.25 becomes
            // "125%", and the 0.5 to 2.5 range shows as 50% to 250%.
            Text("Symbol Size: ${(settings.symbolSize * 100).toInt()}%", color = Color.White)
            Slider(
                value = settings.symbolSize,
                onValueChange = { viewModel.updateSymbolSize(it) },
                valueRange = 0.5f..2.5f,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFFE94560),
                    activeTrackColor = Color(0xFFE94560)
                )
            )

            Text("Text Size: ${settings.textSize.toInt()}px", color = Color.White)
            // Text size runs from 12 to 80. Like the other sliders, it calls its update method on
            // every drag change, with no debounce.
            Slider(
                value = settings.textSize,
                onValueChange = { viewModel.updateTextSize(it) },
                valueRange = 12f..80f,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFFE94560),
                    activeTrackColor = Color(0xFFE94560)
                )
            )
        }
    }
}
