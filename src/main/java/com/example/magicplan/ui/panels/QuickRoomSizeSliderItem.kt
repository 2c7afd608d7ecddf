/*
 * Adds one list entry holding a label and a slider for the quick-room size in ToolSettings. Each
 * change is sent to CanvasViewModel.updateQuickRoomSize, and the label and thumb read
 * settings.quickRoomSize on the next recomposition. Green colours set this slider apart from the
 * red door, window, stairs and wall sliders.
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

fun LazyListScope.QuickRoomSizeSliderItem(
    settings: ToolSettings,
    viewModel: CanvasViewModel
) {
    item {
        // The label truncates the size, so 250.7 is shown as "250px".
        Text("Quick Room Size: ${settings.quickRoomSize.toInt()}px", color = Color.White, fontSize = 12.sp)
        // The range is continuous from 100 to 500.
        Slider(
            value = settings.quickRoomSize,
            onValueChange = { viewModel.updateQuickRoomSize(it) },
            valueRange = 100f..500f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFF00AA00),
                activeTrackColor = Color(0xFF00AA00)
            )
        )
    }
}
