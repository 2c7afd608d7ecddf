/*
 * Shows a label and slider inside a lazy list item for the height of new stairs. The slider reads
 * its position from settings and sends each drag change to the view model, so the value shown
 * always comes back through settings rather than being held here.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.magicplan.data.ToolSettings
import com.example.magicplan.viewmodel.CanvasViewModel

/**
 * UI component for configuring the vertical height of newly created stairs.
 */
class StairsHeightItem(
    private val settings: ToolSettings,
    private val viewModel: CanvasViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // toInt truncates the float, so a height of 250.7 is shown as 250px.
        Text("Stairs Height: ${settings.stairsHeight.toInt()}px", color = Color.White, fontSize = 12.sp)
        // With no steps set, the slider gives any float between 100 and 400.
        Slider(
            value = settings.stairsHeight,
            onValueChange = { viewModel.updateStairsHeight(it) },
            valueRange = 100f..400f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFE94560),
                activeTrackColor = Color(0xFFE94560)
            )
        )
    }
}
