/*
 * Adds one list entry holding a label and a slider for the stairs width from ToolSettings. Each
 * drag value goes straight to CanvasViewModel.updateStairsWidth, and both the label and the thumb
 * follow settings.stairsWidth when the caller recomposes.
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

fun LazyListScope.StairsWidthSliderItem(
    settings: ToolSettings,
    viewModel: CanvasViewModel
) {
    item {
        // toInt truncates rather than rounds, so a width of 99.9 reads "99px".
        Text("Stairs Width: ${settings.stairsWidth.toInt()}px", color = Color.White, fontSize = 12.sp)
        // The slider is continuous from 60 to 200, with no steps.
        Slider(
            value = settings.stairsWidth,
            onValueChange = { viewModel.updateStairsWidth(it) },
            valueRange = 60f..200f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFE94560),
                activeTrackColor = Color(0xFFE94560)
            )
        )
    }
}
