/*
 * Shows a bottom-style panel for picking an electrical plan symbol, a symbol size and the text
 * tool, and hands each choice to CanvasViewModel. Category tabs keep the selected tab in local
 * Compose state, and that tab decides which SymbolType list fills the five-column grid. Picking a
 * symbol or the text tool first updates the view model and then calls onDismiss, so the panel
 * closes after the choice is stored. The size slider changes the shared symbolSize, which also
 * scales the icons drawn in the grid.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.magicplan.data.SymbolType
import com.example.magicplan.data.Tool
import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * The caller owns visibility and must remove this panel from composition when onDismiss is called;
 * the panel never hides itself.
 */
@Composable
fun SymbolPanel(viewModel: CanvasViewModel, onDismiss: () -> Unit) {
    // mapOf keeps insertion order, so tabs appear in the order written here and keys.first() is
    // the Lights entry. The map is not remembered and is rebuilt on each recomposition; its keys
    // are plain strings, so equality still matches across rebuilds.
    val categories = mapOf(
        "💡 Lights" to listOf(
            SymbolType.CEILING_LIGHT, SymbolType.WALL_LIGHT,
            SymbolType.TUBE_LIGHT, SymbolType.LED_PANEL,
            SymbolType.SPOT_LIGHT, SymbolType.CHANDELIER,
            SymbolType.WALL_LAMP, SymbolType.DOWN_LIGHT,
            SymbolType.UP_LIGHT, SymbolType.TRACK_LIGHT,
            SymbolType.EMERGENCY_LIGHT, SymbolType.NIGHT_LAMP
        ),
        "✕ Fans" to listOf(
            SymbolType.CEILING_FAN, SymbolType.EXHAUST_FAN, SymbolType.WALL_FAN
        ),
        "J Switches" to listOf(
            SymbolType.SWITCH_1WAY, SymbolType.SWITCH_2WAY,
            SymbolType.SWITCH_DIMMER, SymbolType.SWITCH_BELL,
            SymbolType.SWITCH_SENSOR, SymbolType.SWITCH_TOUCH,
            SymbolType.BED_SWITCH
        ),
        "⊚ Sockets" to listOf(
            SymbolType.SOCKET_2PIN, SymbolType.SOCKET_3PIN,
            SymbolType.SOCKET_5A, SymbolType.SOCKET_15A,
            SymbolType.SOCKET_USB, SymbolType.SOCKET_COMBO
        ),
        "❄ Heavy" to listOf(
            SymbolType.AC_POINT, SymbolType.GEYSER_POINT,
            SymbolType.MOTOR_POINT, SymbolType.COOLER_POINT
        ),
        "☎ Comm" to listOf(
            SymbolType.TV_OUTLET, SymbolType.TELEPHONE,
            SymbolType.DATA_OUTLET, SymbolType.CCTV_POINT,
            SymbolType.WIFI_AP, SymbolType.INTERCOM, SymbolType.BELL
        ),
        "▤ Panel" to listOf(
            SymbolType.MCB_SP, SymbolType.MCB_DP,
            SymbolType.DB_BOX, SymbolType.MAIN_SWITCH,
            SymbolType.METER, SymbolType.EARTHING, SymbolType.JUNCTION
        ),
        "⚠ Safety" to listOf(
            SymbolType.SMOKE_DETECTOR, SymbolType.FIRE_ALARM, SymbolType.SPRINKLER
        )
    )

    // Starts on the first category and survives recompositions, but resets to Lights each time the
    // panel enters composition again.
    var selectedCategory by remember { mutableStateOf(categories.keys.first()) }
    // symbolSize from these settings drives the slider position, the percent label and the grid
    // icon size, so all three follow the view model's value.
    val settings = viewModel.toolSettings

    // Panel taking 60% of the available height
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.6f)
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1E2E),
        shadowElevation = 16.dp
    ) {
        // Children stack top to bottom, and only the grid below is weighted, so it takes whatever
        // height is left inside the 60% panel and scrolls on its own.
        Column(Modifier.padding(16.dp)) {

            // Header
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text("⚡ Symbols (Single Tap)",
                    color = Color(0xFFE94560), fontSize = 16.sp)
                // Closing here changes no tool or symbol.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, null, tint = Color.White)
                }
            }

            // ─── Global size slider ───────────────────
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Text("Size:", modifier = Modifier.width(35.dp),
                    color = Color.Gray, fontSize = 11.sp)
                // The slider shows whatever the view model holds after updateSymbolSize, so it
                // only moves if that call updates observable state. Values stay within 0.5 to 2.5,
                // so the label reads 50% to 250%.
                Slider(
                    value = settings.symbolSize,
                    onValueChange = { viewModel.updateSymbolSize(it) },
                    modifier = Modifier.weight(1f),
                    valueRange = 0.5f..2.5f,
                    colors = SliderDefaults.colors(
                        thumbColor = Color(0xFFE94560),
                        activeTrackColor = Color(0xFFE94560)
                    )
                )
                // toInt truncates, so a size of 1.237 shows as 123%, and 1.0 shows as 100%.
                Text("${(settings.symbolSize * 100).toInt()}%",
                    color = Color.Gray, fontSize = 10.sp)
            }

            // ─── Text tool shortcut ───────────────────
            Surface(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clickable {
                        // The tool is set before onDismiss so the change is already stored when
                        // the caller reacts to the panel closing.
                        viewModel.updateTool(Tool.TEXT)
                        onDismiss()
                    },
                shape = RoundedCornerShape(10.dp),
                color = if (viewModel.currentTool == Tool.TEXT)
                    Color(0xFFE94560).copy(alpha = 0.3f) else Color(0xFF252535)
            ) {
                Row(Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("T", color = Color(0xFFE94560), fontSize = 18.sp,
                        fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    Text("Tap canvas to place text label",
                        color = Color.White, fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(8.dp))

            // ─── Legend ───────────────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFF252535)
            ) {
                Row(Modifier.padding(8.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly) {
                    // These legend entries are fixed strings and are not read from the categories
                    // or from SymbolType icons.
                    LegendItem("⊚", "2-Pin")
                    LegendItem("⊛", "3-Pin")
                    LegendItem("⌁", "15A")
                    LegendItem("≋", "Multi")
                    LegendItem("❄", "AC")
                }
            }

            Spacer(Modifier.height(8.dp))

            // ─── Category Tabs ────────────────────────
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Converting the keys to a list gives LazyRow an indexable source in map order.
                items(categories.keys.toList()) { cat ->
                    Surface(
                        modifier = Modifier.clickable { selectedCategory = cat },
                        shape = RoundedCornerShape(16.dp),
                        color = if (selectedCategory == cat) Color(0xFFE94560)
                                else Color(0xFF252535)
                    ) {
                        Text(cat,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = Color.White, fontSize = 10.sp)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // ─── Symbol Grid ──────────────────────────
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // selectedCategory is always taken from the map's own keys, so the lookup finds a
                // list; the empty fallback only satisfies the nullable map access.
                items(categories[selectedCategory] ?: emptyList()) { type ->
                    val isSelected = viewModel.selectedSymbol == type
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (isSelected)
                                    Color(0xFFE94560).copy(alpha = 0.3f)
                                else Color(0xFF252535)
                            )
                            .border(
                                if (isSelected) 2.dp else 0.dp,
                                if (isSelected) Color(0xFFE94560) else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .clickable {
                                // The symbol is stored before the panel is closed; this path does
                                // not call updateTool, so any tool switch for placing symbols
                                // happens in the view model, if at all.
                                viewModel.updateSelectedSymbol(type)
                                onDismiss()
                            }
                            .padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon scales with the global size: 20 × 0.5 gives 10sp and 20 × 2.5
                        // gives 50sp, so large sizes can crowd the fixed-width cells.
                        Text(type.icon, color = Color.White,
                            fontSize = (20 * settings.symbolSize).sp)
                        // The small fixed font and two-line cap keep long labels within one cell;
                        // longer text is cut off.
                        Text(
                            type.label,
                            color = Color.Gray,
                            fontSize = 7.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 8.sp,
                            maxLines = 2
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one legend pair as an icon followed by "= label" in smaller gray text.
 */
@Composable
private fun LegendItem(icon: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(icon, color = Color.White, fontSize = 14.sp)
        Spacer(Modifier.width(4.dp))
        Text("= $label", color = Color.Gray, fontSize = 9.sp)
    }
}
