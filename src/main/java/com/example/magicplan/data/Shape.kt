package com.example.magicplan.data

import androidx.compose.ui.geometry.Offset
import java.util.UUID

/**
 * Data class representing a shape on canvas.
 */
data class Shape(
    val id: String = UUID.randomUUID().toString(),
    val type: Tool,
    val start: Offset,
    val end: Offset,
    val color: Int,
    val strokeWidth: Float,
    val alpha: Float = 1.0f, // 0.0 (transparent) to 1.0 (opaque)
    val filled: Boolean = false,
    val rotation: Float = 0f
)
