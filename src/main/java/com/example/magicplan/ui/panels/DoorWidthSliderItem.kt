/*
 * Adds one list entry holding a label and a slider for the door width stored in ToolSettings. Each
 * drag step is sent to CanvasViewModel.updateDoorWidth, and both the label and the thumb read
 * settings.doorWidth on the next recomposition.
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

fun LazyListScope.DoorWidthSliderItem(
    settings: ToolSettings,
    viewModel: CanvasViewModel
) {
    item {
        // toInt truncates, so a width of 87.9 is shown as "87px".
        Text("Door Width: ${settings.doorWidth.toInt()}px", color = Color.White, fontSize = 12.sp)
        // The range is continuous from 40 to 150, since no steps are set.
        Slider(
            value = settings.doorWidth,
            onValueChange = { viewModel.updateDoorWidth(it) },
            valueRange = 40f..150f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFE94560),
                activeTrackColor = Color(0xFFE94560)
            )
        )
    }
}
