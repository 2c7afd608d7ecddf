/*
 * Adds one list entry holding a label and a slider for the wall thickness in ToolSettings. Each
 * change goes to CanvasViewModel.updateWallThickness, and both the label and the thumb read
 * settings.wallThickness on recomposition.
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

fun LazyListScope.WallThicknessSliderItem(
    settings: ToolSettings,
    viewModel: CanvasViewModel
) {
    item {
        // The label drops the fraction, so a thickness of 12.8 is shown as "12px".
        Text("Wall Thickness: ${settings.wallThickness.toInt()}px", color = Color.White, fontSize = 12.sp)
        // The range of 5 to 30 is continuous and much narrower than the width sliders, so small
        // drags give fine changes.
        Slider(
            value = settings.wallThickness,
            onValueChange = { viewModel.updateWallThickness(it) },
            valueRange = 5f..30f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFE94560),
                activeTrackColor = Color(0xFFE94560)
            )
        )
    }
}
