/*
 * Adds one list entry holding a label and a slider for the window width from ToolSettings. Every
 * change is sent to CanvasViewModel.updateWindowWidth, and the label and thumb follow
 * settings.windowWidth when the caller recomposes.
 */
package com.example.magicplan.ui.panels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.example.magicplan.data.ToolSettings
import com.example.magicplan.viewmodel.CanvasViewModel

fun LazyListScope.WindowWidthSliderItem(
    settings: ToolSettings,
    viewModel: CanvasViewModel
) {
    item {
        // toInt truncates, so a width of 64.5 reads "64px".
        Text("Window Width: ${settings.windowWidth.toInt()}px", color = Color.White, fontSize = 12.sp)
        // The range is continuous from 30 to 120.
        Slider(
            value = settings.windowWidth,
            onValueChange = { viewModel.updateWindowWidth(it) },
            valueRange = 30f..120f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFE94560),
                activeTrackColor = Color(0xFFE94560)
            )
        )
    }
}
