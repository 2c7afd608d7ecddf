/*
 * Draws one card per entry of viewModel.layers, in list order, with every control handing that
 * card's index to a view model function. The panel keeps no layer data of its own: it reads layers
 * and activeLayerIndex on each recomposition, so any add, move, delete or opacity change appears
 * as soon as the view model publishes it. The column scrolls, so a long layer list stays reachable
 * inside the height the parent leaves for panels.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * One row a layer, the first on top: a tap selects it; its buttons hide or show, move and delete
 * it, and its slider sets its opacity.
 */
@Composable
fun LayerPanel(
    viewModel: CanvasViewModel,
    onDismiss: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF1E1E2E),
        shadowElevation = 16.dp
    ) {
        // verticalScroll sits before padding so the padding scrolls with the content; the scroll
        // position is remembered only while the panel stays open.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\uD83D\uDCDA Layers", color = Color(0xFFE94560), fontSize = 20.sp)
                Row {
                    // addLayer takes no index; where the new layer goes and whether it becomes
                    // active is decided in the view model.
                    IconButton(onClick = { viewModel.addLayer() }) {
                        Icon(Icons.Default.Add, contentDescription = "Add Layer", tint = Color.White)
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                    }
                }
            }

            // The index is the layer's position in this composition's list; after a move or delete
            // the rows recompose with fresh indexes, so each lambda targets the position it was
            // drawn with.
            viewModel.layers.forEachIndexed { index, layer ->
                val active = index == viewModel.activeLayerIndex
                // Tapping anywhere on the card selects the layer; the card whose index equals
                // activeLayerIndex gets the accent colour at 20% alpha.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.selectLayer(index) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (active) Color(0xFFE94560).copy(alpha = 0.2f) else Color(0xFF252535)
                ) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the name the width left after the four buttons,
                            // keeping them at the right end.
                            Text(
                                layer.name,
                                color = if (active) Color(0xFFE94560) else Color.White,
                                modifier = Modifier.weight(1f)
                            )
                            // visible drives the icon, its spoken description and the white or
                            // grey tint together, so the description names the action a tap will
                            // take.
                            IconButton(onClick = { viewModel.toggleLayerVisibility(index) }) {
                                Icon(
                                    if (layer.visible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                    contentDescription = (if (layer.visible) "Hide " else "Show ") + layer.name,
                                    tint = if (layer.visible) Color.White else Color.Gray
                                )
                            }
                            // Up and down buttons show on every row, first and last included; what
                            // happens at the ends is left to moveLayerUp and moveLayerDown.
                            IconButton(onClick = { viewModel.moveLayerUp(index) }) {
                                Icon(Icons.Default.ArrowUpward, "Move ${layer.name} up", tint = Color.White)
                            }
                            IconButton(onClick = { viewModel.moveLayerDown(index) }) {
                                Icon(Icons.Default.ArrowDownward, "Move ${layer.name} down", tint = Color.White)
                            }
                            // The layer is deleted at once by index, with no confirmation step in
                            // this panel.
                            IconButton(onClick = { viewModel.deleteLayer(index) }) {
                                Icon(Icons.Default.Delete, "Delete ${layer.name}", tint = Color(0xFFE94560))
                            }
                        }
                        // The percent is truncated: an opacity of 0.755 reads as 75%.
                        Text("Opacity: ${(layer.opacity * 100).toInt()}%", color = Color.Gray, fontSize = 11.sp)
                        // No valueRange is given, so the slider uses its default 0 to 1, unlike
                        // the background slider that stops at 0.1; every drag step calls
                        // updateLayerOpacity.
                        Slider(
                            value = layer.opacity,
                            onValueChange = { viewModel.updateLayerOpacity(index, it) },
                            colors = SliderDefaults.colors(
                                thumbColor = Color(0xFFE94560),
                                activeTrackColor = Color(0xFFE94560)
                            )
                        )
                    }
                }
            }
        }
    }
}
