/*
 * Draws the canvas screen's bottom tool bar and, stacked above it, an animated inline settings
 * panel for the pen, eraser or wire. All state lives in the CanvasViewModel that is passed in. The
 * bar reads currentTool to highlight items, and the panel reads quickSettingsTool,
 * showQuickSettings and toolSettings. Pen, eraser and wire taps go through toggleQuickSettings.
 * Select and Move set the tool directly, and the Shapes, Floor and Symbols items raise a panel
 * flag; each of these five other taps also calls hideQuickSettings, so the inline panel closes
 * whenever another tool or panel is chosen.
 */
package com.example.magicplan.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.magicplan.data.Tool
import com.example.magicplan.viewmodel.CanvasViewModel

// ════════════════════════════════════════════════════════════════
//  BottomBar — tool quick-select + inline settings
// ════════════════════════════════════════════════════════════════

/**
 * Persistent bottom bar with tool shortcuts.
 * Tapping a tool either activates it or opens its inline settings panel.
 */
@Composable
fun BottomBar(viewModel: CanvasViewModel) {
    // The Column puts the settings panel directly above the bar. The slideInVertically { it } and
    // slideOutVertically { it } lambdas offset the panel by its own full height, so it slides in
    // from, and back down to, the bar's top edge.
    Column {
        // Inline quick-settings panel (slides up above the bar)
        AnimatedVisibility(
            visible = viewModel.showQuickSettings,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            // The panel draws nothing when quickSettingsTool is null, so showQuickSettings being
            // true with no tool set animates empty content.
            QuickSettingsPanel(viewModel)
        }

        // Main tool bar
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF1A1A2E),
            shadowElevation = 12.dp
        ) {
            // SpaceEvenly spreads the eight items across the full width with equal gaps; the row
            // does not scroll.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ── Draw Tools ─────────────────────────────────
                ToolItem(
                    Icons.Default.Edit, "Pen",
                    selected = viewModel.currentTool == Tool.PEN
                ) {
                    // Pen, eraser and wire tap through toggleQuickSettings rather than updateTool.
                    // The highlight follows currentTool, so it changes only if that call also sets
                    // the tool.
                    viewModel.toggleQuickSettings(Tool.PEN)
                }

                ToolItem(
                    Icons.Default.AutoFixHigh, "Eraser",
                    selected = viewModel.currentTool == Tool.ERASER
                ) {
                    viewModel.toggleQuickSettings(Tool.ERASER)
                }

                ToolItem(
                    Icons.Default.Timeline, "Wire",
                    selected = viewModel.currentTool == Tool.WIRE
                ) {
                    viewModel.toggleQuickSettings(Tool.WIRE)
                }

                ToolItem(
                    Icons.Default.TouchApp, "Select",
                    selected = viewModel.currentTool == Tool.SELECT
                ) {
                    // Select has no settings panel, so it sets the tool and explicitly closes any
                    // open panel.
                    viewModel.updateTool(Tool.SELECT)
                    viewModel.hideQuickSettings()
                }

                // ── Shape panel trigger ────────────────────────
                ToolItem(
                    Icons.Default.Category, "Shapes",
                    selected = viewModel.currentTool in listOf(
                        Tool.RECTANGLE, Tool.CIRCLE, Tool.LINE, Tool.POLYGON
                    )
                ) {
                    // This item is highlighted when any of the four shape tools is current. The
                    // tap itself changes no tool; it only sets showShapeMenu.
                    viewModel.showShapeMenu = true
                    viewModel.hideQuickSettings()
                }

                // ── Floor Plan trigger ─────────────────────────
                ToolItem(
                    Icons.Default.Home, "Floor",
                    selected = viewModel.currentTool in listOf(
                        Tool.ROOM, Tool.WALL, Tool.DOOR, Tool.WINDOW, Tool.STAIRS
                    )
                ) {
                    // This item is highlighted for any of the five floor-plan tools. As with
                    // Shapes, the tap only raises showFloorPlanPanel and leaves currentTool as it
                    // is.
                    viewModel.showFloorPlanPanel = true
                    viewModel.hideQuickSettings()
                }

                // ── Symbols trigger ────────────────────────────
                ToolItem(
                    Icons.Default.ElectricBolt, "Symbols",
                    selected = viewModel.currentTool == Tool.SYMBOL || viewModel.currentTool == Tool.TEXT
                ) {
                    // This item is highlighted for either SYMBOL or TEXT, so both tools share this
                    // one trigger.
                    viewModel.showSymbolPanel = true
                    viewModel.hideQuickSettings()
                }

                // ── Move Tool ──────────────────────────────────
                ToolItem(
                    Icons.Default.PanTool, "Move",
                    selected = viewModel.currentTool == Tool.MOVE
                ) {
                    viewModel.updateTool(Tool.MOVE)
                    viewModel.hideQuickSettings()
                }
            }
        }
    }
}

// ── Inline quick-settings panel ──────────────────────────────────

@Composable
fun QuickSettingsPanel(viewModel: CanvasViewModel) {
    // The early return skips the whole Surface, so a null tool leaves no empty card behind.
    val tool = viewModel.quickSettingsTool ?: return
    val settings = viewModel.toolSettings

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF252540),
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only pen, eraser and wire get a specific title; any other tool falls back to the
                // plain "Settings" header.
                Text(
                    text = when (tool) {
                        Tool.PEN    -> "✏️ Pen Settings"
                        Tool.ERASER -> "🧹 Eraser Settings"
                        Tool.WIRE   -> "〰️ Wire Settings"
                        else        -> "Settings"
                    },
                    color = Color(0xFFE94560),
                    fontSize = 16.sp
                )
                // The close button only hides the panel and leaves the current tool unchanged.
                IconButton(onClick = { viewModel.hideQuickSettings() }) {
                    Icon(Icons.Default.Close, null, tint = Color.Gray)
                }
            }

            Spacer(Modifier.height(12.dp))

            // Only the three tools that open this panel get controls; any other tool shows just
            // the header and spacer.
            when (tool) {
                // Size labels truncate with toInt rather than rounding, so a pen size of 12.7
                // reads "12px".
                Tool.PEN -> {
                    // Size slider
                    Text("Size: ${settings.penSize.toInt()}px", color = Color.White, fontSize = 13.sp)
                    // The slider is controlled: it shows settings.penSize and sends every drag
                    // value to updatePenSize. The thumb therefore moves only if the view model
                    // writes the new size back into toolSettings.
                    Slider(
                        value = settings.penSize,
                        onValueChange = { viewModel.updatePenSize(it) },
                        valueRange = 1f..50f,
                        colors = sliderColors()
                    )
                    Spacer(Modifier.height(8.dp))
                    // Color palette
                    Text("Color", color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    // Pen gets the general palette, which calls updateColor with a Compose Color.
                    ColorRow(viewModel)
                }
                Tool.ERASER -> {
                    // The eraser has a wider range, 5 to 100, than the pen's 1 to 50, and has no
                    // color choice.
                    Text("Size: ${settings.eraserSize.toInt()}px", color = Color.White, fontSize = 13.sp)
                    Slider(
                        value = settings.eraserSize,
                        onValueChange = { viewModel.updateEraserSize(it) },
                        valueRange = 5f..100f,
                        colors = sliderColors()
                    )
                }
                Tool.WIRE -> {
                    // Wire thickness is limited to 1 to 10, and the label truncates as well, so
                    // 2.9 shows "2px".
                    Text("Thickness: ${settings.wireSize.toInt()}px", color = Color.White, fontSize = 13.sp)
                    Slider(
                        value = settings.wireSize,
                        onValueChange = { viewModel.updateWireSize(it) },
                        valueRange = 1f..10f,
                        colors = sliderColors()
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Wire Color", color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    // Wire uses its own palette, which reports colors as ARGB ints instead of
                    // Color objects.
                    WireColorRow(viewModel)
                }
                else -> {}
            }
        }
    }
}

// ── Color Picker Row ─────────────────────────────────────────────
@Composable
private fun ColorRow(viewModel: CanvasViewModel) {
    val colors = listOf(
        Color.Black, Color(0xFF333333), Color(0xFF666666),
        Color(0xFFE94560), Color(0xFFFF6B6B), Color(0xFFFF922B),
        Color(0xFF51CF66), Color(0xFF22B8CF), Color(0xFF4C6EF5),
        Color(0xFF7950F2), Color(0xFFBE4BDB)
    )
    // Eleven 28dp swatches with 8dp gaps make the row 11 × 28 + 10 × 8 = 388dp wide, so it scrolls
    // on narrower screens.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each swatch sends its own color on tap. No swatch is marked as selected, so the row does
        // not show the current color.
        colors.forEach { c ->
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(c)
                    .clickable { viewModel.updateColor(c) }
            )
        }
    }
}

// ── Wire Color Row ───────────────────────────────────────────────
@Composable
private fun WireColorRow(viewModel: CanvasViewModel) {
    // Each color is paired with a name, but the loop discards the names. Six 28dp swatches with
    // 8dp gaps make the row 6 × 28 + 5 × 8 = 208dp wide, so this row is not made scrollable.
    val colors = listOf(
        Color(0xFF0066CC) to "Blue",
        Color(0xFFCC0000) to "Red",
        Color(0xFF00CC00) to "Green",
        Color(0xFFFF6600) to "Orange",
        Color(0xFF333333) to "Black",
        Color(0xFF9900CC) to "Purple"
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The destructuring (c, _) keeps only the color. The tap converts it with toArgb, so
        // updateWireColor receives a packed Int rather than a Color.
        colors.forEach { (c, _) ->
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(c)
                    .clickable { viewModel.updateWireColor(c.toArgb()) }
            )
        }
    }
}

@Composable
private fun sliderColors() = SliderDefaults.colors(
    thumbColor = Color(0xFFE94560),
    activeTrackColor = Color(0xFFE94560)
)

// ── Tool Item ────────────────────────────────────────────────────
@Composable
fun ToolItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Modifier order matters here. Clip comes first, so the click ripple and the selection tint
    // are both cut to the 10dp corners. Padding comes last, so the padded area is part of the
    // clickable and tinted region. A selected item gets a background of the accent red at 20%
    // alpha.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .background(
                if (selected) Color(0xFFE94560).copy(alpha = 0.2f)
                else Color.Transparent
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description. The tint switches between accent
        // red and gray in step with the background and the text.
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = if (selected) Color(0xFFE94560) else Color.Gray
        )
        Spacer(Modifier.height(2.dp))
        // The 9sp caption keeps eight labelled items in one row without the layout scrolling.
        Text(
            text = label,
            color = if (selected) Color(0xFFE94560) else Color.Gray,
            fontSize = 9.sp
        )
    }
}
