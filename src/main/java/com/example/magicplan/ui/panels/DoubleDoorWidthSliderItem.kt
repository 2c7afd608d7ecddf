/*
 * Adds one list entry holding a label and a slider for the double-door width from ToolSettings.
 * Every value change goes to CanvasViewModel.updateDoubleDoorWidth, and the label and thumb show
 * settings.doubleDoorWidth as passed in on recomposition.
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

fun LazyListScope.DoubleDoorWidthSliderItem(
    settings: ToolSettings,
    viewModel: CanvasViewModel
) {
    item {
        // toInt drops the fraction, so a width of 120.6 reads "120px".
        Text("Double Door Width: ${settings.doubleDoorWidth.toInt()}px", color = Color.White, fontSize = 12.sp)
        // The slider runs continuously from 80 to 200, a range twice that of the single-door
        // slider.
        Slider(
            value = settings.doubleDoorWidth,
            onValueChange = { viewModel.updateDoubleDoorWidth(it) },
            valueRange = 80f..200f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFE94560),
                activeTrackColor = Color(0xFFE94560)
            )
        )
    }
}
