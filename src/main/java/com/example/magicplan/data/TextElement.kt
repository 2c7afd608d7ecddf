/*
 * Holds one text label on the plan, with position, font size, colour, rotation and a random UUID
 * id.
 */
package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class TextElement(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val position: Offset,
    val fontSize: Float = 24f,
    val color: Int = android.graphics.Color.BLACK,
    val rotation: Float = 0f
)
